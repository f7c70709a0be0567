/*
 * Runnable that asks an embedded video controller client to redraw when it runs.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import com.syvonix.lib.applet.video.embedded.VideoControllerClient

internal class ClientRedrawRunnable(private val client: VideoControllerClient) : Runnable {
    override fun run() {
        client.redraw()
    }
}
