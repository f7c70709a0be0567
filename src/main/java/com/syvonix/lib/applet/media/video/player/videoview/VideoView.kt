/*
 * Hosts a TextureView that feeds its surface to the owning VideoPlayerView, and sizes that view
 * inside a black frame according to the player's object-fit mode. Surface callbacks, size changes,
 * layout passes and player events from dispatch all lead to applyFitMode. That method compares the
 * fit inputs with the ones it last used and recomputes only when they change or the call is
 * forced. Layout changes are posted, and renderSerial is bumped whenever inputs change or the view
 * is rebuilt, so a posted update drops itself if a newer pass or render session has started.
 * getCurrentFrame snapshots the picture and can fall back to PixelCopy from the player's surface.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.PixelCopy
import android.view.Surface
import android.view.TextureView
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.player.gesture.EventSink
import java.util.concurrent.CountDownLatch
import kotlin.math.max
import kotlin.math.min

class VideoView constructor(
    private val videoPlayer: VideoPlayerView,
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr),
    EventSink {

    private var textureView: TextureView? = null
    /**
     * Fit inputs from the last applied pass; applyFitMode skips its work while every one of them
     * matches the current values.
     */
    private var lastFitMode: String = ""
    private var lastVideoWidth: Int = 0
    private var lastVideoHeight: Int = 0
    private var lastWidth: Int = 0
    private var lastHeight: Int = 0
    private var lastRotation: Int = 0
    private var lastRenderSessionToken: Long? = null
    /**
     * Generation counter that posted layout updates capture; an update does nothing if the counter
     * has moved on by the time it runs.
     */
    private var renderSerial: Long = 0L

    init {
        setBackgroundColor(Color.BLACK)
        addRenderView()
    }

    private fun addRenderView() {
        FLog.d(TAG, "addRenderView")
        // Rebuilding drops any previous TextureView and resets the cached inputs, and the serial
        // bump invalidates layout updates queued for the old view.
        removeRenderView()

        lastFitMode = ""
        lastVideoWidth = 0
        lastVideoHeight = 0
        lastWidth = 0
        lastHeight = 0
        lastRotation = 0
        lastRenderSessionToken = null
        renderSerial += 1

        textureView = TextureView(context).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    FLog.d(TAG, "onSurfaceTextureAvailable")
                    // Hands the player a new Surface wrapping the texture, then fits the view to
                    // the current sizes.
                    videoPlayer.setSurface(Surface(surface))
                    applyFitMode()
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                    applyFitMode()
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    FLog.d(TAG, "onSurfaceTextureDestroyed")
                    videoPlayer.releaseSurface()
                    // Returning true lets the TextureView release the SurfaceTexture itself once
                    // the player has let go of its Surface.
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

                }
            }
        }

        addView(
                textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            // Starts full size and centred; applyFitMode later overwrites width and height in
            // these params.
            gravity = Gravity.CENTER
        })
    }

    private fun removeRenderView() {
        textureView?.let {
            removeView(it)
            textureView = null
        }
    }

    fun getCurrentFrame(): Bitmap? {
        // Tries the TextureView's own bitmap first; the fallback runs only when that is null and
        // the view has a handler, which it lacks while detached.
        var bitmap = textureView?.bitmap
        val viewHandler = handler
        if (bitmap == null && viewHandler != null) {
            val surface = videoPlayer.videoPlayerService?.getSurface()
            if (surface == null || !surface.isValid) {
                FLog.d(TAG, "getCurrentFrame surface isValid not")
                return null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // Sizes the target bitmap from the view, or from the video when the view is
                    // unmeasured; if neither size is positive, no copy is requested and null is
                    // returned.
                    var width = textureView?.width ?: 0
                    var height = textureView?.height ?: 0
                    if (width <= 0 || height <= 0) {
                        width = videoPlayer.getVideoWidth()
                        height = videoPlayer.getVideoHeight()
                    }
                    FLog.d(TAG, "capture $width, $height")
                    if (width > 0 && height > 0) {
                        val frame = Bitmap.createBitmap(
                            width,
                            height,
                            Bitmap.Config.RGB_565
                        )
                        bitmap = frame
                        // PixelCopy works asynchronously: the result code goes to PixelCopyListener
                        // on a thread of its own, and the frame is returned once the pixels have
                        // landed in bitmap; a failed copy returns none.
                        val copyThread = HandlerThread("PixelCopy").apply { start() }
                        val copied = CountDownLatch(1)
                        try {
                            PixelCopy.request(
                                surface,
                                frame,
                                { result ->
                                    PixelCopyListener.onPixelCopyFinished(result)
                                    if (result != PixelCopy.SUCCESS) bitmap = null
                                    copied.countDown()
                                },
                                Handler(copyThread.looper)
                            )
                            copied.await()
                        } finally {
                            copyThread.quitSafely()
                        }
                    }
                } catch (throwable: Exception) {
                    throwable.printStackTrace()
                    bitmap = null
                }
            }
        }
        FLog.d(TAG, "getCurrentFrame bitmap = $bitmap")
        return bitmap
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Defers the fit by 100 ms; applyFitMode reads the view size afresh when it runs.
        postDelayed({
            applyFitMode()
        }, 100)
    }

    fun hide() {
        textureView?.visibility = INVISIBLE
    }

    /** Rebuilds the render view, as event 10 does. */
    fun reset() = addRenderView()

    fun bumpRenderSerial() {
        // Invalidates any layout update applyFitMode has already posted, without touching the
        // cached inputs.
        renderSerial += 1L
    }

    fun show() {
        if (textureView == null) {
            // Recreates the TextureView if an event removed it, which also registers a new surface
            // listener.
            addRenderView()
        }
        textureView?.visibility = VISIBLE
    }

    fun fitWhenLaidOut(delayMs: Long = 300L) {
        // Whichever comes first, the next global layout or the delayMs timeout, runs one forced
        // fit; the handled flag turns the other into a no-op, and both paths unregister the
        // listener.
        var handled = false
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (handled) {
                    return
                }
                handled = true
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
                applyFitMode(force = true)
            }
        }
        viewTreeObserver.addOnGlobalLayoutListener(listener)
        postDelayed({
            if (handled) {
                return@postDelayed
            }
            handled = true
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
            applyFitMode(force = true)
        }, delayMs)
    }

    /**
     * The player's objectFit is the default mode; any value other than "fill" or "cover" fits the
     * picture inside the view and keeps its aspect ratio.
     */
    fun applyFitMode(fitMode: String = videoPlayer.playerOption.objectFit, force: Boolean = false) {
        videoPlayer.controlView.setObjectFitMode(fitMode)

        val videoWidth = videoPlayer.getVideoWidth()
        val videoHeight = videoPlayer.getVideoHeight()
        val viewWidth = width
        val viewHeight = height
        val rotation = videoPlayer.getCurrentRotation()
        val renderSessionToken = videoPlayer.renderSessionToken
        val sameState = lastFitMode == fitMode &&
            lastVideoWidth == videoWidth &&
            lastVideoHeight == videoHeight &&
            lastWidth == viewWidth &&
            lastHeight == viewHeight &&
            lastRotation == rotation &&
            lastRenderSessionToken == renderSessionToken
        // Any changed input bumps the serial; force only bypasses the early return, so an
        // identical forced pass keeps the serial and leaves a pending update valid.
        if (!sameState) {
            renderSerial += 1L
        }
        if (force || !sameState) {
            lastFitMode = fitMode
            lastVideoWidth = videoWidth
            lastVideoHeight = videoHeight
            lastWidth = viewWidth
            lastHeight = viewHeight
            lastRotation = rotation
            lastRenderSessionToken = renderSessionToken
        } else {
            return
        }

        // With an unknown video size or an unmeasured view, the new inputs are cached but nothing
        // is sized until a later call.
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return
        }

        // In mode 101, a view whose orientation disagrees with the rotation (rotated ±90 with a
        // portrait view, or 0 with a landscape view) also ends the pass after caching.
        if (videoPlayer.getCurrentMode() == 101 &&
            ((rotation == 90 || rotation == -90) && viewWidth < viewHeight ||
                    (rotation == 0 && viewHeight < viewWidth))) {
            return
        }

        Log.d(
                TAG, "handleFitMode force = $force, videoWidth = $videoWidth " +
                ", videoHeight = $videoHeight, width = $viewWidth, height = $viewHeight "
        )

        if (fitMode == "cover") {
            if (rotation == -1) {
                return
            }
            if ((videoWidth / videoHeight) < 1 && viewWidth / viewHeight > 1) {
                return
            }
            if ((videoHeight / videoWidth) < 1 && viewHeight / viewWidth > 1) {
                return
            }
        }

        val targetWidth: Int
        val targetHeight: Int
        when (fitMode) {
            "fill" -> {
                // Fill stretches the picture to the view on both axes, regardless of aspect ratio.
                targetWidth = viewWidth
                targetHeight = viewHeight
            }
            "cover" -> {
                val ratio = (videoHeight.toFloat() / videoWidth)
                // At ±90 rotation, a portrait video (ratio > 1) has its sides swapped before
                // scaling, and each result is capped at the view size.
                if (rotation == 90 || rotation == -90) {
                    val width = if (ratio > 1) {
                        videoHeight.toFloat()
                    } else {
                        videoWidth.toFloat()
                    }
                    val height = if (ratio > 1) {
                        videoWidth.toFloat()
                    } else {
                        videoHeight.toFloat()
                    }
                    val scale = max((viewWidth / width), (viewHeight / height))
                    targetWidth = min((scale * width).toInt(), viewWidth)
                    targetHeight = min((scale * height).toInt(), viewHeight)
                } else {
                    // Cover scales by the larger ratio so the view is filled and one side
                    // overflows; e.g. 1920x1080 video in a 1080x1920 view gives a scale of about
                    // 1.78 and roughly 3413x1920.
                    val scale = max((viewWidth / videoWidth.toFloat()), (viewHeight / videoHeight.toFloat()))
                    targetWidth = (scale * videoWidth).toInt()
                    targetHeight = (scale * videoHeight).toInt()
                }
            }
            else -> {
                // Contain scales by the smaller ratio; the same video in a 1080x1920 view gives
                // scale 0.5625 and 1080x607.
                val scale = min((viewWidth / videoWidth.toFloat()), (viewHeight / videoHeight.toFloat()))
                targetWidth = (scale * videoWidth).toInt()
                targetHeight = (scale * videoHeight).toInt()
            }
        }

        val view = textureView
        // Only a size change is posted, and the post runs after the current work, so the serial
        // and session are checked again inside it.
        if (view == null || view.width != targetWidth || view.height != targetHeight) {
            val currentSerial = renderSerial
            textureView?.post {
                // Skip stale layout updates from an older render pass or session
                if (currentSerial != renderSerial || renderSessionToken != videoPlayer.renderSessionToken) {
                    return@post
                }
                val params = (textureView?.layoutParams as LayoutParams).apply {
                    width = targetWidth
                    height = targetHeight
                }
                textureView?.layoutParams = params
            }
        }

        // The player is told the target size on every pass that gets this far, even when the view
        // already has that size.
        videoPlayer.dispatchObjectFit(targetWidth, targetHeight)

        if (videoPlayer.isSameLayer() && (videoPlayer.getCurrentStatus() == 2 ||
                videoPlayer.getCurrentStatus() == 4)) {
            videoPlayer.seekTo(videoPlayer.getPosition(), false)
        }
    }

    override fun dispatch(event: Int, vararg args: Int?) {
        // Maps event codes to the render view: 10 rebuilds it, 88 removes it, 25 shows it
        // (recreating it if needed) and 24 hides it.
        when (event) {
            10 -> {
                addRenderView()
            }
            88 -> {
                removeRenderView()
            }
            25 -> {
                show()
            }
            24 -> {
                hide()
            }
            18 -> {
                // Event 18 needs at least two args; the sizes are only logged, because
                // applyFitMode reads the video size from the player itself.
                val videoWidth = args[0] ?: 0
                val videoHeight = args[1] ?: 0
                FLog.d(TAG, "EVENT_VIDEOSIZECHANGE width = $videoWidth, height = $videoHeight")
                applyFitMode()
            }
        }
    }

    override fun dispatch(event: Int) {
    }

    internal companion object {
        const val TAG = "MediaVideoView"
    }
}
