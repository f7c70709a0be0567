/*
 * Hosts one video player as a FrameLayout that stacks a video surface, a danmaku layer and a
 * controller view, and forwards playback commands and queries to an attached VideoPlayerService. A
 * service is attached with attachService or attachServiceAndSeek. Each of these clears the
 * service's listeners, registers this view and its three children, and binds the view.
 * detachService or destroy later drops the service. Queries that read the service return 0, false
 * or 100 while none is attached. Player event codes, time updates, option changes and fullscreen
 * taps are turned into JSON and published to the current page's page core. In same-layer mode the
 * surface and controls are hidden and no black background is set.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.core.embed.overlay.OverlayView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.model.PlayerOptions
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.applyCornerRadius
import com.syvonix.lib.applet.modules.ext.density
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.dpToPxFloat
import com.syvonix.lib.applet.modules.ext.getScreenHeight
import com.syvonix.lib.applet.modules.ext.getScreenWidth
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.floating.BaseVideoPlayer
import com.syvonix.lib.applet.player.gesture.EventSink
import com.syvonix.lib.applet.danmaku.DanmakuTextureView
import com.syvonix.lib.applet.pip.view.PipContext
import com.syvonix.lib.applet.pip.view.VideoProgressListener
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * playerOption starts with the id "default" and is replaced by the service's options whenever
 * either attach method runs.
 */
