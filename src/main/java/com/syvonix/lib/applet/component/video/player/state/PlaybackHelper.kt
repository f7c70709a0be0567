/*
 * Playback-wide state shared by video players: the source last loaded.
 */
package com.syvonix.lib.applet.component.video.player.state

object PlaybackHelper {

    /** The source most recently given to a player. */
    var currentSource: String? = null
        private set

    fun onSourceChanged(source: String) {
        currentSource = source
    }
}
