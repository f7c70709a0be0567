/*
 * Direction in which danmaku scroll across the view; value is the dm_direction attribute code.
 */
package com.syvonix.lib.applet.danmaku

enum class DanmakuDirection(val value: Int) {
    RIGHT_LEFT(0),
    LEFT_RIGHT(1);

    companion object {
        /**
         * Unknown codes fall back to RIGHT_LEFT.
         */
        fun from(value: Int): DanmakuDirection = values().firstOrNull { it.value == value } ?: RIGHT_LEFT
    }
}
