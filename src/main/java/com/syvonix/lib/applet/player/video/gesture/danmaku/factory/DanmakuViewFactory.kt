/*
 * Makes the view for one danmaku; the controller renders it once and scrolls the image.
 */
package com.syvonix.lib.applet.player.video.gesture.danmaku.factory

import android.view.View

interface DanmakuViewFactory {
    fun createView(): View
}
