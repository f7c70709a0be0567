/*
 * Tracks the native video players of one page core in two maps keyed by videoPlayerId: videoViews
 * holds the on-screen VideoPlayerView and videoPlayers the VideoPlayerService that drives it.
 * insertVideoPlayer parses JSON options and picks a decoder. It then reuses or creates the
 * service, creates or reuses a view placed in the container, and links the two. updateVideoPlayer
 * patches only the top-level keys sent, and operateVideoPlayer maps operation types onto service
 * calls. Each new view gets a PipContext whose page listener starts or stops picture-in-picture as
 * the page is pushed, popped, shown or minimized.
 */
package com.syvonix.lib.applet.videomanager

import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.pip.view.PipContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.enum_.DecoderType
import com.syvonix.lib.applet.media.video.player.enum_.OperateType
import com.syvonix.lib.applet.media.video.player.model.PlayerOperation
import com.syvonix.lib.applet.media.video.player.model.PlayerOptions
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerService
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.ext.DensityUtils
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.JsonUtils
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.pagecore.PageListener
import com.google.gson.Gson
import org.json.JSONObject

class VideoPlayerManager(
    private val pageCore: PageCore
) {

    private val gson = Gson()

    /**
     * Filled only by createVideoView; entries leave through deleteVideoPlayer and releaseAll.
     */
    private val videoViews: MutableMap<String, VideoPlayerView> = mutableMapOf()
    /**
     * Fallback for resolveDecoderType; never reassigned.
     */
    private var defaultDecoderType: DecoderType = DecoderType.MEDIA_PLAYER

    private val pageCoreId: Int = pageCore.pageCoreId

    internal val videoPlayers: MutableMap<String, VideoPlayerService> = mutableMapOf()

    /**
     * 获取当前可用的解码器类型列表
     */
    private fun getAvailableDecoderTypes(): List<DecoderType> {
        // MEDIA_PLAYER is always first; the other types are added only when every class they need
        // can be loaded.
        val availableTypes = mutableListOf<DecoderType>()
        
        // MediaPlayer 总是可用的
        availableTypes.add(DecoderType.MEDIA_PLAYER)
        
        // 检查 ExoPlayer 是否可用
        if (isExoPlayerAvailable()) {
            availableTypes.add(DecoderType.EXO_PLAYER)
        }
        
        // 检查 IjkPlayer 是否可用
        if (isIjkPlayerAvailable()) {
            availableTypes.add(DecoderType.IJK_PLAYER)
        }
        
        return availableTypes
    }

    private fun isExoPlayerAvailable(): Boolean {
        val exoPlayerClasses = arrayOf(
            "com.syvonix.finclip.plugins.media.player.ijk.ExoMedia",
            "com.google.android.exoplayer2.ExoPlayer"
        )
        // Both the plugin wrapper and the library class must load, and the first
        // ClassNotFoundException makes the decoder count as unavailable.
        for (className in exoPlayerClasses) {
            try {
                Class.forName(className)
            } catch (e: ClassNotFoundException) {
                return false
            }
        }
        return true
    }

    private fun isIjkPlayerAvailable(): Boolean {
        val ijkPlayerClasses = arrayOf(
            "com.syvonix.finclip.plugins.media.player.ijk.IjkMedia",
            "tv.danmaku.ijk.media.player.IjkMediaPlayer"
        )
        // Same all-or-nothing check as isExoPlayerAvailable, using the Ijk classes.
        for (className in ijkPlayerClasses) {
            try {
                Class.forName(className)
            } catch (e: ClassNotFoundException) {
                return false
            }
        }
        return true
    }

    /**
     * 删除video播放器
     */
    fun deleteVideoPlayer(params: String): Boolean {
        FLog.i("videoPlayerManager", "deleteVideoPlayer params = $params")
        // A null parse result returns false before any map is touched.
        val videoPlayerId = JsonUtils.parseJsonObject(params)?.optString("videoPlayerId") ?: return false

        val videoView = videoViews[videoPlayerId]
        // The view is destroyed first, and true comes back only when both a view and a service
        // existed; a service with no view is left in place and false is returned.
        return if (videoView != null) {
            videoView.destroy()
            videoViews.remove(videoPlayerId)

            val videoPlayerService = videoPlayers[videoPlayerId]
            if (videoPlayerService != null) {
                videoPlayerService.destroy()
                videoPlayers.remove(videoPlayerId)
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * 停止video播放
     */
    fun stopAll() {
        // Only calls onNavigateBack on each service; both maps keep their entries.
        videoPlayers.values.forEach {
            it.onNavigateBack()
        }
    }
    
    /**
     * Release all video player resources
     */
    fun releaseAll() {
        FLog.i("videoPlayerManager", "releaseAll - releasing ${videoViews.size} video players")
        
        // Services are destroyed before views, and each destroy has its own try so one failure
        // does not stop the rest; both maps are cleared afterwards either way.
        videoPlayers.values.forEach {
            try {
                it.destroy()
            } catch (e: Exception) {
                FLog.e("videoPlayerManager", "Error releasing videoPlayerService", e)
            }
        }
        videoPlayers.clear()
        
        videoViews.values.forEach { 
            try {
                it.destroy()
            } catch (e: Exception) {
                FLog.e("videoPlayerManager", "Error releasing video player", e)
            }
        }
        videoViews.clear()
    }

    /**
     * 解析解码器类型，支持降级策略
     */
    private fun resolveDecoderType(requestedType: DecoderType): DecoderType {
        // Example: the config asks for IJK_PLAYER but the Ijk classes are missing, so MEDIA_PLAYER
        // is returned.
        val availableTypes = getAvailableDecoderTypes()
        
        // 如果请求的解码器类型可用，使用它
        if (availableTypes.contains(requestedType)) {
            return requestedType
        }
        
        // 默认使用 MediaPlayer
        return defaultDecoderType
    }

    /**
     * 插入video到当前视图
     */
    fun insertVideoPlayer(host: Host, params: String, videoViewContainer: ViewGroup): Boolean {
        FLog.i("videoPlayerManager", "insertVideoPlayer params = $params")
        // A parse failure returns false before any service or view is registered.
        val playerOptions = try {
            PlayerOptions.fromJson(host, params, gson)
        } catch (error: Throwable) {
            error.printStackTrace()
            return false
        }

        // Whatever decoder the JSON asked for is overridden here; only a valid FinAppConfig value
        // can change it below.
        playerOptions.decoderType = DecoderType.MEDIA_PLAYER

        val decoderTypeFromConfig = host.finAppConfig.videoDecoderType
        
        if (StringUtils.isNotNullOrEmpty(decoderTypeFromConfig)) {
            try {
                // valueOf needs the exact enum constant name; any other text throws
                // IllegalArgumentException, which is caught, so MEDIA_PLAYER stays.
                val configuredDecoderType = DecoderType.valueOf(decoderTypeFromConfig)
                // 使用降级策略，如果解码器不可用则使用默认解码器
                playerOptions.decoderType = resolveDecoderType(configuredDecoderType)
                FLog.d("videoPlayerManager", "Using decoder type from FinAppConfig: $decoderTypeFromConfig")
            } catch (e: IllegalArgumentException) {
                FLog.w("videoPlayerManager", "Invalid decoder type: $decoderTypeFromConfig, using default")
            }
        }

        // An existing service for this id is reused as is, so the playerOptions parsed above are
        // not handed to it.
        var videoService: VideoPlayerService? = videoPlayers[playerOptions.videoPlayerId]
        if (videoService == null) {
            videoService = VideoPlayerService(host, pageCoreId, playerOptions)
            videoPlayers[playerOptions.videoPlayerId] = videoService
        }
        
        PlayerWindowManager.takeControl(host)
        // When a view already exists for the id it is returned unchanged, then both are linked in
        // each direction through attachService and setVideoView.
        val videoView = createVideoView(host, playerOptions, videoViewContainer)
        if (videoView != null) {
            videoView.attachService(videoService)
            videoService.setVideoView(videoView)
            videoView.loadSource()
            return true
        }
        return false
    }

    fun unbindAll() {
        // Stores each service's playing state in pendingPip before onNavigateAway; the onPush
        // listener later reads it through isPendingPip.
        videoPlayers.values.forEach {
            // Record whether it is playing before navigating away
            it.getVideoPlayer()?.videoPlayerContext?.let { pipContext ->
                pipContext.isPendingPip = it.isPlaying
            }
            it.onNavigateAway()
        }
    }

    private fun createVideoView(
        host: Host,
        playerOptions: PlayerOptions,
        videoViewContainer: ViewGroup
    ): VideoPlayerView? {
        val context = videoViewContainer.context
        // A reused view keeps its earlier layout, so the position in these options is not applied
        // to it.
        val videoViewItem = videoViews[playerOptions.videoPlayerId]
        if (videoViewItem != null) {
            return videoViewItem
        }

        val videoView = VideoPlayerView(host, playerOptions)

        videoView.tag = playerOptions.videoPlayerId

        if (playerOptions.position == null) {
            FLog.w("videoPlayerManager", "Position is null!")
        }
        
        // Position fields are in dp, with null treated as 0, and are converted to px for size and
        // margins from the container's top-left corner. Example: a missing width yields 0 px, and
        // the view is still added after the warning.
        val widthDp = DensityUtils.orZero(playerOptions.position?.width).toFloat()
        val heightDp = DensityUtils.orZero(playerOptions.position?.height).toFloat()
        val leftDp = DensityUtils.orZero(playerOptions.position?.left).toFloat()
        val topDp = DensityUtils.orZero(playerOptions.position?.top).toFloat()
        
        val widthPx = DimensionUtils.dpToPx(context, widthDp)
        val heightPx = DimensionUtils.dpToPx(context, heightDp)
        val leftPx = DimensionUtils.dpToPx(context, leftDp)
        val topPx = DimensionUtils.dpToPx(context, topDp)
        
        // Warning if width or height is zero
        if (widthPx == 0 || heightPx == 0) {
            FLog.w("videoPlayerManager", "WARNING: VideoPlayer width or height is 0! width=$widthPx, height=$heightPx")
        }
        val lp = FrameLayout.LayoutParams(widthPx, heightPx)
        lp.leftMargin = leftPx
        lp.topMargin = topPx
        videoViewContainer.addView(
            videoView,
            lp
        )

        // 创建视频容器
        var videoPlayerContext = PipContext(host, videoView, pageCore)
        // 将自定义视频容器设置到原生组件中
        videoView.videoPlayerContext = videoPlayerContext
        setPictureInPictureListener(videoPlayerContext)
        // The view is registered only after it is in the container and has its PiP listener.
        videoViews[playerOptions.videoPlayerId] = videoView
        return videoView
    }

    /**
     * 更新video到当前容器视图
     */
    fun updateVideoPlayer(host: Host, params: String): Boolean {
        FLog.i("videoPlayerManager", "updateVideoPlayer params = $params")
        // A parse failure is logged and returns false, so no key is patched.
        val updateOptions = try {
            PlayerOptions.fromJson(host, params, gson)
        } catch (e: Exception) {
            FLog.e("videoPlayerManager", "updateVideoPlayer error: ${e.message}", e)
            return false
        }
        FLog.i("videoPlayerManager", "---updateVideoPlayer updateOptions = $updateOptions")

        // 自定义用于提取 JSON 字符串中最外层 key 的解析函数
        val parseTopLevelKeys: (String) -> Set<String> = { jsonString ->
            try {
                val jsonObject = JSONObject(jsonString)
                val topKeys = mutableSetOf<String>()
                for (key in jsonObject.keys()) {
                    topKeys.add(key)
                }
                topKeys
            } catch (e: Exception) {
                FLog.e("videoPlayerManager", "getTopLevelKeys error: ${e.message}", e)
                emptySet()
            }
        }

        // Parse keys dynamically for patch
        val topLevelKeys = parseTopLevelKeys(params)

        // videoPlayerId is not filtered, so it stays in the patch list whenever it is sent.
        // Example: {"videoPlayerId":"v1","enableDanmu":true} leaves ["videoPlayerId"].
        val patchKeys = topLevelKeys.filter { it != "danmuBtn" && it != "enableDanmu" }.toMutableList()

        FLog.i("videoPlayerManager", "---updateVideoPlayer patchKeys = $patchKeys")
        // Returns true with nothing changed.
        if (patchKeys.isEmpty()) {
            FLog.w("videoPlayerManager", "updateVideoPlayer params is empty")
            return true
        }

        val service = videoPlayers[updateOptions.videoPlayerId]
        if (service != null) {

            // position is dropped from the patch when the player's shouldApplyPosition returns
            // true for the new value; if that empties the list, true comes back without merging.
            if (patchKeys.contains("position") && service.getVideoPlayer()?.shouldApplyPosition(updateOptions.position) == true) {
                patchKeys.remove("position")
                if (patchKeys.isEmpty()) return true
            }

            // The first lambda forwards each name and value it receives to
            // dispatchOptionsValueChanged; the second pushes the merged service.playerOptions to
            // the player and its control view.
            service.getPlayerOptions().mergeOptions(updateOptions, patchKeys.toList(), { name, value ->
                FLog.i("videoPlayerManager", "------updateVideoPlayer change params name = $name, value = $value")
                service.dispatchOptionsValueChanged(name, value)
            }, { _, optionsAfterMerge ->
                FLog.i("videoPlayerManager", "updateVideoPlayer mergeOptions = $optionsAfterMerge")
                // resetInitialTime runs only when src and initialTime arrive in the same update.
                if (patchKeys.contains("src")) {
                    if (patchKeys.contains("initialTime")) {
                        // 手动调了src，需要重置initialTime
                        service.resetInitialTime()
                    }
                }
                service.getVideoPlayer()?.playerOption = service.getPlayerOptions()
                service.getVideoPlayer()?.controlView?.updateOptions()
            })
            // True whenever a service exists for the id, whatever the merge changed; false means
            // no service is registered.
            return true
        }
        return false
    }

    /**
     * 操作视频行为 播放 暂停 停止 快进 更新弹幕内容
     */
    fun operateVideoPlayer(videoPlayerId: String, operation: PlayerOperation): Boolean {
        FLog.i("videoPlayerManager", "operateVideoPlayer operation = $operation")
        val videoPlayerService = videoPlayers[videoPlayerId]
        if (videoPlayerService != null) {
            with(videoPlayerService) {
                // operation.type is compared with each OperateType value; a type that matches none
                // does nothing, yet the method still returns true.
                when (operation.type) {
                    OperateType.PLAY.value -> videoPlayerService.handleIfNotPlaying()
                    OperateType.PAUSE.value -> videoPlayerService.handleIfPlaying()
                    OperateType.STOP.value -> videoPlayerService.stopPlayer()
                    OperateType.SEEK.value -> videoPlayerService.seekAction(operation.position)
                    OperateType.SEND_DANMU.value -> videoPlayerService.addDanmaku(
                        operation.text,
                        operation.color
                    )
                    OperateType.PLAYBACK_RATE.value -> videoPlayerService.setPlaybackRate(operation.rate)
                    OperateType.REQUEST_FULL_SCREEN.value -> videoPlayerService.enterFullscreen(
                        operation.direction
                    )
                    OperateType.EXIT_FULL_SCREEN.value -> videoPlayerService.exitFullscreen()

                    OperateType.EXIT_PICTURE_IN_PICTURE.value -> getVideoPlayer()?.videoPlayerContext?.stopPip()
                    OperateType.REQUEST_BACKGROUND_PLAYBACK.value -> {
                        videoPlayerService.checkNotificationPermission()
                    }
                    // Inside with, endBackgroundPlayback resolves against the service.
                    OperateType.EXIT_BACKGROUND_PLAYBACK.value -> endBackgroundPlayback()
                }
            }
            return true
        }
        return false
    }

    fun getVideoView(videoPlayerId: String): VideoPlayerView? {
        return videoViews[videoPlayerId]
    }

    private fun setPictureInPictureListener(videoContext: PipContext) {
        FLog.d("videoPlayerManager-PIP", "setPictureInPLaunchListener")
        // With no pageInfo no listener is registered, so this view gets no PiP handling from page
        // events.
        val appPageInfo = videoContext.pageInfo
        appPageInfo?.addPageListener(object : PageListener {
            override fun onClose(closeType: String) {
                super.onClose(closeType)
            }

            override fun onShow(openType: String) {
                FLog.d("videoPlayerManager-PIP", "onShow : $openType")
                // Stops PiP only when this context is the one currently in PiP mode.
                if (PlayerWindowManager.videoPlayerInPipMode == videoContext) {
                    videoContext.let {
                        it.stopPip()
                    }
                }
            }

            override fun onMinimize() {
                super.onMinimize()
                // Acts only for pop mode while playing; keepPage is set before the page is
                // removed, then the PiP mode is set to "min".
                if (videoContext.playerOptions?.isPopMode == true && videoContext.isPlaying) {
                    appPageInfo?.let {
                        // 不销毁 只启动画中画
                        it.page.keepPage = true
                        it.host.pageManager?.removePage(it.page)
                        PlayerWindowManager.setPipMode("min")
                    }
                }
            }

            override fun onPop() {
                super.onPop()
                FLog.d("videoPlayerManager-PIP", "onPop")
                // Unlike onMinimize, this starts PiP in pop mode whether or not the video is
                // playing.
                if (videoContext.playerOptions?.isPopMode == true) {
                    videoContext.let {
                        it.startPip()
                    }
                }
            }

            override fun onPush() {
                super.onPush()
                FLog.d("videoPlayerManager-PIP", "onPush")
                if (videoContext.playerOptions?.isPushMode == true) {
                    videoContext.let {
                        // pendingPip is recorded by unbindAll; when it is set, the mode becomes
                        // "min" before startPip.
                        if (it.isPendingPip) {
                            PlayerWindowManager.setPipMode("min")
                        }
                        it.startPip()
                    }
                }
            }
        })
    }

    companion object

}
