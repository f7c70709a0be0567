/*
 * Results a media decoder reports back to its owner (the VideoPlayerService).
 */
package com.syvonix.lib.applet.media.video.player.media

interface IMediaCallback {
    fun onPrepared(iMediaControl: IMediaControl)
    fun onVideoSizeChanged(iMediaControl: IMediaControl, width: Int, height: Int)
    /** percent is a fraction from 0 to 1. */
    fun onBufferingUpdate(iMediaControl: IMediaControl, percent: Float)
    fun onSeekComplete(iMediaControl: IMediaControl)
    fun onCompletion(iMediaControl: IMediaControl)
    fun onError(iMediaControl: IMediaControl, what: Int, extra: Int)
    fun onInfo(iMediaControl: IMediaControl, what: Int, extra: Int)
}
