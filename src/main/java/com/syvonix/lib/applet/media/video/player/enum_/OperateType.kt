/*
 * Operation names the page sends to operateVideoPlayer, each with its wire value.
 */
package com.syvonix.lib.applet.media.video.player.enum_

enum class OperateType(val value: String) {
    PLAY("play"),
    PAUSE("pause"),
    STOP("stop"),
    SEEK("seek"),
    SEND_DANMU("sendDanmu"),
    PLAYBACK_RATE("playbackRate"),
    REQUEST_FULL_SCREEN("requestFullScreen"),
    EXIT_FULL_SCREEN("exitFullScreen"),
    EXIT_PICTURE_IN_PICTURE("exitPictureInPicture"),
    REQUEST_BACKGROUND_PLAYBACK("requestBackgroundPlayback"),
    EXIT_BACKGROUND_PLAYBACK("exitBackgroundPlayback")
}
