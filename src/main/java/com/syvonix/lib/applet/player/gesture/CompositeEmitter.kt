/*
 * Fans each dispatch call out to every registered EventSink, ignoring null listeners on add and
 * remove.
 */
package com.syvonix.lib.applet.player.gesture

import java.util.concurrent.CopyOnWriteArrayList

class CompositeEmitter : EventSink {
    /**
     * A player event without arguments; listeners get it through their event form, the one with
     * arguments, as they do for events that carry some.
     */
    override fun dispatch(type: Int) {
        listeners.forEach { it.dispatch(type, *emptyArray<Int?>()) }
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

    /** Tells every listener the player's new state (0 idle to 7 error) through its one-code form. */
    fun dispatchState(state: Int) {
        listeners.forEach { it.dispatch(state) }
    }

    fun clearListeners() {
        listeners.clear()
    }
}
