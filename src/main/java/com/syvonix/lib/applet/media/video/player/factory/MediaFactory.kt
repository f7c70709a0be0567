/*
 * Creates the decoder for one player; null means the decoder could not be created.
 */
package com.syvonix.lib.applet.media.video.player.factory

import com.syvonix.lib.applet.media.video.player.media.IMediaCallback
import com.syvonix.lib.applet.media.video.player.media.IMediaControl

interface MediaFactory {
    fun createMedia(callback: IMediaCallback): IMediaControl?
}
