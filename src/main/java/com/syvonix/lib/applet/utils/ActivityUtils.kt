/*
 * Activity and process state checks.
 */
package com.syvonix.lib.applet.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object ActivityUtils {

    /** True when this app's process is no longer in the foreground. */
    fun isAppInBackground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val info = am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() } ?: return false
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
