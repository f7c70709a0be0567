/*
 * Stateless helpers for the player: time text, screen-on flags on the hosting Activity,
 * orientation, and a rough media-type guess from a URL.
 */
package com.syvonix.lib.applet.player.gesture

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.view.WindowManager

object PlayerUtils {

    /**
     * 格式化播放时间
     * @param time 毫秒数
     * @return String
     */
    fun formatTime(time: Int): String {
        // Example: 125000 ms gives 125 s, formatted 02:05; minutes are not capped, so 3700000 ms
        // gives 61:40.
        if (time <= 0) {
            return "00:00"
        }
        val s = time / 1000
        val sec = s % 60
        val min = s / 60
        return String.format("%02d:%02d", min, sec)
    }

    fun allowScreenOff(context: Context) {
        getActivity(context).window
            .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun keepScreenOn(context: Context) {
        getActivity(context).window
            .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun getActivity(context: Context): Activity {
        // Unwraps ContextWrapper layers recursively, preferring an embedding parent Activity, and
        // throws when the chain ends without one.
        if (context is Activity) {
            return context.parent ?: context
        }
        if (context is ContextWrapper) {
            return getActivity(context.baseContext)
        }
        throw IllegalStateException("context得不到activity")
    }

    fun isPortrait(context: Context): Boolean {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
    }

    // 0: 网络地址, -1: 本地资源, 1: m3u8
    fun getMediaType(url: String): Int {
        var mediaType = 0
        if (url.startsWith("file") || url.startsWith("content") || url.startsWith("android.resource")) {
            mediaType = -1
        }
        // Checked last, so a local file ending in m3u8 is still reported as 1.
        if (url.endsWith("m3u8")) {
            mediaType = 1
        }
        return mediaType
    }
}
