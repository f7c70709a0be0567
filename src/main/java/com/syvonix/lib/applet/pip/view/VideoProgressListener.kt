package com.syvonix.lib.applet.pip.view

import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView

/**
 * 播放进度监听器
 */
interface VideoProgressListener {
    /**
     * 进度变化
     * @param videoPlayer 播放器实例
     * @param progress 进度
     * @param max 最大进度
     */
    fun onProgressChanged(videoPlayer: VideoPlayerView, progress: Int, max: Int)
}
