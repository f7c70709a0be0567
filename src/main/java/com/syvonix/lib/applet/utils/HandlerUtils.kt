/*
 * Shared handler of the main thread.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

object HandlerUtils {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun getMainHandler(): Handler = mainHandler
}
