/*
 * Base of the on-screen video player: a FrameLayout that takes a render surface from outside (its
 * own texture or a same-layer widget) and holds the callback a same-layer controller registers.
 */
package com.syvonix.lib.applet.floating

import android.content.Context
import android.view.Surface
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView

abstract class BaseVideoPlayer(context: Context) : FrameLayout(context) {

    /**
     * Implemented by controllers drawn outside the player (same-layer); the player keeps it so
     * they can be reached through it.
     */
    interface PlayerCallback

    var playerCallback: PlayerCallback? = null
        private set

    /** null clears the callback. */
    fun setCallback(callback: PlayerCallback?) {
        playerCallback = callback
    }

    /** Renders the video into this surface from now on. */
    fun setSurface(surface: Surface) {
        (this as? VideoPlayerView)?.onSurfaceAvailable(surface)
    }

    /** Lets go of the current surface. */
    fun releaseSurface() {
        (this as? VideoPlayerView)?.onSurfaceDestroyed()
    }
}
