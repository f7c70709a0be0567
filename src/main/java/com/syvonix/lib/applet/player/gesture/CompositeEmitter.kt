/*
 * Fans each dispatch call out to every registered EventSink, ignoring null listeners on add and
 * remove.
 */
package com.syvonix.lib.applet.player.gesture

import java.util.concurrent.CopyOnWriteArrayList

class CompositeEmitter : EventSink {
    override fun dispatch(type: Int) {
        listeners.forEach { it.dispatch(type) }
    }

    fun removeListener(listener: EventSink?) {
        listener ?: return
        listeners.remove(listener)
    }

    override fun dispatch(type: Int, vararg extra: Int?) {
        listeners.forEach { it.dispatch(type, *extra) }
    }

    fun addListener(listener: EventSink?) {
        listener ?: return
        listeners.add(listener)
    }

    /**
     * CopyOnWriteArrayList lets listeners change while a dispatch loop walks its own snapshot.
     */
    private val listeners = CopyOnWriteArrayList<EventSink>()

    /** Tells every listener the player's new state as EVENT_STATE with the state as its argument. */
    fun dispatchState(state: Int) {
        dispatch(EVENT_STATE, state)
    }

    companion object {
        const val EVENT_STATE = 30
    }

    fun clearListeners() {
        listeners.clear()
    }
}
