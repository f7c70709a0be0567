/*
 * Platform decoder: plays a source through android.media.MediaPlayer and forwards its listener
 * events to the IMediaCallback. Queries answer 0/false until the player is prepared, because
 * MediaPlayer throws in the states before that.
 */
package com.syvonix.lib.applet.media.video.player.media

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface

class AndroidMedia(callback: IMediaCallback) : BaseMedia(callback) {

    private var player: MediaPlayer? = null
    private var prepared = false

    override val currentPosition: Int
        get() = if (prepared) player?.currentPosition ?: 0 else 0

    override val duration: Int
        get() = if (prepared) player?.duration ?: 0 else 0

    override val videowidth: Int
        get() = if (prepared) player?.videoWidth ?: 0 else 0

    override val videoHeight: Int
        get() = if (prepared) player?.videoHeight ?: 0 else 0

    override val isPlaying: Boolean
        get() = prepared && player?.isPlaying == true

    /**
     * Any earlier player is released first. The surface set before stays attached. Returns false
     * when the source cannot be set (bad path, unsupported scheme).
     */
    override fun doPrepare(
        context: Context,
        src: String,
        headers: Map<String, String>?,
        userAgent: String?
    ): Boolean {
        releasePlayer()
        val mp = MediaPlayer()
        player = mp
        mp.setOnPreparedListener {
            prepared = true
            callback.onPrepared(this)
        }
        mp.setOnVideoSizeChangedListener { _, width, height ->
            callback.onVideoSizeChanged(this, width, height)
        }
        mp.setOnBufferingUpdateListener { _, percent ->
            callback.onBufferingUpdate(this, percent / 100f)
        }
        mp.setOnSeekCompleteListener { callback.onSeekComplete(this) }
        mp.setOnCompletionListener { callback.onCompletion(this) }
        mp.setOnErrorListener { _, what, extra ->
            prepared = false
            callback.onError(this, what, extra)
            true
        }
        mp.setOnInfoListener { _, what, extra ->
            callback.onInfo(this, what, extra)
            false
        }
        return try {
            val allHeaders = HashMap<String, String>()
            headers?.let { allHeaders.putAll(it) }
            if (!userAgent.isNullOrEmpty()) allHeaders["User-Agent"] = userAgent
            mp.setDataSource(context, Uri.parse(src), allHeaders)
            mp.setSurface(surface)
            mp.prepareAsync()
            true
        } catch (e: Exception) {
            releasePlayer()
            false
        }
    }

    private var surface: Surface? = null

    override fun doPlay() {
        if (prepared) player?.start()
    }

    override fun doPause() {
        if (prepared && player?.isPlaying == true) player?.pause()
    }

    override fun seekTo(position: Int) {
        if (prepared) player?.seekTo(position)
    }

    override fun setSurface(surface: Surface?) {
        this.surface = surface
        try {
            player?.setSurface(surface)
        } catch (e: IllegalStateException) {
            // released player: the surface is kept for the next prepare
        }
    }

    override fun setVolume(left: Float, right: Float): Boolean {
        val mp = player ?: return false
        return try {
            mp.setVolume(left, right)
            true
        } catch (e: IllegalStateException) {
            false
        }
    }

    /**
     * Speed needs a prepared player; setting it on a paused player would also start it, so the
     * pause is restored.
     */
    override fun setSpeed(speed: Float): Boolean {
        val mp = player ?: return false
        if (!prepared) return false
        return try {
            val wasPlaying = mp.isPlaying
            mp.playbackParams = mp.playbackParams.setSpeed(speed)
            if (!wasPlaying && mp.isPlaying) mp.pause()
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun release() {
        releasePlayer()
    }

    private fun releasePlayer() {
        prepared = false
        player?.release()
        player = null
    }
}
