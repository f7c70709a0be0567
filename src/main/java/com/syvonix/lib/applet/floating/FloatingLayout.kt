/*
 * Hosts three picture-in-picture views (video, live player and live pusher) and a full-screen
 * video player inside one transparent overlay. Showing a float first gives the view the size of
 * the source rectangle. After the next layout pass it animates the view from that rectangle to a
 * docked spot at the bottom-right corner. Floating back animates the view to the stored originRect
 * and hides it once the animation ends. All three floats share the single originRect field. After
 * a configuration change, the visible float is moved again after a delay, and autoRotateEnabled
 * blocks repeat moves until that delayed task runs.
 */
package com.syvonix.lib.applet.floating

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerService
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.pip.floating.live.view.LivePlayerContext
import com.syvonix.lib.applet.pip.floating.live.view.LivePlayerView
import com.syvonix.lib.applet.pip.floating.live.view.LivePusherContext
import com.syvonix.lib.applet.pip.floating.live.view.LivePusherView
import com.syvonix.lib.applet.pip.view.PipContext
import com.syvonix.lib.applet.pip.view.PipPlayerView

internal class FloatingLayout(private val host: Host) : FrameLayout(host.getActivity()) {

    private val pipPlayerView: PipPlayerView
    private val livePlayerView: LivePlayerView
    private val livePusherView: LivePusherView
    private var fullscreenPlayer: VideoPlayerView
    /**
     * Rectangle the current float started from. Each show call sets it, and each internal close
     * callback clears it. When it is null, animateToOriginRect moves the view to translation 0,0
     * and keeps its current size.
     */
    private var originRect: Rect? = null
    /**
     * Gap in pixels between a newly docked float and the right and bottom edges, converted from
     * DOCK_MARGIN dp.
     */
    private val dockMargin = dp2px(DOCK_MARGIN, context)
    /**
     * Float width for a landscape source (200dp), and portraitWidth for a portrait source (120dp).
     * At density 2 these are 400 and 240 pixels.
     */
    private val landscapeWidth = (200 * resources.displayMetrics.density).toInt()
    private val portraitWidth = (120 * resources.displayMetrics.density).toInt()

    /**
     * Bound to the main looper so the delayed repositioning in restoreFloatingView runs on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Cleared while a delayed reposition after a configuration change is pending
    private var autoRotateEnabled = true

    init {
        setBackgroundColor(Color.TRANSPARENT)

        pipPlayerView = PipPlayerView(host).apply {
            // The close callbacks hide only the child view. This overlay keeps its own visibility,
            // and the next show call sets it again.
            setOnInternalClose {
                originRect = null
                visibility = View.GONE
            }
        }
        livePlayerView = LivePlayerView(host).apply {
            setOnInternalClose {
                originRect = null
                visibility = View.GONE
            }
        }
        livePusherView = LivePusherView(host).apply {
            setOnInternalClose {
                originRect = null
                visibility = View.GONE
            }
        }
        // Added first, so the floats added afterwards draw above the full-screen player.
        fullscreenPlayer = VideoPlayerView(host).apply {
            visibility = View.GONE
            tag = "FullscreenPlayer"
        }
        addView(fullscreenPlayer, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        // Floats start GONE because every isXxxVisible check, and so isFloating, reads child
        // visibility.
        pipPlayerView.visibility = View.GONE
        addView(pipPlayerView)
        livePlayerView.visibility = View.GONE
        addView(livePlayerView)
        livePusherView.visibility = View.GONE
        addView(livePusherView)
    }

    fun releaseLivePlayer() {
        livePlayerView.release()
    }

    fun releaseLivePusher() {
        livePusherView.release()
    }

    fun releaseVideo() {
        pipPlayerView.close()
    }

    /**
     * detach runs right after the animation starts, not when it ends. The view only becomes GONE
     * in the animation's end listener.
     */
    fun floatLivePlayer() {
        animateToOriginRect(livePlayerView)
        livePlayerView.detach()
    }

    fun floatLivePusher() {
        animateToOriginRect(livePusherView)
        livePusherView.detach()
    }

    fun floatVideoPlayer() {
        animateToOriginRect(pipPlayerView)
        pipPlayerView.detach()
    }

    val isFullscreenVisible: Boolean
        get() = fullscreenPlayer.visibility == View.VISIBLE

    fun isFloating(): Boolean {
        return isVideoVisible || isLivePlayerVisible || isLivePusherVisible
    }

    val isLivePlayerVisible: Boolean
        get() = livePlayerView.visibility == View.VISIBLE

    val isLivePusherVisible: Boolean
        get() = livePusherView.visibility == View.VISIBLE

    val isVideoVisible: Boolean
        get() = pipPlayerView.visibility == View.VISIBLE

    fun showPusherFloat(livePusherContext: LivePusherContext, rectFrom: Rect) {
        // A float that is already visible makes this return at once. The new rectFrom is then
        // ignored, and the view is neither re-attached nor animated again.
        if (isLivePusherVisible) return
        // If the context has no view, nothing is shown and originRect keeps its old value.
        livePusherContext.getView()?.let {
            val width = it.width
            val height = it.height

            resizeWhenLaidOut(livePusherView, width, height, rectFrom)

            visibility = View.VISIBLE
            livePusherView.visibility = View.VISIBLE
            livePusherView.attach(livePusherContext)

            originRect = rectFrom
        }
    }