class VideoPlayerView(val host: Host, playerOption: PlayerOptions = PlayerOptions(videoPlayerId = "default")) :
    BaseVideoPlayer(host.activity), EventSink {

    /**
     * Null until an attach method runs and again after detachService or destroy; every forwarding
     * method uses a safe call, so it does nothing while this is null.
     */
    var videoPlayerService: VideoPlayerService? = null
    var videoPlayerContext: PipContext? = null
    var playerOption: PlayerOptions = playerOption

    private val videoSurfaceView = VideoView(this, context)
    val controlView = VideoControllerView(this, context)
    /**
     * Taken from the options here and changed later only through applySameLayer, so it can differ
     * from playerOption.isSameLayer, which redrawIfSameLayer reads instead.
     */
    var sameLayer: Boolean = playerOption.isSameLayer
    private val danmuView = DanmakuTextureView(this, context)
    /**
     * Notified with position and duration on each onTimeUpdate; addFrameCallback keeps the list
     * free of duplicates.
     */
    private val frameCallbacks = mutableListOf<VideoProgressListener>()

    /**
     * Last surface reported by onSurfaceAvailable, kept so attachServiceAndSeek can hand it to a
     * newly attached service.
     */
    private var surface: Surface? = null
    /**
     * Changed only through updateRenderSession, where each real change also bumps the video view's
     * render serial.
     */
    var renderSessionToken: Long? = null
        private set
    /**
     * Uptime in ms of the last recordTouch; 0 means no touch yet, which makes shouldApplyPosition
     * refuse any position.
     */
    private var lastTouchTime = 0L
    /**
     * Press state for the fullscreen tap detection in dispatchTouchEvent; downEvent holds a copy
     * taken on ACTION_DOWN and recycled on up or cancel.
     */
    private var touchDownTime = 0L
    private var downEvent: MotionEvent? = null
    private var longTapFired = false

    init {

        // Child order sets drawing order: the video surface is at the bottom, danmaku above it and
        // the controls on top.
        addView(
            videoSurfaceView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        //弹幕
        danmuView.setIsSameLayer(sameLayer)
        danmuView.visibility = VISIBLE
        addView(
            danmuView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        addView(
            controlView,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )

        // Same-layer players hide the surface and controls; the others get a black background
        // behind the video.
        if (sameLayer) {
            videoSurfaceView.visibility = INVISIBLE
            controlView.visibility = INVISIBLE
        } else {
            setBackgroundColor(Color.BLACK)
            videoSurfaceView.visibility = VISIBLE
            controlView.visibility = VISIBLE
        }
        // Runs after the children are added, because applyBorderRadius also calls
        // controlView.updateOptions.
        applyBorderRadius()
    }

    /**
     * 将另一个 VideoPlayerView 中的 OverlayView 子视图转移到当前实例
     * */
    private fun reparentOverlays(source: VideoPlayerView) {
        // Overlays are collected first and moved afterwards, since removing children while
        // indexing over them would shift the remaining indices and skip some.
        val children = ArrayList<View>()
        val childCount = source.childCount
        for (i in 0 until childCount) {
            var child = source.getChildAt(i)
            if (child is OverlayView) {
                children.add(child)
            }
        }

        for (view in children) {
            // The original layout params are reused so each overlay keeps its layout in the new
            // parent.
            val layoutParams = view.layoutParams
            source.removeView(view)
            addView(view, layoutParams)
        }
    }

    private fun applyBorderRadius() {
        // The radius is in dp, and a missing or negative value leaves the corners unchanged; for
        // example, 8 dp on a density-3 screen becomes 24 px.
        val borderRadius = playerOption.style?.borderRadius?.toFloat()
        if (borderRadius != null && borderRadius >= 0) {
            applyCornerRadius(borderRadius.dpToPxFloat(host.activity))
        }
        controlView.updateOptions()
    }

    private fun triggerX5Redraw() {
        try {
            // Returns quietly when there is no current page. The redraw is posted to the page core
            // rather than run inline, and any exception is logged instead of propagating.
            val pageCore = host.currentPage()?.pageCore ?: return
            val videoPlayerId = playerOption.videoPlayerId


            val videoRegistry = pageCore.embeddedManager.videoRegistry()

            // Looks up the embedded video entry by this player's id; a missing entry or client
            // only logs a warning.
            val controllerClient = videoRegistry.findByPlayerId(videoPlayerId)?.controllerClient
            if (controllerClient != null) {
                pageCore.post(ClientRedrawRunnable(controllerClient))
                FLog.d("VideoPlayer", "triggerX5Redraw success for videoPlayerId: $videoPlayerId")
            } else {
                FLog.w("VideoPlayer", "triggerX5Redraw failed: videoControllerClient is null for videoPlayerId: $videoPlayerId")
            }
        } catch (e: Exception) {
            FLog.e("VideoPlayer", "triggerX5Redraw error", e)
        }
    }

    // 全屏播放器中，将点击 / 长按事件派发给页面
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Only the fullscreen-tagged, non-same-layer player reports taps, and the event always
        // continues to super so normal touch handling still runs.
        if (tag == "FullscreenPlayer" && !sameLayer && event != null) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownTime = SystemClock.uptimeMillis()
                    longTapFired = false
                    // MotionEvent.obtain copies the event because the framework may reuse the
                    // incoming one; the copy must be recycled, which the up and cancel branches
                    // do.
                    downEvent = MotionEvent.obtain(event)
                }
                MotionEvent.ACTION_UP -> {
                    val pressDuration = SystemClock.uptimeMillis() - touchDownTime
                    downEvent?.recycle()
                    downEvent = null
                    // Example: a down at 1000 ms and an up at 1300 ms give 300 ms, so a longtap is
                    // published and then a tap; a 200 ms press yields only the tap.
                    if (!longTapFired && pressDuration >= 250L) {
                        dispatchTapEvent("longtap", event)
                    }
                    dispatchTapEvent("tap", event)
                }
                MotionEvent.ACTION_CANCEL -> {
                    downEvent?.recycle()
                    downEvent = null
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Builds a single-touch payload with view-relative coordinates as clientX/Y and raw screen
     * coordinates as pageX/Y. The id comes from the service's options, so with no service it is
     * null and org.json leaves the key out.
     */
    private fun dispatchTapEvent(type: String, event: MotionEvent) {
        val options = videoPlayerService?.getPlayerOptions()
        host.currentPage()?.pageCore?.let { pageCore ->
            val touches = JSONArray()
                .put(
                    JSONObject()
                        .put("clientX", event.x)
                        .put("clientY", event.y)
                        .put("pageX", event.rawX)
                        .put("pageY", event.rawY)
                        .put("force", event.pressure)
                        .put("identifier", 0)
                )
            val json = JSONObject()
                .put("type", type)
                .put("videoPlayerId", options?.videoPlayerId)
                .put("touches", touches)
                .toString()
            pageCore.publishEvent("onVideoTapEvent", json)
        }
    }

    fun refreshPlayer() {
        videoPlayerService?.handlePlayerAction()
    }

    /**
     * Clearing the token bumps the render serial if a session was active, then the service
     * reference is dropped without unregistering its listeners, unlike destroy.
     */
    fun detachService() {
        updateRenderSession(null)
        videoPlayerService = null
    }

    /**
     * With updateSeekBar set to false, callers can move playback without moving the seek bar, as
     * attachServiceAndSeek does.
     */
    fun seekTo(position: Int, updateSeekBar: Boolean = true) {
        videoPlayerService?.seekTo(position, updateSeekBar)
    }

    fun pausePlayback() {
        videoPlayerService?.pausePlayback()
    }

    fun loadSource() {
        videoPlayerService?.loadSource()
    }

    /**
     * True while no service is attached, since getCurrentStatus then returns 0.
     */
    fun isStopped(): Boolean {
        return getCurrentStatus() <= 2
    }

    /**
     * Applies one changed option by name. The value is cast to the type each branch expects, so a
     * mismatched value throws ClassCastException, and unknown names are ignored.
     */
    fun dispatchOptionChanged(name: String, value: Any?) {
        FLog.d("VideoPlayer", "dispatchOptionsValueChanged(name=$name, value=$value)")
        when (name) {
            "objectFit" -> {
                videoSurfaceView.applyFitMode(value as String)
            }
            "enableDanmu" -> {
                danmuView.setDanmuEnable(value as Boolean)
            }
            "danmuList" -> {
                danmuView.loadDanmuList()
            }
            "poster" -> {
                controlView.updatePoster(true)
            }
            "controls" -> {
                controlView.refreshControls(true)
            }
            "style" -> {
                // Corner updates are skipped in fullscreen and same-layer mode, and a null or
                // negative radius is ignored.
                if (isFullScreen() || sameLayer) return
                val borderRadius = (value as PlayerOptions.Style?)?.borderRadius?.toFloat() ?: return
                if (borderRadius < 0) return
                applyCornerRadius(borderRadius.dpToPxFloat(host.activity))
            }
            "position" -> {
                // Fullscreen keeps its own layout. Only FrameLayout params are updated, and a
                // relayout is requested only when applyLayout reports a change.
                if (isFullScreen()) return

                val lp = layoutParams as? FrameLayout.LayoutParams ?: return

                if (applyLayout(lp, value as Position?)) {
                    FLog.d("VideoPlayer", "applyOptionUpdates position = ${playerOption.position}")
                    requestLayout()
                }
            }
            "duration" -> {
                controlView.onDurationChange()
            }

        }
    }

    fun getCurrentStatus() = videoPlayerService?.getState() ?: 0

    /**
     * Reads the current options rather than the sameLayer field, so it follows the setting of the
     * last attached service.
     */
    fun redrawIfSameLayer() {
        if (playerOption.isSameLayer) {
            triggerX5Redraw()
        }
    }

    /**
     * Unregisters the same four listeners the attach methods register, drops the service and
     * surface, removes the three children and finally detaches this view from its parent.
     */
    fun destroy() {
        videoPlayerService?.run {
            removeListener(danmuView)
            removeListener(videoSurfaceView)
            removeListener(controlView)
            removeListener(this@VideoPlayerView)
        }
        videoPlayerService = null
        surface = null


        removeView(videoSurfaceView)
        removeView(controlView)
        removeView(danmuView)

        (parent as? ViewGroup)?.removeView(this)
    }

    fun isPlaying(): Boolean {
        return videoPlayerService?.isPlaying ?: false
    }

    fun isFullScreen(): Boolean {
        return videoPlayerService?.isFullscreen() ?: false
    }

    fun getDuration(): Int {
        return videoPlayerService?.duration ?: 0
    }

    fun getPosition(): Int {
        return videoPlayerService?.currentPosition ?: 0
    }

    fun getVideoWidth(): Int {
        return videoPlayerService?.getVideoWidth() ?: 0
    }

    fun getVideoHeight(): Int {
        return videoPlayerService?.getVideoHeight() ?: 0
    }

    /** Still on screen with a surface of its own. */
    fun isAlive(): Boolean = isAttachedToWindow && surface != null

    fun isSameLayer(): Boolean {
        return sameLayer
    }

    fun isVslideEnabled(): Boolean {
        return playerOption.vslideGesture
    }

    fun isReady(): Boolean {
        return videoPlayerService?.isReady() ?: false
    }

    fun isInBackground(): Boolean {
        return videoPlayerService?.isInBackground() ?: false
    }

    fun getCurrentMode(): Int {
        return videoPlayerService?.getOrientation() ?: 100
    }

    /**
     * Maps the requested orientation: landscape gives 90, reverse landscape gives -90, and any
     * other value gives 0.
     */
    fun getCurrentRotation(): Int {
        val orientation = host.activity.requestedOrientation
        return if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            90
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            -90
        } else {
            0
        }
    }

    /**
     * shouldApplyPosition accepts layout changes only within 1500 ms of the time stored here.
     */
    fun recordTouch() {
        lastTouchTime = SystemClock.uptimeMillis()
    }

    fun addFrameCallback(callback: VideoProgressListener) {
        if (frameCallbacks.contains(callback).not()) {
            frameCallbacks.add(callback)
        }
    }

    fun removeFrameCallback(callback: VideoProgressListener) {
        frameCallbacks.remove(callback)
    }

    /**
     * Mutes the player and mirrors the flag into its options; nothing happens without a service.
     */
    fun setMute(muted: Boolean) {
        videoPlayerService?.run {
            setMuted(muted)
            getPlayerOptions().muted = muted
        }
    }

    /**
     * The danmaku view is updated even with no service; the options flag is set only when a
     * service is attached.
     */
    fun setDanmuEnabled(enabled: Boolean) {
        danmuView.setDanmuEnable(enabled)
        videoPlayerService?.run {
            getPlayerOptions().enableDanmu = enabled
        }
    }

    fun resume() {
        videoPlayerService?.handlePlayerAction(true)
    }

    /**
     * Returns null when the surface view has no frame, in which case captureFrame does nothing.
     */
    fun getCurrentFrame(): Bitmap? {
        return videoSurfaceView.getCurrentFrame()
    }

    fun clearFrame() {
        videoSurfaceView.show()
    }

    fun resetFrame() {
        videoSurfaceView.reset()
    }

    /**
     * Frame callbacks and the danmaku position get every update, including 0 and negative
     * positions.
     */
    fun onTimeUpdate(position: Int) {
        frameCallbacks.forEach {
            it.onProgressChanged(this, position, getDuration())
        }

        danmuView.setPosition(position)
        // A position of 0 or less stops here, so no page event is published for it.
        if (position <= 0) {
            return
        }
        // Milliseconds become float seconds: 12500 ms of 60000 ms gives currentTime 12.5 and
        // duration 60.0.
        val json = JSONObject()
            .put("eventName", "onVideoTimeUpdate")
            .put("duration", getDuration() / 1000f)
            .put("currentTime", position / 1000f)
            .put("videoPlayerId", playerOption.videoPlayerId)
            .toString()
        host.currentPage()?.pageCore?.publishEvent(
            "custom_event_onVideoEvent",
            json
        )
    }


    override fun dispatch(eventCode: Int) {
        //do nothing
    }

    /**
     * Maps player event codes, named in the log lines, to page events published as
     * custom_event_onVideoEvent; unlisted codes are ignored and several listed ones only log.
     */
    override fun dispatch(eventCode: Int, vararg params: Int?) {
        when (eventCode) {
            88 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_RELEASE")
            }
            10 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_PREPARE_START")
                // Publishes onVideoWaiting first and then onVideoPreloadedMetaData, both only when
                // a page is current.
                host.currentPage()?.pageCore?.run {
                    sendWaitingEvent(this, playerOption.videoPlayerId)
                    val json = JSONObject()
                        .put("eventName", "onVideoPreloadedMetaData")
                        .put("videoPlayerId", playerOption.videoPlayerId)
                        .toString()
                    publishEvent(
                        "custom_event_onVideoEvent",
                        json
                    )
                }
            }
            11 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_PREPARE_END")

                // A positive duration in the options wins; otherwise the player's duration in ms
                // is integer-divided, so 61999 ms is reported as 61 s.
                val duration = if (playerOption.duration > 0) {
                    playerOption.duration
                } else {
                    (getDuration() / 1000).toLong()
                }

                val json = JSONObject().put("eventName", "onVideoLoadedMetaData")
                    .put(
                        "width", videoPlayerService?.getVideoWidth() ?: 0
                    ).put(
                        "height", videoPlayerService?.getVideoHeight() ?: 0
                    ).put(
                        "duration", duration
                    )
                    .put("videoPlayerId", playerOption.videoPlayerId)
                    .toString()
                host.currentPage()?.pageCore?.publishEvent(
                    "custom_event_onVideoEvent",
                    json
                )
            }
            12 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_PLAY")
                // Regains audio focus if it was lost and refreshes background info before play is
                // reported.
                videoPlayerService?.run {
                    if (isAudioFocusLost()) {
                        requestAudioFocus()
                    }
                    updateBackgroundInfo()
                }
                val json = JSONObject()
                    .put("eventName", "onVideoPlay")
                    .put("videoPlayerId", playerOption.videoPlayerId)
                    .toString()
                host.currentPage()?.pageCore?.publishEvent(
                    "custom_event_onVideoEvent",
                    json
                )
            }
            // Pause and stop both reach the page as onVideoPause.
            13, 14 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_PAUSE/EVENT_STOP")
                videoPlayerService?.run {
                    updateBackgroundInfo()
                }
                val json = JSONObject()
                    .put("eventName", "onVideoPause")
                    .put("videoPlayerId", playerOption.videoPlayerId)
                    .toString()
                host.currentPage()?.pageCore?.publishEvent(
                    "custom_event_onVideoEvent",
                    json
                )
            }
            17 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_ERROR")
                // Code 1000 expects src to contain "src not exists@" followed by the path, so "src
                // not exists@/a.mp4" yields "src(/a.mp4) not exists". If the split has no second
                // part, or another code comes with one parameter, the exception is caught and
                // errMsg keeps its initial value.
                var errMsg: String = ""
                try {
                    if (params.isNotEmpty()) {
                        errMsg = if (params[0] == 1000) {
                            "src(" + playerOption.src.split("src not exists@")[1] + ") not exists"
                        } else if (params[0] == 1001) {
                            "No permission(Manifest.permission.FOREGROUND_SERVICE) declared in manifest file"
                        } else {
                            "what:" + params[0] + ", extra: " + params[1]
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                val json = JSONObject().put("eventName", "onVideoError")
                    .put("videoPlayerId", playerOption.videoPlayerId)
                    .put("errMsg", errMsg)
                    .toString()
                host.currentPage()?.pageCore?.publishEvent(
                    "custom_event_onVideoEvent",
                    json
                )
            }
            22 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_SEEK_TO ")
            }
            21 -> {
                FLog.i("VideoPlayer", "videoPlayer 播放seekCompletion")
                // The position is reported in whole seconds by integer division, so 12700 ms
                // becomes 12.
                val json = JSONObject()
                    .put("eventName", "onVideoSeeked")
                    .put("position", getPosition() / 1000)
                    .put("videoPlayerId", playerOption.videoPlayerId)
                    .toString()
                host.currentPage()?.pageCore?.publishEvent(
                    "custom_event_onVideoEvent",
                    json
                )
            }
            19 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_COMPLETION")
                // A final time update at the full duration is sent before onVideoEnded, so frame
                // callbacks and danmaku reach the end.
                onTimeUpdate(getDuration())
                val json = JSONObject()
                    .put("eventName", "onVideoEnded")
                    .put("videoPlayerId", playerOption.videoPlayerId)
                    .toString()
                host.currentPage()?.pageCore?.publishEvent(
                    "custom_event_onVideoEvent",
                    json
                )
            }
            15 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_BUFFERING_START")
                val json = JSONObject()
                    .put("eventName", "onVideoWaiting")
                    .put("videoPlayerId", playerOption.videoPlayerId)
                    .toString()
                host.currentPage()?.pageCore?.publishEvent(
                    "custom_event_onVideoEvent",
                    json
                )
            }
            16 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_BUFFERING_END")
            }
            20 -> {
                FLog.i("VideoPlayer", "videoPlayer EVENT_BUFFERING_UPDATE")
                // The player's first parameter is passed through as buffered without conversion.
                val json = JSONObject()
                    .put("eventName", "onVideoProgress")
                    .put("buffered", params[0])
                    .put("videoPlayerId", playerOption.videoPlayerId)
                    .toString()
                host.currentPage()?.pageCore?.publishEvent(
                    "custom_event_onVideoEvent",
                    json
                )
            }
        }
    }

    /**
     * Reports the rendered size in dp, truncated: 1080 px at density 3.0 gives 360. The event is
     * posted through ObjectFitRunnable, so it is published after this call returns.
     */
    fun dispatchObjectFit(width: Int, height: Int) {
        val fullScreen = isFullScreen()
        val density = context.density
        val json = JSONObject().put("eventName", "onVideoObjectfit")
            .put("videoPlayerId", playerOption.videoPlayerId)
            .put("fullScreen", fullScreen)
            .put("width", (width / density).toInt())
            .put("height", (height / density).toInt())
            .toString()
        host.currentPage()?.pageCore?.run {
            FLog.d("VideoPlayer", "onVideoObjectFit json = $json")
            post(ObjectFitRunnable(this, json))
        }
    }

    fun dispatchControlsToggle(show: Boolean) {
        // Skip event when video has stopped
        if (isStopped()) {
            return
        }
        val json = JSONObject().put("eventName", "onVideoControlsToggle")
            .put("show", show)
            .put("videoPlayerId", playerOption.videoPlayerId)
            .toString()
        host.currentPage()?.pageCore?.publishEvent("custom_event_onVideoEvent", json)
    }

    /**
     * Does nothing when the mode is unchanged; otherwise it mirrors the setup in init, except that
     * same-layer mode also sets a transparent background.
     */
    private fun applySameLayer(target: Boolean) {
        if (sameLayer == target) return
        sameLayer = target
        if (sameLayer) {
            setBackgroundColor(Color.TRANSPARENT)
            videoSurfaceView.visibility = INVISIBLE
            controlView.visibility = INVISIBLE
        } else {
            setBackgroundColor(Color.BLACK)
            videoSurfaceView.visibility = VISIBLE
            controlView.visibility = VISIBLE
        }
    }

    /**
     * Draws into a canvas supplied by the caller. Nothing is drawn without a service, and danmaku
     * is drawn only while enabled and playing, after the danmaku view is given the surface.
     */
    fun drawOverlay(canvas: Canvas, surface: Surface?) {
        if (videoPlayerService == null) {
            return
        }

        if (playerOption.enableDanmu && isPlaying()) {
            danmuView.setSurface(surface!!)
            danmuView.controller?.draw(canvas)
        }

        controlView.draw(canvas)
    }

    /**
     * Appends directly to the danmaku view's list without reloading it.
     */
    fun addDanmu(danmakuItem: PlayerOptions.DanmakuItem) {
        danmuView.pendingDanmuList.add(danmakuItem)
    }

    private fun sendWaitingEvent(pageCore: PageCore?, videoPlayerId: String) {
        val json = JSONObject().put("eventName", "onVideoWaiting")
        json.put("videoPlayerId", videoPlayerId)
        pageCore?.publishEvent("custom_event_onVideoEvent", json.toString())
    }

    /**
     * Keeps the surface for later reattachment and passes it on if a service is attached.
     */
    fun onSurfaceAvailable(surface: Surface) {
        this.surface = surface
        videoPlayerService?.setSurface(surface)
    }

    fun onSurfaceDestroyed() {
        surface = null
        videoPlayerService?.onSurfaceDestroyed()
    }

    /**
     * Adopts the service's options, clears listeners still registered by another view, and
     * registers this view and its children before binding; the render session then resets to null.
     */
    fun attachService(videoPlayerService: VideoPlayerService) {
        playerOption = videoPlayerService.getOptions()
        videoPlayerService.apply {
            clearListeners()
            addListener(this@VideoPlayerView)
            addListener(controlView)
            addListener(danmuView)
            addListener(videoSurfaceView)
            setVideoPlayer(this@VideoPlayerView)
        }

        this.videoPlayerService = videoPlayerService
        updateRenderSession(null)
    }

    fun attachServiceAndSeek(videoPlayerService: VideoPlayerService, renderSessionToken: Long) {
        // The service's current view, if any, is the previous host. Its bar visibility is read and
        // its timers cancelled before its overlays are moved here.
        val videoPlayer = videoPlayerService.getVideoPlayer()
        val barsVisible = videoPlayer?.controlView?.isBarsVisible()
        videoPlayer?.controlView?.cancelTimers()

        videoPlayer?.also { reparentOverlays(it)}

         playerOption = videoPlayerService.getOptions()
        videoPlayerService.apply {
            clearListeners()
            addListener(this@VideoPlayerView)
            addListener(controlView)
            addListener(danmuView)
            addListener(videoSurfaceView)
            setVideoPlayer(this@VideoPlayerView)
        }

        // The service is stored before seeking, because seekTo and getPosition forward through
        // this field. The stored surface is attached and playback reseeked to its own position
        // only for non-same-layer players.
        this.videoPlayerService = videoPlayerService
        updateRenderSession(renderSessionToken)
        applySameLayer(playerOption.isSameLayer)

        if (!playerOption.isSameLayer) {
            surface?.let { this.videoPlayerService?.attachSurface(it) }
            seekTo(getPosition(), false)
        }


        // The controller is rebuilt with the bar visibility read from the previous view.
        controlView.reinitialize(barsVisible)
        danmuView.refresh()

        // Fit mode is forced 100 ms after this call and is also requested through fitWhenLaidOut.
        postDelayed({
            videoSurfaceView.applyFitMode(
                force = true
            )
        }, 100)
        videoSurfaceView.fitWhenLaidOut()
    }

    /**
     * Bumps the render serial only on a real change: attaching with null twice bumps at most once,
     * while each new token bumps.
     */
    private fun updateRenderSession(token: Long?) {
        if (renderSessionToken == token) return
        renderSessionToken = token
        videoSurfaceView.bumpRenderSerial()
    }

    /**
     * Refuses in fullscreen or unless a touch was recorded within the last 1500 ms; for example, a
     * touch at 10000 ms is accepted until 11500 ms. It then returns true when the new size spans
     * the screen width and is wider than the screen height. It also returns true when the view
     * leaves a near-inline layout for one that is not and grows more than 4 px wider.
     */
    fun shouldApplyPosition(position: Position?): Boolean {
        if (isFullScreen()) {
            return false
        }
        if (lastTouchTime <= 0) {
            return false
        }
        if (SystemClock.uptimeMillis() - lastTouchTime > 1500) {
            return false
        }

        // Null position fields count as 0 px.
        val width = position?.width?.dpToPx(context).orZero()

        val height = position?.height?.dpToPx(context).orZero()

        val left = position?.left?.dpToPx(context).orZero()

        val top = position?.top?.dpToPx(context).orZero()

        val frameParams = layoutParams as? FrameLayout.LayoutParams

        val screenHeight = getScreenHeight(host.activity)
        val screenWidth = getScreenWidth(host.activity)
        // With a 2340 x 1080 screen, a width of 2338 qualifies; a width of 1080 on a 1080 x 2340
        // screen does not, since it is not wider than 2340.
        val isFullScreen = kotlin.math.abs(width - screenWidth) <= 4 && width > screenHeight

        val isSizeChanged = frameParams != null &&
            PlayerWindowManager.isNearInlinePlayerLayout(
                this.width,
                this.height,
                frameParams.leftMargin,
                frameParams.topMargin
            ) &&
            !PlayerWindowManager.isNearInlinePlayerLayout(
                width,
                height,
                left,
                top
            ) &&
            width > this.width + 4

        return isFullScreen || isSizeChanged
    }


    /**
     * Converts dp to px with nulls as 0, writes to lp only when the size or a margin differs, and
     * reports whether it wrote.
     */
    private fun applyLayout(lp: FrameLayout.LayoutParams, position: Position?): Boolean {

        val width = position?.width?.dpToPx(context).orZero()
        val height = position?.height?.dpToPx(context).orZero()
        val left = position?.left?.dpToPx(context).orZero()
        val top = position?.top?.dpToPx(context).orZero()

        if (width == lp.width && height == lp.height && left == lp.leftMargin && top == lp.topMargin) {
            return false
        }

        lp.width = width
        lp.height = height
        lp.leftMargin = left
        lp.topMargin = top

        return true
    }

    /**
     * Without a current frame it returns and never calls the callback. With saveToLocalOnly it
     * writes the temp PNG directly; otherwise the photo album scope is requested and
     * ScopePermissionCallback chooses between the album and the temp file.
     */
    fun captureFrame(
        saveToLocalOnly: Boolean = false,
        callback: (Bitmap?, File?, Uri?, Int, Int, Boolean) -> Unit
    ) {
        val bitmap = getCurrentFrame() ?: return

        val captureToFile = CaptureFileTask(bitmap, this, callback)

        if (saveToLocalOnly) {
            captureToFile.invoke()
            return
        }

        val saveToAlbum = SaveToAlbumTask(bitmap, this, callback)

        val request = ScopeRequest()
        request.addScope("scope.writePhotosAlbum")
        AppletScopeManager(context, host.appId).also { manager ->
            manager.requestScope(
                host,
                request, ScopePermissionCallback(
                    manager,
                    saveToAlbum,
                    captureToFile,
                    this
                )
            )
        }
    }

}
