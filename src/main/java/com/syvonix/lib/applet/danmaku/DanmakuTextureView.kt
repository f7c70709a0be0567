/*
 * Transparent TextureView that draws danmaku text for a VideoPlayerView through a
 * DanmakuController. The controller is built from styled attributes read in init plus a surface,
 * either when the view's own SurfaceTexture becomes available or when setSurface supplies one from
 * outside. Player events arrive as integer codes through dispatch and pause, resume or clear the
 * emitter and controller. setPosition is fed the playback position and hands items between the old
 * and new positions to addDanmuView. refresh re-syncs enable state, list, play state and position
 * from the player, in that order.
 */
package com.syvonix.lib.applet.danmaku

import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.player.model.PlayerOptions
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.page.ViewLifecycle
import com.syvonix.lib.applet.player.gesture.EventSink
import com.syvonix.lib.applet.player.video.gesture.danmaku.controller.DanmakuController
import com.syvonix.lib.applet.player.video.gesture.danmaku.controller.SurfaceWrapper
import com.syvonix.lib.applet.player.video.gesture.danmaku.factory.DanmakuViewFactory
import java.util.LinkedList

class DanmakuTextureView(
    private val videoPlayer: VideoPlayerView, context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener, DanmakuView, EventSink, ViewLifecycle {

    /**
     * Null until a surface exists and again after releaseSurface; every use goes through a safe
     * call.
     */
    private var danmakuController: DanmakuController? = null

    override val controller: DanmakuController?
        get() = danmakuController

    val emitter: DanmakuList

    private var surface: Surface? = null
    private val controllerBuilder: DanmakuController.ControllerBuilder
    /**
     * When true, onSurfaceTextureDestroyed keeps the surface and controller, and
     * onSurfaceTextureAvailable does not start the controller.
     */
    private var sameLayer = false
    /**
     * Last playback position passed to setPosition; 0 means no range has been taken yet.
     */
    private var position = 0

    val pendingDanmuList = LinkedList<PlayerOptions.DanmakuItem>()

    init {
        emitter = DanmakuList()
        ViewLifecycle.bind(this)
        surfaceTextureListener = this

        // Non-opaque so content behind the texture shows through wherever no danmaku is drawn.
        isOpaque = false

        val array = context.obtainStyledAttributes(attrs, R.styleable.DMTextureView, defStyleAttr, 0)
        // Defaults when an attribute is unset: right-to-left direction, 2 dp span, 10 dp spacing
        // each way, and zero sleep and span time.
        val direction = DanmakuDirection.from(
            array.getInt(R.styleable.DMTextureView_dm_direction, DanmakuDirection.RIGHT_LEFT.value)
        )
        val span = array.getDimensionPixelOffset(R.styleable.DMTextureView_dm_span, DimensionUtils.dpToPx(this, 2))
        val sleep = array.getInt(R.styleable.DMTextureView_dm_sleep, 0)
        val spanTime = array.getInt(R.styleable.DMTextureView_dm_span_time, 0)
        val vSpace = array.getDimensionPixelOffset(R.styleable.DMTextureView_dm_v_space, DimensionUtils.dpToPx(this, 10))
        val hSpace = array.getDimensionPixelOffset(R.styleable.DMTextureView_dm_h_space, DimensionUtils.dpToPx(this, 10))
        controllerBuilder = DanmakuController.ControllerBuilder().direction(direction).span(span).sleep(sleep)
            .spanTime(spanTime).hSpace(hSpace).vSpace(vSpace)
        array.recycle()
    }

    override fun onAttachedToWindowByFirstAdd() {
        super.onAttachedToWindowByFirstAdd()
    }

    override fun onDetachedFromWindowByDestroy() {
        releaseSurface()
    }

    private fun releaseSurface() {
        surface?.release()
        surface = null
        danmakuController?.release()
        danmakuController = null
    }

    fun loadDanmuList() {
        emitter.replaceItems(videoPlayer.playerOption.danmuList)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        danmakuController?.resize(width, height)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    /**
     * Returning true lets TextureView release the SurfaceTexture after this call.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        if (!sameLayer) releaseSurface()
        return true
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val s = Surface(surface)
        this.surface = s
        danmakuController = controllerBuilder.surface(SurfaceWrapper(s)).width(width).height(height).build()
        // Starts at once only for the view's own surface, and only when the emitter reports
        // enabled.
        if (!sameLayer && emitter.isEnabled) danmakuController?.start()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
    }

    fun setDanmuEnable(enable: Boolean) {
        FLog.d("DMTextureView", "setDanmuEnable enable = $enable ")
        val option = videoPlayer.playerOption
        // Reads same-layer mode from the player options, not from the sameLayer field.
        val sameLayer = option.isSameLayer
        emitter.isEnabled = enable
        controller?.clear()
        // Enabled same-layer mode keeps the view in layout but hides it; disabled removes it from
        // layout.
        visibility = if (enable) {
            if (sameLayer) View.INVISIBLE else View.VISIBLE
        } else {
            View.GONE
        }
        if (enable && !sameLayer) controller?.start()
    }

    override fun shouldKeepAlive(pageCore: PageCore): Boolean {
        return super.shouldKeepAlive(pageCore)
    }

    public fun setIsSameLayer(sameLayer: Boolean) {
        this.sameLayer = sameLayer
    }

    fun setSurface(surface: Surface) {
        if (this.surface != surface) {
            danmakuController?.release()
            // Uses the view's current width and height, which are 0 before the first layout.
            danmakuController = controllerBuilder.surface(SurfaceWrapper(surface)).width(width).height(height).build()
            this.surface = surface
        }
    }

    fun setPosition(newPosition: Int) {
        val oldPosition = position
        // The first call only records a starting point, so no items are taken for the span from 0.
        if (oldPosition == 0) {
            position = newPosition
            return
        }
        emitter.collectInRange(oldPosition, newPosition) {
            it.forEach { item ->
                addDanmuView(item.text, item.colorValue)
            }
            if (!pendingDanmuList.isEmpty()) {
                // Queued items are drained in order, each passed to addDanmuView and to
                // emitter.insertSorted.
                while (!pendingDanmuList.isEmpty()) {
                    val danmu = pendingDanmuList.removeAt(0)
                    addDanmuView(danmu.text, danmu.colorValue)
                    emitter.insertSorted(danmu)
                }
            }
        }
        position = newPosition
    }

    override fun dispatch(type: Int) {
    }

    override fun dispatch(type: Int, vararg extra: Int?) {
        // Codes are grouped: 10 reloads the list only when it is non-empty, 11 enables danmaku if
        // the options ask for it, 12 resumes and 13 or 14 pause both emitter and controller, 15
        // and 19 pause only the controller, and 17 and 88 clear it.
        when (type) {
            10 -> {
                // 弹幕列表加载拉取
                val option = videoPlayer.playerOption
                if (option.danmuList.isEmpty()) return
                emitter.replaceItems(option.danmuList)
            }
            11 -> {
                // 初始化与开关开启弹幕
                val option = videoPlayer.playerOption
                if (option.enableDanmu) {
                    setDanmuEnable(true)
                }
            }
            12 -> {
                emitter.resume()
                danmakuController?.resume()
            }
            13, 14 -> {
                // 暂停播放
                emitter.pause()
                danmakuController?.pause()
            }
            15 -> {
                danmakuController?.pause()
            }
            17 -> {
                danmakuController?.clear()
            }
            19 -> {
                danmakuController?.pause()
            }
            88 -> {
                danmakuController?.clear()
            }
        }
    }

    fun refresh() {
        val option = videoPlayer.playerOption
        setDanmuEnable(option.enableDanmu)
        loadDanmuList()

        if (!videoPlayer.isPlaying()) {
            emitter.pause()
            danmakuController?.pause()
        } else {
            emitter.resume()
            danmakuController?.resume()
        }
        // If position is still 0 this only records the player position; otherwise items from the
        // last position up to it go to addDanmuView.
        setPosition(videoPlayer.getPosition())
    }

    /**
     * Returns null with no controller; otherwise sets right-to-left direction and a factory whose
     * views are bold 20 sp TextViews with the given text and colour.
     */
    private fun addDanmuView(text: String, color: Int) = controller?.let { controller ->
        controller.setDirection(DanmakuDirection.RIGHT_LEFT)
        controller.setViewFactory(object : DanmakuViewFactory {
            override fun createView() = TextView(context).apply {
                setTextColor(color)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                typeface = Typeface.DEFAULT_BOLD
                this.text = text
            }
        })
    }
}
