/*
 * Base of every decoder: keeps the callback the decoder reports to. Plugin decoders (ExoPlayer,
 * Ijk) are loaded by class name as subclasses of this.
 */
package com.syvonix.lib.applet.media.video.player.media

abstract class BaseMedia(protected val callback: IMediaCallback) : IMediaControl
