/*
 * Factory of the platform decoder, AndroidMedia.
 */
package com.syvonix.lib.applet.media.video.player.factory

import com.syvonix.lib.applet.media.video.player.media.AndroidMedia
import com.syvonix.lib.applet.media.video.player.media.IMediaCallback
import com.syvonix.lib.applet.media.video.player.media.IMediaControl

class AndroidMediaFactory : MediaFactory {
    /**
     * Never actually returns null. Each call builds a new AndroidMedia bound to the callback, and
     * no MediaPlayer exists until its doPrepare runs.
     */
    override fun createMedia(callback: IMediaCallback): IMediaControl? = AndroidMedia(callback)
}
