/*
 * A floating window that the user can drag; when let go it docks to the nearer side edge of its
 * parent, dockEdge pixels in, and stays inside the parent vertically. Taps that are not drags go
 * to the children and click listeners as usual.
 */
package com.syvonix.lib.applet.floating

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import kotlin.math.hypot

open class DockableView(host: Host) : FrameLayout(host.getActivity()) {

    /**
     * Gap between a docked window and the parent's edges: 16 dp in pixels.
     */
    val dockEdge: Int = (16 * resources.displayMetrics.density).toInt()

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startTranslationX = 0f
    private var startTranslationY = 0f
    private var dragging = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
                startTranslationX = translationX
                startTranslationY = translationY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - downX
                val dy = ev.rawY - downY
                if (!dragging && hypot(dx, dy) > touchSlop) {
                    dragging = true
                    // Children and click handling stop tracking this gesture once it is a drag.
                    val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                    super.dispatchTouchEvent(cancel)
                    cancel.recycle()
                }
                if (dragging) {
                    translationX = startTranslationX + dx
                    translationY = startTranslationY + dy
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    dock()
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun dock() {
        val parentView = parent as? View ?: return
        val targetX = if (translationX + width / 2f < parentView.width / 2f) {
            dockEdge.toFloat()
        } else {
            (parentView.width - width - dockEdge).toFloat()
        }
        val maxY = maxOf(dockEdge, parentView.height - height - dockEdge).toFloat()
        val targetY = translationY.coerceIn(dockEdge.toFloat(), maxY)
        animate().translationX(targetX).translationY(targetY)
            .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
            .start()
    }
}
