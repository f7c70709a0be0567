/*
 * View and display helpers: dp to px conversion, screen size, activity lookup and rounded
 * corners.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Outline
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager

/** Display density scale factor of this context. */
val Context.density: Float get() = resources.displayMetrics.density

/** dp to whole pixels, rounded to the nearest pixel. */
fun Number.dpToPx(context: Context): Int = (toFloat() * context.density + 0.5f).toInt()

fun Number.dpToPxFloat(context: Context): Float = toFloat() * context.density

fun dp2px(dp: Number, context: Context): Int = dp.dpToPx(context)

/** Full screen width in pixels, including system bars. */
fun getScreenWidth(context: Context): Int = getScreenSize(context).x

/** Full screen height in pixels, including system bars. */
fun getScreenHeight(context: Context): Int = getScreenSize(context).y

private fun getScreenSize(context: Context): Point {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val bounds = wm.maximumWindowMetrics.bounds
        Point(bounds.width(), bounds.height())
    } else {
        Point().also {
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealSize(it)
        }
    }
}

/** Unwraps context wrappers until an activity is found; null when there is none. */
fun findActivity(context: Context?): Activity? {
    var c = context
    while (c != null) {
        if (c is Activity) return c
        c = (c as? ContextWrapper)?.baseContext
    }
    return null
}

/** Clips the view to a rounded rectangle of the given radius in pixels. */
fun View.applyCornerRadius(radius: Float) {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }
    clipToOutline = radius > 0
    invalidateOutline()
}
