/*
 * Same-layer widgets of one page core: the shared clients of each embedded video, by player id.
 */
package com.syvonix.lib.applet.pagecore

import com.syvonix.lib.applet.video.embedded.VideoEmbeddedClients
import com.syvonix.lib.applet.video.embedded.VideoPlayerEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

class EmbeddedManager {

    private val videos: MutableMap<String, VideoEmbeddedClients> = mutableMapOf()

    /** Lookup side of the embedded videos. */
    fun videoRegistry(): EmbeddedManager = this

    fun findByPlayerId(videoPlayerId: String): VideoEmbeddedClients? = videos[videoPlayerId]

    /** The embedded videos by player id, for adding and removing. */
    fun videoWidgetManager(): MutableMap<String, VideoEmbeddedClients> = videos

    /**
     * Called by the web engine for a video element of the page: params are the element's
     * attributes, with the player options as JSON in "data". The widget is registered by player id
     * with the clients it shares with the element's controller; one without a player id is not
     * registered, as its onDestroy could not remove it.
     */
    fun createVideoWidget(
        pageCore: PageCore,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): VideoPlayerEmbeddedWidget {
        val playerId = try {
            JSONObject(params["data"].orEmpty()).optString("videoPlayerId")
        } catch (e: Exception) {
            ""
        }
        val clients = if (playerId.isEmpty()) {
            VideoEmbeddedClients()
        } else {
            videos.getOrPut(playerId) { VideoEmbeddedClients() }
        }
        return VideoPlayerEmbeddedWidget(pageCore, params, widget, clients).also { clients.widget = it }
    }
}
