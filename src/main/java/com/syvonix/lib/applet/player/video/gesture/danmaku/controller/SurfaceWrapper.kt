/*
 * Wraps the Surface a DanmakuController draws on; a released or invalid surface yields no canvas.
 */
package com.syvonix.lib.applet.player.video.gesture.danmaku.controller

import android.graphics.Canvas
import android.view.Surface

class SurfaceWrapper(private val surface: Surface) {

    fun lockCanvas(): Canvas? {
        if (!surface.isValid) return null
        return try {
            surface.lockCanvas(null)
        } catch (e: Exception) {
            null
        }
    }

    fun unlockCanvasAndPost(canvas: Canvas) {
        try {
            surface.unlockCanvasAndPost(canvas)
        } catch (e: Exception) {
        }
    }
}