    fun showPlayerFloat(livePlayerContext: LivePlayerContext, rectFrom: Rect) {
        if (isLivePlayerVisible) return
        livePlayerContext.getView()?.let {
            val width = it.width
            val height = it.height

            // For horizontal orientation, width and height are swapped before sizing. A 300x600
            // view is sized as 600x300, so it gets the landscape float width.
            if (livePlayerContext.params?.orientation == "horizontal") {
                resizeWhenLaidOut(livePlayerView, height, width, rectFrom)
            } else {
                resizeWhenLaidOut(livePlayerView, width, height, rectFrom)
            }

            visibility = View.VISIBLE
            livePlayerView.visibility = View.VISIBLE
            livePlayerView.attach(livePlayerContext)

            originRect = rectFrom
        }
    }

    fun showVideoFloat(videoPlayerContext: PipContext, rectFrom: Rect) {
        if (isVideoVisible) return
        val videoWidth = videoPlayerContext.videoPlayer?.getVideoWidth() ?: 0
        val videoHeight = videoPlayerContext.videoPlayer?.getVideoHeight() ?: 0
        resizeWhenLaidOut(pipPlayerView, videoWidth, videoHeight, rectFrom)
        visibility = View.VISIBLE
        pipPlayerView.visibility = View.VISIBLE
        pipPlayerView.attach(videoPlayerContext)
        originRect = rectFrom
    }

    fun playInFullscreen(
        videoPlayerService: VideoPlayerService,
        position: Long
    ): VideoPlayerView {
        fullscreenPlayer.visibility = View.VISIBLE
        // Paired with the setOrientation(100) call in detachFullscreenPlayer.
        videoPlayerService.setOrientation(101)
        fullscreenPlayer.attachServiceAndSeek(videoPlayerService, position)
        return fullscreenPlayer
    }

    /**
     * Makes the existing full-screen player visible without attaching a service or seeking.
     */
    fun showFullscreenPlayer(): VideoPlayerView {
        fullscreenPlayer.visibility = View.VISIBLE
        return fullscreenPlayer
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // The flag stays false until the delayed task in restoreFloatingView runs. Further
        // configuration changes during that delay therefore queue no extra repositioning.
        if (isFloating() && autoRotateEnabled) {
            autoRotateEnabled = false
            restoreFloatingView()
        }
    }

    fun detachFullscreenPlayer(): VideoPlayerService? {
        // The service is read before detachService so the caller still gets it back. Its
        // orientation is then set to 100.
        val service = fullscreenPlayer.videoPlayerService
        fullscreenPlayer.visibility = View.GONE
        fullscreenPlayer.detachService()
        service?.setOrientation(100)
        return service
    }

    /**
     * Only the first visible float is moved, checked in the order video, live player, live pusher.
     * The pusher is paused during its longer 800 ms delay and resumed after it has moved. If no
     * float is visible, nothing is posted, and autoRotateEnabled keeps its value.
     */
    fun restoreFloatingView() {
        if (isVideoVisible) {
            handler.postDelayed({
                positionDockedView(pipPlayerView)
                autoRotateEnabled = true
            }, 500)
        } else if (isLivePlayerVisible) {
            handler.postDelayed({
                positionDockedView(livePlayerView)
                autoRotateEnabled = true
            }, 500)
        } else if (isLivePusherVisible) {
            livePusherView.pipLivePusherContext?.pause()
            handler.postDelayed({
                positionDockedView(livePusherView)
                livePusherView.pipLivePusherContext?.resume()
                autoRotateEnabled = true
            }, 800)
        }
    }

    /**
     * Picks a fixed width from the aspect ratio and derives the height to keep that ratio. For
     * 1920x1080 at density 2, the width is 400 and the height is 400*1080/1920 = 225. For
     * 720x1280, the width is 240 and the height is 240*1280/720 = 426.67, truncated to 426.
     */
    private fun computeScaledSize(videoWidth: Int, videoHeight: Int): Pair<Int, Int> {
        val width: Int
        val height: Int
        if (videoWidth >= videoHeight) {
            // Landscape video
            width = landscapeWidth
        } else {
            // Portrait video
            width = portraitWidth
        }
        height = (width.toFloat() * videoHeight / videoWidth).toInt()
        return width to height
    }

