/*
 * Locks an activity's screen orientation: one it already requests is kept, an unspecified one is
 * pinned to the current one, and unlock gives back the unspecified one. One manager per activity,
 * from controllerFor.
 */
package com.syvonix.lib.applet.orientation

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import java.util.WeakHashMap

class OrientationManager private constructor(private val activity: Activity) {

    /**
     * Requested orientation saved by lock when it had to pin one; null while unlocked.
     */
    private var savedOrientation: Int? = null

    /**
     * Keeps an orientation the activity already requests (for example the one fullscreen asked
     * for); only an unspecified one is pinned to the current configuration.
     */
    fun lock() {
        if (savedOrientation != null) return
        val requested = activity.requestedOrientation
        if (requested != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) return
        savedOrientation = requested
        activity.requestedOrientation =
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
    }

    fun unlock() {
        val saved = savedOrientation ?: return
        savedOrientation = null
        activity.requestedOrientation = saved
    }

    companion object {
        private val managers = WeakHashMap<Activity, OrientationManager>()

        @JvmStatic
        fun controllerFor(activity: Activity): OrientationManager =
            managers.getOrPut(activity) { OrientationManager(activity) }
    }
}
