/*
 * Playback-wide state shared by video players: the source last loaded, and keeping the screen on
 * while a player is playing.
 */
package com.syvonix.lib.applet.component.video.player.state

import android.app.Activity
import android.view.WindowManager

object PlaybackHelper {

    /** The source most recently given to a player. */
    var currentSource: String? = null
        private set

    fun onSourceChanged(source: String) {
        currentSource = source
    }

    fun onPlaying(activity: Activity) {
        activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun onNotPlaying(activity: Activity) {
        activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
