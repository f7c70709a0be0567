/*
 * Turns raw touch events on a player view into one of three drag gestures and reports them through
 * TouchListener. ACTION_DOWN records the origin and the edge bands and checks for a double tap.
 * ACTION_MOVE picks a gesture once the drag passes the slop, then reports a progress clamped to
 * -1..1. ACTION_UP or CANCEL posts the settle callback. State lives in fields across calls, so
 * events for one view must arrive in down, move, up order, and the return value tells the caller
 * whether the gesture is being consumed.
 */
package com.syvonix.lib.applet.player.gesture

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.syvonix.lib.applet.modules.ext.MotionEventFormatter
import com.syvonix.lib.applet.modules.log.FLog
import kotlin.math.abs

/**
 * 根据播放的方向去给子view做不同的事
 * 手势识别器
 * @property touchListener TouchListener
 * @property downX Float
 * @property downY Float
 * @property viewWidth Int
 * @property viewHeight Int
 * @property leftEdge Int
 * @property rightEdge Int
 * @property progress Float
 * @property direction Int
 * @property touchSlop Int
 */
class TouchGestureHandler(private val touchListener: TouchListener) {

    companion object {
        /**
         * NONE is negative, so the move and return checks treat any positive value as an active
         * gesture.
         */
        private const val NONE = -1
        private const val PROGRESS = 1
        private const val BRIGHTNESS = 2
        private const val VOLUME = 3
        private const val DOUBLE_TAPPED = 4
        private const val ON_TOUCH_BEGIN = 5
    }

    interface TouchListener {
        /**
         * 拖动时的回调  某一方向progress:-1到1范围值
         * @param direction Int
         * @param progress Float
         */
        fun onProgress(direction: Int, progress: Float)

        /**
         * 检测到新的方向即将生效为direction
         * @param direction Int
         */
        fun onDirectionChange(direction: Int)

        /**
         * 确定新的方向为direction 停止检测方向
         * @param direction Int
         * @param progress Float
         */
        fun onDirectionSettle(direction: Int, progress: Float)
    }

    private var downX = 0f
    private var downY = 0f

    private var viewWidth = 0
    private var viewHeight = 0

    private var leftEdge = 0
    private var rightEdge = 0

    var progress = 0f
        private set
    /**
     * Divides the drag span, so a drag across 80% of the view reaches full progress.
     */
    private val damping = 0.80f//阻尼系数

    private var direction = NONE
    private var touchSlop = 0

    /**
     * Kept out of reset() so the interval can be measured between separate gestures.
     */
    private var lastTapTime = 0L

    private fun reset() {
        downY = 0f
        downX = 0f

        rightEdge = 0
        leftEdge = 0

        viewWidth = 0
        viewHeight = 0

        direction = NONE
        progress = 0f
    }

    fun handleEvent(view: View, event: MotionEvent): Boolean {
        FLog.i(
            "HandleTouchEvent",
            "handleEvent - event: ${MotionEventFormatter.format(event)} "
        )
        val x = event.x
        val y = event.y
        // Slop is computed once, lazily, padded by 30 pixels over the system value.
        if (touchSlop == 0) {
            touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop + 30
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {//down时首先至direction为NONE
                reset()
                downX = x
                downY = y

                viewWidth = view.width
                viewHeight = view.height

                // Example: width 1000 gives bands x ≤ 250 and x > 750 for vertical drags.
                leftEdge = (viewWidth * 0.25).toInt()
                rightEdge = (viewWidth * 0.75).toInt()
                direction = ON_TOUCH_BEGIN
                touchListener.onDirectionChange(direction)

                val currentDoubleTapTime = System.currentTimeMillis()
                val doubleTapInterval = currentDoubleTapTime - lastTapTime
                lastTapTime = currentDoubleTapTime
                // Two downs under 300 ms apart settle DOUBLE_TAPPED at once; direction then goes
                // back to NONE so the move logic starts fresh.
                if (doubleTapInterval < 300) {//判断是否双击
                    direction = DOUBLE_TAPPED
                    touchListener.onDirectionSettle(direction, 0f)
                }
                direction = NONE
            }
            MotionEvent.ACTION_MOVE -> {
                // Touches that began within the slop distance of the top edge are ignored.
                if (downY < touchSlop) {
                    return false
                }
                val dX = x - downX
                val dY = y - downY
                //根据拖动距离计算方向
                if (direction < 0) {
                    val absDX = abs(dX)
                    val absDY = abs(dY)
                    // Each axis test moves its origin to the current point, so later moves measure
                    // from where the gesture was recognised; if both axes pass in one event, the
                    // vertical choice wins.
                    if (absDX > touchSlop) {//横向滑动
                        direction = PROGRESS
                        downX = x
                        touchListener.onDirectionChange(PROGRESS)
                    }
                    if (absDY > touchSlop && downX <= leftEdge) {//左侧竖向滑动
                        direction = BRIGHTNESS
                        downY = y
                        touchListener.onDirectionChange(BRIGHTNESS)
                    }
                    if (absDY > touchSlop && downX > rightEdge) {//右侧竖向滑动
                        direction = VOLUME
                        downY = y
                        touchListener.onDirectionChange(VOLUME)
                    }
                }
                when (direction) {
                    PROGRESS -> {
                        // Example: dX 400 on a 1000-px view gives 400 / 800 = 0.5.
                        progress = dX / (viewWidth * damping)
                    }
                    BRIGHTNESS, VOLUME -> {
                        // Negated so an upward drag gives positive progress.
                        progress = -dY / (viewHeight * damping)
                    }
                }
                if (direction > 0) {
                    if (progress < -1) progress = -1f
                    if (progress > 1) progress = 1f
                    touchListener.onProgress(direction, progress)
                }
                return direction > 0 && direction != DOUBLE_TAPPED
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (downY < touchSlop) {
                    return false
                }
                if (direction > 0) {
                    // Posted, so direction and progress are read when the block runs rather than
                    // now.
                    view.post {
                        touchListener.onDirectionSettle(direction, progress)
                    }
                }
            }
        }
        return direction > 0 && direction != DOUBLE_TAPPED
    }
}
