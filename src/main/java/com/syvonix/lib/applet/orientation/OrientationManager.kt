/*
 * Locks an activity's screen orientation to the current one and unlocks it back to the requested
 * orientation it had before. One manager per activity, from controllerFor.
 */
package com.syvonix.lib.applet.orientation

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import java.util.WeakHashMap

class OrientationManager private constructor(private val activity: Activity) {

    /**
     * Requested orientation saved by lock; null while unlocked.
     */
    private var savedOrientation: Int? = null

    fun lock() {
        if (savedOrientation == null) savedOrientation = activity.requestedOrientation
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
