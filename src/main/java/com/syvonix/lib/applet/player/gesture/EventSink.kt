/*
 * Receiver of integer-coded events, whose extra-argument form does nothing unless an implementer
 * overrides it.
 */
package com.syvonix.lib.applet.player.gesture

interface EventSink {
    fun dispatch(type: Int)
    fun dispatch(type: Int, vararg extra: Int?) {}
}
