/*
 * Draws danmaku on a surface from a thread of its own. Each setViewFactory call makes one view,
 * renders it to a bitmap on the caller's thread and queues it. Every frame the thread moves the
 * shown items span pixels in their direction, drops those that have left the surface, launches
 * queued items into the first row whose last item has moved hSpace clear of the entry edge (rows
 * are the tallest item plus vSpace high, at most one launch per spanTime ms when spanTime > 0),
 * and redraws the surface. A frame is drawn every sleep ms (16 ms when sleep is 0). While paused
 * nothing moves and nothing launches. draw paints the same items over a canvas from outside.
 */
package com.syvonix.lib.applet.player.video.gesture.danmaku.controller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.SystemClock
import android.view.View
import com.syvonix.lib.applet.danmaku.DanmakuDirection
import com.syvonix.lib.applet.player.video.gesture.danmaku.factory.DanmakuViewFactory

class DanmakuController private constructor(
    private val surface: SurfaceWrapper,
    @Volatile private var width: Int,
    @Volatile private var height: Int,
    @Volatile private var direction: DanmakuDirection,
    private val span: Int,
    private val sleep: Int,
    private val spanTime: Int,
    private val hSpace: Int,
    private val vSpace: Int,
) {

    private class Item(val bitmap: Bitmap, val direction: DanmakuDirection, val row: Int, val top: Float, var x: Float)

    private val lock = Any()
    private val pending = ArrayDeque<Bitmap>()
    private val items = ArrayList<Item>()
    private var rowHeight = 0
    private var lastLaunch = 0L

    @Volatile private var running = false
    @Volatile private var paused = false
    /**
     * Asks the thread for one redraw even while paused, so a clear shows at once.
     */
    @Volatile private var dirty = false
    @Volatile private var thread: Thread? = null

    fun start() {
        paused = false
        if (thread != null) return
        running = true
        thread = Thread({
            val frameDelay = if (sleep > 0) sleep.toLong() else FRAME_MS
            while (running) {
                if (!paused || dirty) {
                    dirty = false
                    drawFrame(!paused)
                }
                try {
                    Thread.sleep(frameDelay)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }, "danmaku-draw").apply { start() }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun clear() {
        synchronized(lock) {
            pending.clear()
            items.clear()
        }
        dirty = true
    }

    fun release() {
        running = false
        thread?.interrupt()
        thread = null
        clear()
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun setDirection(direction: DanmakuDirection) {
        this.direction = direction
    }

    /**
     * Queues one danmaku made by the factory; a view that measures to zero size is dropped.
     */
    fun setViewFactory(factory: DanmakuViewFactory) {
        val view = factory.createView()
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        val w = view.measuredWidth
        val h = view.measuredHeight
        if (w <= 0 || h <= 0) return
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        synchronized(lock) {
            pending.addLast(bitmap)
        }
    }

    /**
     * Draws the shown items over a canvas the caller supplies (same-layer rendering). When the
     * controller's own thread is not running, each call is also one frame step unless paused.
     */
    fun draw(canvas: Canvas) {
        synchronized(lock) {
            if (thread == null && !paused) step()
            items.forEach { canvas.drawBitmap(it.bitmap, it.x, it.top, null) }
        }
    }

    private fun drawFrame(advance: Boolean) {
        synchronized(lock) {
            if (advance) step()
            val canvas = surface.lockCanvas() ?: return
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            items.forEach { canvas.drawBitmap(it.bitmap, it.x, it.top, null) }
            surface.unlockCanvasAndPost(canvas)
        }
    }

    private fun step() {
        val w = width
        items.forEach {
            it.x += if (it.direction == DanmakuDirection.RIGHT_LEFT) -span else span
        }
        items.removeAll {
            if (it.direction == DanmakuDirection.RIGHT_LEFT) it.x + it.bitmap.width < 0 else it.x > w
        }
        launchPending()
    }

    private fun launchPending() {
        while (pending.isNotEmpty()) {
            val now = SystemClock.uptimeMillis()
            if (spanTime > 0 && lastLaunch != 0L && now - lastLaunch < spanTime) return
            val bitmap = pending.first()
            rowHeight = maxOf(rowHeight, bitmap.height + vSpace)
            val rows = maxOf(1, height / rowHeight)
            val row = (0 until rows).firstOrNull { isRowFree(it) } ?: return
            pending.removeFirst()
            val x = if (direction == DanmakuDirection.RIGHT_LEFT) width.toFloat() else -bitmap.width.toFloat()
            items.add(Item(bitmap, direction, row, (row * rowHeight).toFloat(), x))
            lastLaunch = now
        }
    }

    /**
     * A row is free when every item in it has moved hSpace clear of the edge it entered from.
     */
    private fun isRowFree(row: Int): Boolean = items.none {
        it.row == row && if (it.direction == DanmakuDirection.RIGHT_LEFT) {
            it.x + it.bitmap.width + hSpace > width
        } else {
            it.x - hSpace < 0
        }
    }

    class ControllerBuilder {
        private var surface: SurfaceWrapper? = null
        private var width = 0
        private var height = 0
        private var direction = DanmakuDirection.RIGHT_LEFT
        private var span = 0
        private var sleep = 0
        private var spanTime = 0
        private var hSpace = 0
        private var vSpace = 0

        fun surface(surface: SurfaceWrapper) = apply { this.surface = surface }
        fun width(width: Int) = apply { this.width = width }
        fun height(height: Int) = apply { this.height = height }
        fun direction(direction: DanmakuDirection) = apply { this.direction = direction }
        fun span(span: Int) = apply { this.span = span }
        fun sleep(sleep: Int) = apply { this.sleep = sleep }
        fun spanTime(spanTime: Int) = apply { this.spanTime = spanTime }
        fun hSpace(hSpace: Int) = apply { this.hSpace = hSpace }
        fun vSpace(vSpace: Int) = apply { this.vSpace = vSpace }

        fun build() = DanmakuController(
            requireNotNull(surface) { "surface not set" }, width, height, direction, span, sleep, spanTime, hSpace, vSpace
        )
    }

    companion object {
        private const val FRAME_MS = 16L
    }
}
