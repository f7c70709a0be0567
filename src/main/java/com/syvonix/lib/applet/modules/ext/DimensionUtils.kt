/*
 * Converts dp to whole pixels with the display density of a context or view.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.view.View

object DimensionUtils {

    fun dpToPx(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun dpToPx(view: View, dp: Int): Int = dpToPx(view.context, dp.toFloat())
}
