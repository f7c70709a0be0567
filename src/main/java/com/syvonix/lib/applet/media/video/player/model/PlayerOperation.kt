/*
 * One operateVideoPlayer request: the operation type and the arguments the operations use
 * (seek position in seconds, danmaku text and color, playback rate, fullscreen direction).
 */
package com.syvonix.lib.applet.media.video.player.model

import com.google.gson.annotations.SerializedName

data class PlayerOperation(
    val type: String = "",
    /** The page may send a fractional time; seeking uses whole seconds. */
    @SerializedName("position")
    val positionSeconds: Double = 0.0,
    val text: String = "",
    val color: String = "",
    val rate: Float = 1f,
    val direction: Int? = null
) {
    val position: Int get() = positionSeconds.toInt()
}
