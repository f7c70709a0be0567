/*
 * Shows a video player's frames in a floating, dockable picture-in-picture window, with an
 * optional progress bar and a close button. attach stores a PipContext, sends the player's output
 * to this view's texture surface, and registers a per-frame listener that drives the bar. detach
 * undoes both and gives the player a surface from its own service again. Surface requests made
 * before the texture exists wait in a single pending slot until it appears.
 */
package com.syvonix.lib.applet.pip.view

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.floating.DockableView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager

class PipPlayerView(host: Host) : DockableView(host) {

    /**
     * Views are looked up lazily because they exist only after init inflates the layout, which
     * happens before their first read.
     */
    private val textureViewLazy = lazy {
        findViewById<TextureView>(R.id.pip_player_texture_view)!!
    }
    private val textureView: TextureView by textureViewLazy

    private val closeBtnLazy = lazy {
        findViewById<ImageView>(R.id.pip_player_close_btn)!!
    }
    private val closeBtn: ImageView by closeBtnLazy

    private val progressBarLazy = lazy {
        findViewById<ProgressBar>(R.id.pip_player_progress_bar)!!
    }
    private val progressBar: ProgressBar by progressBarLazy

    private var pipContext: PipContext? = null


    /**
     * Run by close after detach, so the owner also learns of closes started from the button.
     */
    private var internalCloseCallback: (() -> Unit)? = null

    /**
     * The attached player calls this per frame; max is assigned before progress so the bar clamps
     * against the new range.
     */
    private val progressListener = object : VideoProgressListener {
        override fun onProgressChanged(videoPlayer: VideoPlayerView, progress: Int, max: Int) {
            progressBar.max = max
            progressBar.progress = progress
        }
    }

    /**
     * Set while the texture is available and cleared when it is destroyed; surfaceCallback holds
     * only the latest pending request, so a second request before availability replaces the first.
     */
    private var surface: Surface? = null
    private var surfaceCallback: ((Surface) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_pip_player, this, true)
        id = R.id.fin_applet_pip_player
        setBackgroundColor(Color.BLACK)

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                this@PipPlayerView.surface = Surface(surface)
                surfaceCallback?.invoke(this@PipPlayerView.surface!!)
                surfaceCallback = null
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }

            // Drops the pending request and the surface so neither is applied for a gone texture;
            // returning true lets the view release the SurfaceTexture.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                surfaceCallback = null
                this@PipPlayerView.surface?.release()
                this@PipPlayerView.surface = null
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }
        }

        // Tapping the window brings the page that owns the player back to the front.
        setOnClickListener {
            pipContext?.let {
                host.getPageManager()?.bringToFront(it.pageInfo)
            }
        }

        closeBtn.setOnClickListener {
            close()
        }
    }

    fun setOnInternalClose(callback: () -> Unit) {
        this.internalCloseCallback = callback
    }

    /**
     * 从播放器分离
     */
    fun detach() {
        pipContext?.let {
            it.videoPlayer?.removeFrameCallback(progressListener)
            val videoPlayerService = it.videoPlayer?.videoPlayerService
            // Hands the player a surface from its own service so playback output leaves this
            // window.
            videoPlayerService?.whenSurfaceReady { sf ->
                videoPlayerService.bindSurface(sf)
            }
            surfaceCallback = null
        }
        pipContext = null
    }

    /**
     * 附加到播放器
     * @param videoPlayerContext 播放器上下文
     */
    fun attach(videoPlayerContext: PipContext) {
        this.pipContext = videoPlayerContext
        // The bar shows only when the option is exactly true; null options hide it.
        if (videoPlayerContext.playerOptions?.pictureInPictureShowProgress == true) {
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
        }
        // If the texture is not yet available, the surface is applied later from
        // onSurfaceTextureAvailable.
        whenSurfaceReady {
            videoPlayerContext.videoPlayer?.videoPlayerService?.bindSurface(it)
        }
        videoPlayerContext.videoPlayer?.addFrameCallback(progressListener)
    }

    fun close() {
        pipContext?.let {
            // A page in the background is destroyed outright; otherwise playback is paused and
            // marked as auto-paused.
            if (it.pageInfo?.isInBackground() == true) {
                it.host.getPageManager()?.destroyPage(it.pageInfo?.page)
            } else {
                it.videoPlayer?.videoPlayerService?.run {
                    handleIfPlayingState()
                    setAutoPaused(true)
                }
            }
            // `it` was captured before detach clears pipContext, so the manager calls below still
            // receive this context.
            detach()
            internalCloseCallback?.invoke()
            PlayerWindowManager.videoNotifyEnterOrLeave(it.host, it, false)
            PlayerWindowManager.setVideoPlayerInPipMode(null)
        }
    }

    /**
     * Surface 已可用时立即回调，否则待其可用时再回调
     */
    private fun whenSurfaceReady(callback: (Surface) -> Unit) {
        surface?.let { callback(it) } ?: run { this.surfaceCallback = callback }
    }

    companion object
}
