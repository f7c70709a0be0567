/*
 * Sets up a same-layer video player for an embedded web widget. It parses JSON player options from
 * the "data" param, asks the page web view over the bridge to insert the player, then polls the
 * player manager until a player with that id exists. Once one is found, it sets the shared
 * controller client as the player's callback, either at once or when a client is assigned later,
 * and gives the widget's surface to the player. A surface is handed over only when the given
 * session id equals the window manager's current fullscreen session for this page and player.
 * Fullscreen changes lock or unlock orientation, refresh the container and attach the surface
 * again, and onDestroy undoes the registration and callbacks.
 */
package com.syvonix.lib.applet.video.embedded

import android.graphics.Rect
import android.util.Log
import android.view.Surface
import com.syvonix.lib.applet.floating.BaseVideoPlayer
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.player.model.PlayerOptions
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.orientation.OrientationManager
import com.syvonix.lib.applet.page.FullscreenContainer
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.page.embedded.base.EmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoPlayerEmbeddedWidget(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val videoEmbeddedClients: VideoEmbeddedClients,
) : EmbeddedWidget(pageCore, params, widget) {

    /**
     * Assigned only when setupPlayer gets past option parsing, which is why onDestroy checks
     * isInitialized.
     */
    private lateinit var onFullscreenStateCallback: PlayerWindowManager.OnFullscreenStateCallback

    private var videoPlayer: VideoPlayerView? = null

    /**
     * Null while no player is tracked, otherwise the window manager's current session for this
     * page and player id.
     */
    private fun getFullscreenSessionId(): Long? {
        return videoPlayer?.playerOption?.videoPlayerId?.let {
            PlayerWindowManager.getCurrentFullscreenSessionId(pageCore.pageCoreId, it)
        }
    }

    private fun attachCurrentSurface() {
        attachSurface(getFullscreenSessionId())
    }

    /**
     * Latest non-null surface from onSurfaceCreated; onSurfaceDestroyed releases it from the
     * player but does not clear this field.
     */
    private var surface: Surface? = null

    init {
        setupPlayer()
    }

    private fun setupPlayer() {
        // Missing, blank or unparsable data returns with no player inserted and no fullscreen
        // callback registered.
        val paramsString = params["data"] ?: return
        if (paramsString.isBlank()) {
            return
        }

        val playerOptions: PlayerOptions = try {
            gson.fromJson(paramsString, PlayerOptions::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }
        val expectedPlayerId = playerOptions.videoPlayerId
        pageCore.activity.runOnUiThread(object : Runnable {
            override fun run() {
                // sameLayer is set before the options are serialized, so the bridge call carries
                // it.
                playerOptions.sameLayer = true
                pageCore.bridge(pageCore.pageWebView, "insertVideoPlayer", gson.toJson(playerOptions), null)
                attachVideoPlayer(expectedPlayerId)
            }
        })

        // Registered globally, so it receives events for other players too and must filter by id.
        onFullscreenStateCallback = object : PlayerWindowManager.OnFullscreenStateCallback {
            override fun onFullscreenStateChanged(
                code: Int,
                player: VideoPlayerView,
                playerId: String,
                fullScreen: Boolean,
                screenOrientation: Int,
                sessionId: Long,
            ) {
                FLog.d(
                    TAG,
                    "onFullscreenStateChanged sessionId=$sessionId $code, $playerId, $fullScreen, $screenOrientation"
                )
                if (playerId != expectedPlayerId) {
                    FLog.d(TAG, "onFullscreenStateChanged playerId dose not matched!")
                    return
                }

                val host = pageCore.host
                if (host is AppHost) {
                    val orientationManager = OrientationManager.controllerFor(host.activity)
                    // Orientation is locked only for an AppHost host; other hosts skip this step.
                    if (fullScreen) {
                        orientationManager.lock()
                    } else {
                        orientationManager.unlock()
                    }
                }

                // The player from the event replaces the tracked one before the surface is
                // attached to it.
                videoPlayer = player

                pageCore.videoEmbeddedFullScreen = fullScreen

                host.pageContainer()?.let {
                    if (it is FullscreenContainer) {
                        it.refreshSystemUi()
                        it.refreshLayout()
                    }
                }

                // Uses the event's session id, so attachSurface skips the call if that session is
                // no longer current.
                attachSurface(sessionId)
            }
        }
        PlayerWindowManager.registerOnFullscreenStateCallback(onFullscreenStateCallback)
    }

    private fun attachVideoPlayer(playerId: String) {
        val vp = pageCore.videoPlayerContainer.videoPlayerManager.getVideoView(playerId)
        // A missing player is looked up again every 20 ms, with no retry limit.
        if (vp == null) {
            pageCore.postDelayed(object : Runnable {
                override fun run() {
                    attachVideoPlayer(playerId)
                }
            }, 20)
        } else {
            videoPlayer = vp
            // The controller callback is bound before the surface is attached.
            bindControllerClient()

            attachCurrentSurface()
        }
    }

    /**
     * A null callback clears the player's callback; does nothing when no player is tracked.
     */
    private fun applyPlayerCallback(callback: BaseVideoPlayer.PlayerCallback?) {
        val vp = videoPlayer
        FLog.d(TAG, "setVideoPlayerCallback videoPlayer: $vp, $callback")
        vp?.setCallback(callback)
    }

    private fun bindControllerClient() {
        val client = videoEmbeddedClients.controllerClient
        FLog.d(TAG, "setVideoPlayerCallback videoControllerEmbeddedClient: $client")
        // With no client yet, a one-shot listener clears itself and applies the client once it is
        // assigned; it replaces any earlier listener.
        if (client == null) {
            videoEmbeddedClients.callback =
                object : VideoEmbeddedClients.ControllerAvailableListener {
                    override fun onControllerAvailable(videoControllerClient: VideoControllerClient) {
                        FLog.d(
                            TAG,
                            "setVideoPlayerCallback onVideoControllerEmbeddedClientAvailable: $videoControllerClient"
                        )
                        videoEmbeddedClients.callback = null
                        applyPlayerCallback(videoControllerClient)
                    }

                }
        } else {
            applyPlayerCallback(client)
        }
    }

    /**
     * Null until attachVideoPlayer or a fullscreen event sets a player.
     */
    override fun playerId(): String? {
        val videoPlayer = videoPlayer ?: return null
        return videoPlayer.playerOption.videoPlayerId
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the surface, removes the player from the widget manager, unregisters the
        // fullscreen callback and clears the player callback.
        videoPlayer?.releaseSurface()
        videoPlayer?.let {
            pageCore.embeddedManager.videoWidgetManager().remove(it.playerOption.videoPlayerId)
        }

        if (::onFullscreenStateCallback.isInitialized) {
            PlayerWindowManager.unregisterOnFullscreenStateCallback(onFullscreenStateCallback)
        }
        applyPlayerCallback(null)
    }

    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        Log.d(
            TAG,
            "onSurfaceCreated: surface=${surface}, isValid=${surface?.isValid}"
        )
        // A null surface is ignored and any earlier surface is kept.
        if (surface == null) return
        this.surface = surface

        // Attach again after a delay, for the session that is current now
        val sessionId = getFullscreenSessionId()

        // If the fullscreen session changes within the 1000 ms, attachSurface drops this attach.
        pageCore.postDelayed(object : Runnable {
            override fun run() {
                attachSurface(sessionId)
            }
        }, 1000)
    }

    private fun attachSurface(sessionId: Long?) {

        // Does nothing until both a player and a surface exist.
        val videoPlayer = videoPlayer ?: return

        if (surface == null) {
            return
        }

        val playerId = videoPlayer.playerOption.videoPlayerId
        // For example, a captured session of 5 with a current session of 6 is skipped, while null
        // on both sides matches and the surface is attached.
        if (sessionId != PlayerWindowManager.getCurrentFullscreenSessionId(
                pageCore.pageCoreId,
                playerId
            )
        ) {
            return
        }

        getVideoPlayer()?.setSurface(surface!!)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        Log.d(TAG, "onSurfaceDestroyed: surface=${surface}")
        // Only the player lets go of the surface; this.surface stays for a later attach.
        videoPlayer?.releaseSurface()
    }

    /**
     * Returns the tracked player, which a fullscreen event may swap for another.
     */
    fun getVideoPlayer(): VideoPlayerView? {
        return videoPlayer
    }

    companion object {
        private const val TAG = "VideoPlayerEmbeddedWC"
    }
}
