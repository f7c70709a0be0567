/*
 * The web engine's controller for a same-layer video element. It receives the player's callbacks
 * and can be asked to redraw the element.
 */
package com.syvonix.lib.applet.video.embedded

import com.syvonix.lib.applet.floating.BaseVideoPlayer

interface VideoControllerClient : BaseVideoPlayer.PlayerCallback {

    fun redraw()
}
