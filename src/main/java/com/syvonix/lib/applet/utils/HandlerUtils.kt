/*
 * Shared handler of the main thread.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

object HandlerUtils {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun getMainHandler(): Handler = handler
}
