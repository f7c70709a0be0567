/*
 * The player window of each host: one FloatingLayout laid over the activity content that shows
 * the fullscreen player and the picture-in-picture window. Fullscreen moves a player's service
 * from its inline view to the fullscreen player and back; each move starts a new session whose id
 * lets same-layer widgets drop surface attaches of an older session.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.res.Resources
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.floating.FloatingLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.pip.view.PipContext
import org.json.JSONObject
import java.util.WeakHashMap
import kotlin.math.abs

object PlayerWindowManager {

    const val FULLSCREEN_ENTER = 24
    const val FULLSCREEN_EXIT = 25

    interface OnFullscreenStateCallback {
        fun onFullscreenStateChanged(
            code: Int,
            player: VideoPlayerView,
            playerId: String,
            fullScreen: Boolean,
            screenOrientation: Int,
            sessionId: Long,
        )
    }

    private class FullscreenSession(
        val pageId: Int,
        val videoPlayerId: String,
        val previousOrientation: Int
    )

    private val layouts = WeakHashMap<Host, FloatingLayout>()
    private val fullscreenSessions = WeakHashMap<Host, FullscreenSession>()
    private val callbacks = mutableListOf<OnFullscreenStateCallback>()
    /** Current session id by "pageId/videoPlayerId". */
    private val sessionIds = mutableMapOf<String, Long>()
    private var lastSessionId = 0L

    private var pipContext: PipContext? = null

    /** The context whose player is in the picture-in-picture window, or null. */
    val videoPlayerInPipMode: PipContext? get() = pipContext

    /** "min" when the window was opened because the applet was minimized or left. */
    var pipMode: String? = null
        private set

    /**
     * Makes sure the host's player window exists and lies over the activity content.
     */
    fun takeControl(host: Host) {
        layoutOf(host)
    }

    private fun layoutOf(host: Host): FloatingLayout {
        val layout = layouts.getOrPut(host) { FloatingLayout(host) }
        if (layout.parent == null) {
            val content = host.activity.findViewById<ViewGroup>(android.R.id.content)
            content?.addView(
                layout,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        layout.bringToFront()
        return layout
    }

    fun registerOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    fun unregisterOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        callbacks.remove(callback)
    }

    /** Null until the player's first fullscreen enter. */
    fun getCurrentFullscreenSessionId(pageId: Int, videoPlayerId: String): Long? {
        return sessionIds["$pageId/$videoPlayerId"]
    }

    private fun newSession(pageId: Int, videoPlayerId: String): Long {
        val id = ++lastSessionId
        sessionIds["$pageId/$videoPlayerId"] = id
        return id
    }

    /**
     * Moves the player's service into the fullscreen player and turns the activity to the given
     * orientation. Does nothing when the host already has a fullscreen player or the page or
     * player is gone.
     */
    fun startFullscreenMode(host: Host, pageId: Int, videoPlayerId: String, orientation: Int) {
        if (fullscreenSessions[host] != null) return
        val manager = PageCore.find(pageId)?.videoPlayerManager ?: return
        val service = manager.videoPlayers[videoPlayerId] ?: return
        val layout = layoutOf(host)

        manager.getVideoView(videoPlayerId)?.detachService()
        val sessionId = newSession(pageId, videoPlayerId)
        val player = layout.playInFullscreen(service, sessionId)
        service.setVideoView(player)

        fullscreenSessions[host] =
            FullscreenSession(pageId, videoPlayerId, host.activity.requestedOrientation)
        host.activity.requestedOrientation = orientation
        notifyFullscreen(FULLSCREEN_ENTER, player, videoPlayerId, true, orientation, sessionId)
    }

    /**
     * Gives the service back to its inline view and restores the orientation from before.
     */
    fun stopFullscreenMode(host: Host) {
        val session = fullscreenSessions.remove(host) ?: return
        val layout = layouts[host] ?: return
        val service = layout.detachFullscreenPlayer()
        host.activity.requestedOrientation = session.previousOrientation
        val sessionId = newSession(session.pageId, session.videoPlayerId)
        val inline = PageCore.find(session.pageId)?.videoPlayerManager
            ?.getVideoView(session.videoPlayerId) ?: return
        if (service != null) {
            inline.attachServiceAndSeek(service, sessionId)
            service.setVideoView(inline)
        }
        notifyFullscreen(
            FULLSCREEN_EXIT, inline, session.videoPlayerId, false,
            session.previousOrientation, sessionId
        )
    }

    private fun notifyFullscreen(
        code: Int, player: VideoPlayerView, playerId: String, fullScreen: Boolean,
        orientation: Int, sessionId: Long
    ) {
        callbacks.toList().forEach {
            it.onFullscreenStateChanged(code, player, playerId, fullScreen, orientation, sessionId)
        }
    }

    /**
     * Whether a layout (px) sits inline in the page rather than spanning the screen's width in
     * either orientation.
     */
    fun isNearInlinePlayerLayout(width: Int, height: Int, left: Int, top: Int): Boolean {
        val metrics = Resources.getSystem().displayMetrics
        val spansWidth = abs(width - metrics.widthPixels) <= 4 || abs(width - metrics.heightPixels) <= 4
        return !spansWidth && left >= 0 && top >= 0 && height >= 0
    }

    fun setPipMode(mode: String?) {
        pipMode = mode
    }

    fun setVideoPlayerInPipMode(context: PipContext?) {
        pipContext = context
        if (context == null) pipMode = null
    }

    fun isVideoInPipMode(host: Host): Boolean = layouts[host]?.isVideoVisible == true

    /**
     * Shows the context's player in the picture-in-picture window, growing from where the inline
     * player is on screen.
     */
    fun startVideoPipMode(context: PipContext) {
        val host = context.host
        val layout = layoutOf(host)
        if (layout.isVideoVisible) return
        val rect = Rect()
        context.videoPlayer?.getGlobalVisibleRect(rect)
        val origin = IntArray(2).also { layout.getLocationInWindow(it) }
        rect.offset(-origin[0], -origin[1])
        layout.showVideoFloat(context, rect)
        setVideoPlayerInPipMode(context)
        videoNotifyEnterOrLeave(host, context, true)
    }

    /** Floats the window back to the inline player and hides it. */
    fun stopVideoPipMode(host: Host) {
        val layout = layouts[host] ?: return
        if (!layout.isVideoVisible) return
        layout.floatVideoPlayer()
        pipContext?.let { videoNotifyEnterOrLeave(host, it, false) }
        setVideoPlayerInPipMode(null)
    }

    /**
     * Tells the player's page that it entered or left picture-in-picture.
     */
    fun videoNotifyEnterOrLeave(host: Host, context: PipContext, enter: Boolean) {
        val json = JSONObject()
            .put(
                "eventName",
                if (enter) "onVideoEnterPictureInPicture" else "onVideoLeavePictureInPicture"
            )
            .put("videoPlayerId", context.playerId)
            .toString()
        context.pageInfo?.publishEvent("custom_event_onVideoEvent", json)
    }
}
