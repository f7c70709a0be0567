/*
 * Options of one native video player as the page sends them (JSON through Gson, keys equal to the
 * field names). mergeOptions copies the keys an update sent and reports each changed value.
 */
package com.syvonix.lib.applet.media.video.player.model

import android.graphics.Color
import com.google.gson.Gson
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.enum_.DecoderType
import com.syvonix.lib.applet.page.components.coverview.model.Position

data class PlayerOptions(
    var videoPlayerId: String = "",
    var src: String = "",
    /** Duration in seconds given by the page; 0 means use the media's own. */
    var duration: Int = 0,
    var controls: Boolean = true,
    var danmuList: List<DanmakuItem> = emptyList(),
    var danmuBtn: Boolean = false,
    var enableDanmu: Boolean = false,
    var autoplay: Boolean = false,
    var loop: Boolean = false,
    var muted: Boolean = false,
    /** Start position in seconds. */
    var initialTime: Float = 0f,
    /** Fullscreen rotation: 0, 90 or -90; null decides from the video size. */
    var direction: Int? = null,
    var showProgress: Boolean = true,
    var showFullscreenBtn: Boolean = true,
    var showPlayBtn: Boolean = true,
    var showCenterPlayBtn: Boolean = true,
    var showMuteBtn: Boolean = false,
    var objectFit: String = "contain",
    var poster: String? = null,
    var title: String? = null,
    var backgroundPoster: String? = null,
    var autoPauseIfNavigate: Boolean = true,
    var autoPauseIfOpenNative: Boolean = true,
    var vslideGesture: Boolean = false,
    /** "push", "pop" or a list of them. */
    var pictureInPictureMode: Any? = null,
    var pictureInPictureShowProgress: Boolean = false,
    var position: Position? = null,
    var style: Style? = null,
    var decoderType: DecoderType = DecoderType.MEDIA_PLAYER,
    var sameLayer: Boolean = false
) {

    data class Style(var borderRadius: Float? = null)

    /**
     * One danmaku: time is in seconds from the start of the video, color a CSS-style color.
     */
    data class DanmakuItem(
        var text: String = "",
        var time: Number = 0,
        var color: String = "#ffffff"
    ) {
        val timeInMillis: Int get() = (time.toDouble() * 1000).toInt()

        /** Unparsable colors fall back to white. */
        val colorValue: Int
            get() = try {
                Color.parseColor(color)
            } catch (e: Exception) {
                Color.WHITE
            }
    }

    val isSameLayer: Boolean get() = sameLayer

    val isPopMode: Boolean get() = hasPipMode("pop")

    val isPushMode: Boolean get() = hasPipMode("push")

    private fun hasPipMode(mode: String): Boolean {
        return when (val m = pictureInPictureMode) {
            is String -> m == mode
            is Collection<*> -> m.contains(mode)
            else -> false
        }
    }

    /**
     * Poster for the background playback notification: backgroundPoster, else the poster.
     */
    fun getBackgroundPoster(host: Host): String? {
        return backgroundPoster?.takeIf { it.isNotEmpty() } ?: poster?.takeIf { it.isNotEmpty() }
    }

    /**
     * Copies the fields named in keys from update into this. onChanged gets each name whose value
     * differs, with the new value; onMerged gets the changed names and this when all are copied.
     * Unknown names are skipped.
     */
    fun mergeOptions(
        update: PlayerOptions,
        keys: List<String>,
        onChanged: (String, Any?) -> Unit,
        onMerged: (List<String>, PlayerOptions) -> Unit
    ) {
        val changed = mutableListOf<String>()
        for (key in keys) {
            val field = try {
                PlayerOptions::class.java.getDeclaredField(key)
            } catch (e: NoSuchFieldException) {
                continue
            }
            field.isAccessible = true
            val newValue = field.get(update)
            if (field.get(this) != newValue) {
                field.set(this, newValue)
                changed.add(key)
                onChanged(key, newValue)
            }
        }
        onMerged(changed, this)
    }

    companion object {
        /**
         * Parses the page's JSON; throws when it is malformed or empty.
         */
        fun fromJson(host: Host, json: String, gson: Gson): PlayerOptions {
            return gson.fromJson(json, PlayerOptions::class.java)
                ?: throw IllegalArgumentException("empty player options")
        }
    }
}
