/*
 * Deferred publisher that sends a prepared object-fit event to the page when posted.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import com.syvonix.lib.applet.pagecore.PageCore

internal class ObjectFitRunnable(private val pageCore: PageCore, private val json: String) : Runnable {
    override fun run() {
        pageCore.publishEvent("custom_event_onVideoEvent", json)
    }
}