    /**
     * The view's layout params are set to the size of rectFrom, and a layout is requested. A
     * listener on this layout's tree then waits until the view has a non-zero size, so its real
     * size is known before it moves. At that point the listener removes itself and places the view
     * at the corner of rectFrom, then expands it toward the dock.
     */
    private fun resizeWhenLaidOut(
        view: View, videoWidth: Int,
        videoHeight: Int, rectFrom: Rect
    ) {
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (view.width == 0 || view.height == 0) return
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                view.pivotX = 0f
                view.pivotY = 0f
                // Without a known size the float keeps the ratio of rectFrom, its laid-out size.
                val (width, height) = if (videoWidth > 0 && videoHeight > 0) computeScaledSize(videoWidth, videoHeight)
                    else computeScaledSize(view.width, view.height)
                // Dock target for the bottom-right corner. With a 1080x2000 layout, a 400x225
                // float and a 32px margin, x = 648 and y = 1743.
                val x = (this@FloatingLayout.width - width - dockMargin).toFloat()
                val y = (this@FloatingLayout.height - height - dockMargin).toFloat()
                // rectFrom's left and top are used directly as translations, so the rectangle must
                // be in this layout's coordinates.
                view.translationX = rectFrom.left.toFloat()
                view.translationY = rectFrom.top.toFloat()
                expandView(x, y, view, width, height)
            }
        }
        viewTreeObserver.addOnGlobalLayoutListener(listener)
        view.layoutParams.also {
            it.width = rectFrom.width()
            it.height = rectFrom.height()
            view.requestLayout()
        }
    }

    /**
     * Moves the view at its current size and uses the view's own dockEdge as the margin. In
     * landscape it sits at the right edge, at the host layout's top offset (0 when the host is not
     * an AppHost). In portrait it sits at the bottom-right.
     */
    private fun positionDockedView(view: DockableView) {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.translationX = (width - view.width - view.dockEdge).toFloat()
            view.translationY =
                (host as? AppHost)?.getHostLayoutInfo()?.topOffset?.toFloat() ?: 0f
        } else {
            view.translationX = (width - view.width - view.dockEdge).toFloat()
            view.translationY = (height - view.height - view.dockEdge).toFloat()
        }
    }

    /**
     * Animates translation and size together over the system short animation time. Each size frame
     * writes into the same LayoutParams object and assigns it back, which makes the view lay out
     * again.
     */
    private fun expandView(
        x: Float, y: Float, view: View, width: Int,
        height: Int
    ) {
        val set = AnimatorSet()
        val layoutParams = view.layoutParams
        val animatorX = ObjectAnimator.ofFloat(view, "translationX", view.translationX, x)
        val animatorY = ObjectAnimator.ofFloat(view, "translationY", view.translationY, y)

        // ofInt with no target only produces values. The update listener below applies them to the
        // layout params.
        val widthAnimator = ObjectAnimator.ofInt(layoutParams.width, width)
        widthAnimator.addUpdateListener { animation ->
            layoutParams.width = animation.animatedValue as Int
            view.layoutParams = layoutParams
        }
        // The update listeners are removed on cancel or end so they stop touching the layout
        // params afterwards.
        widthAnimator.addListener(object : SimpleAnimatorListener() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                widthAnimator.removeAllUpdateListeners()
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                widthAnimator.removeAllUpdateListeners()
            }
        })

        val heightAnimator = ObjectAnimator.ofInt(layoutParams.height, height)
        heightAnimator.addUpdateListener { animation ->
            layoutParams.height = animation.animatedValue as Int
            view.layoutParams = layoutParams
        }
        heightAnimator.addListener(object : SimpleAnimatorListener() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                heightAnimator.removeAllUpdateListeners()
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                heightAnimator.removeAllUpdateListeners()
            }
        })

        set.playTogether(animatorX, animatorY, widthAnimator, heightAnimator)
        set.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        set.start()
    }

    /**
     * Mirrors expandView, taking the view back to originRect's position and size. The view is set
     * GONE when the whole set ends.
     */
    private fun animateToOriginRect(view: View) {
        val set = AnimatorSet()
        val layoutParams = view.layoutParams
        val animatorX = ObjectAnimator.ofFloat(
            view, "translationX", view.translationX,
            originRect?.left?.toFloat() ?: 0f
        )
        val animatorY = ObjectAnimator.ofFloat(
            view, "translationY", view.translationY,
            originRect?.top?.toFloat() ?: 0f
        )

        val width = layoutParams.width
        val widthAnimator =
            ObjectAnimator.ofInt(width, originRect?.width() ?: width)
        widthAnimator.addUpdateListener { animation ->
            layoutParams.width = animation.animatedValue as Int
            view.layoutParams = layoutParams
        }
        widthAnimator.addListener(object : SimpleAnimatorListener() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                widthAnimator.removeAllUpdateListeners()
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                widthAnimator.removeAllUpdateListeners()
            }
        })

        val height = layoutParams.height
        val heightAnimator =
            ObjectAnimator.ofInt(height, originRect?.height() ?: height)
        heightAnimator.addUpdateListener { animation ->
            layoutParams.height = animation.animatedValue as Int
            view.layoutParams = layoutParams
        }
        heightAnimator.addListener(object : SimpleAnimatorListener() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                heightAnimator.removeAllUpdateListeners()
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                heightAnimator.removeAllUpdateListeners()
            }
        })

        set.playTogether(animatorX, animatorY, widthAnimator, heightAnimator)
        set.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        set.addListener(object : SimpleAnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                view.visibility = View.GONE
            }
        })
        set.start()
    }

    companion object {
        /**
         * Given in dp and converted to pixels in dockMargin.
         */
        private const val DOCK_MARGIN = 16
    }
}
