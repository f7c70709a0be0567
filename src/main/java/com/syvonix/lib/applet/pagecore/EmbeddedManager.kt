/*
 * Same-layer widgets of one page core: the shared clients of each embedded video, by player id.
 */
package com.syvonix.lib.applet.pagecore

import com.syvonix.lib.applet.video.embedded.VideoEmbeddedClients

class EmbeddedManager {

    private val videos: MutableMap<String, VideoEmbeddedClients> = mutableMapOf()

    /** Lookup side of the embedded videos. */
    fun videoRegistry(): EmbeddedManager = this

    fun findByPlayerId(videoPlayerId: String): VideoEmbeddedClients? = videos[videoPlayerId]

    /** The embedded videos by player id, for adding and removing. */
    fun videoWidgetManager(): MutableMap<String, VideoEmbeddedClients> = videos
}
