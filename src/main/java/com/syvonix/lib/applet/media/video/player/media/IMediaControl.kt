/*
 * Commands and queries of a media decoder. Times are in milliseconds.
 */
package com.syvonix.lib.applet.media.video.player.media

import android.content.Context
import android.view.Surface

interface IMediaControl {
    val currentPosition: Int
    val duration: Int
    val videowidth: Int
    val videoHeight: Int
    val isPlaying: Boolean

    /** Starts asynchronous preparation of src; false when it could not be started. */
    fun doPrepare(context: Context, src: String, headers: Map<String, String>?, userAgent: String?): Boolean
    fun doPlay()
    fun doPause()
    fun seekTo(position: Int)
    fun setSurface(surface: Surface?)
    fun setVolume(left: Float, right: Float): Boolean
    fun setSpeed(speed: Float): Boolean
    fun release()
}
