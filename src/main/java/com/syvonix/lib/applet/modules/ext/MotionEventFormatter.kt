/*
 * Formats a touch event as a short one-line text for logs: action name, pointer count and
 * the first pointer's position.
 */
package com.syvonix.lib.applet.modules.ext

import android.view.MotionEvent

object MotionEventFormatter {

    fun format(event: MotionEvent?): String {
        if (event == null) return "null"
        return "MotionEvent{action=${MotionEvent.actionToString(event.actionMasked)}, " +
            "pointerCount=${event.pointerCount}, x=${event.x}, y=${event.y}}"
    }
}
