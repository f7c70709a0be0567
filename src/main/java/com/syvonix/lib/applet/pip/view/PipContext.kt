/*
 * Bundles a host with an optional player view and its page, and reads the player's options, id and
 * state afresh on each access. startPip runs only after isPendingPip has been set.
 */
package com.syvonix.lib.applet.pip.view

import android.graphics.Bitmap
import android.net.Uri
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.model.PlayerOptions
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.ext.toNonNullString
import java.io.File

/**
 * 画中画上下文
 * @property host 宿主
 * @property videoPlayer 播放器实例
 * @property pageInfo page信息
 * @property playerOptions 播放器选项
 * @property playerId 播放器ID
 * @property isInPipMode 是否处于画中画模式
 * @property isPlaying 是否正在播放
 * @property isPendingPip 是否等待启动画中画
 */
class PipContext(
    val host: Host,
    val videoPlayer: VideoPlayerView?,
    val pageInfo: PageCore?
) {
    /**
     * A null player yields null options, and isPlaying is false.
     */
    val playerOptions: PlayerOptions? get() = videoPlayer?.playerOption
    /**
     * A missing id becomes a non-null string through toNonNullString.
     */
    val playerId: String get() = videoPlayer?.playerOption?.videoPlayerId.toNonNullString()
    val isInPipMode get() = PlayerWindowManager.isVideoInPipMode(host)
    val isPlaying get() = videoPlayer?.isPlaying() == true
    /**
     * Must be set true before startPip has any effect; startPip resets it, so each request starts
     * PIP at most once.
     */
    var isPendingPip = false

    /**
     * 启动画中画
     */
    fun startPip() {
        if (isPendingPip) {
            PlayerWindowManager.startVideoPipMode(this)
            isPendingPip = false
        }
    }

    /**
     * 停止画中画
     */
    fun stopPip() {
        // Stops PIP for the whole host, whether or not this context started it.
        PlayerWindowManager.stopVideoPipMode(host)
    }

    /**
     * 截屏
     * @param callback 截屏结果回调
     */
    fun captureSnapshot(
        saveToFile: Boolean,
        callback: (bitmap: Bitmap?, file: File?, path: Uri?, width: Int, height: Int, rotated: Boolean) -> Unit
    ) {
        // With no player the callback is never invoked.
        videoPlayer?.captureFrame(saveToFile, callback)
    }
}
