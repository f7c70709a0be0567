/*
 * Runtime permission request: askForPermissions builds a request whose go() shows the system
 * dialog through a headless fragment added to the activity and reports the result to the
 * onGranted or onDenied callback.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Build

/**
 * requestCode identifies the request in the fragment's result; null uses the default code.
 */
fun askForPermissions(
    activity: Activity,
    requestCode: Int?,
    vararg permissions: String
): PermissionRequest = PermissionRequest(activity, requestCode ?: DEFAULT_REQUEST_CODE, arrayOf(*permissions))

private const val DEFAULT_REQUEST_CODE = 0x5e7

class PermissionRequest internal constructor(
    private val activity: Activity,
    private val requestCode: Int,
    private val permissions: Array<String>
) {
    private var granted: (() -> Unit)? = null
    private var denied: ((Array<String>) -> Unit)? = null

    fun onGranted(callback: () -> Unit): PermissionRequest = apply { granted = callback }

    fun onDenied(callback: (Array<String>) -> Unit): PermissionRequest = apply { denied = callback }

    /** Already granted permissions report at once; otherwise the missing ones are requested. */
    fun go() {
        val missing = permissions.filter {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (missing.isEmpty()) granted?.invoke() else denied?.invoke(missing.toTypedArray())
            return
        }
        val fragment = PermissionFragment()
        fragment.request = this
        @Suppress("DEPRECATION")
        activity.fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss()
        @Suppress("DEPRECATION")
        activity.fragmentManager.executePendingTransactions()
        @Suppress("DEPRECATION")
        fragment.requestPermissions(missing.toTypedArray(), requestCode)
    }

    internal fun onResult(code: Int, requested: Array<out String>, results: IntArray) {
        if (code != requestCode) return
        val deniedList = requested.filterIndexed { i, _ ->
            results.getOrNull(i) != PackageManager.PERMISSION_GRANTED
        }
        if (deniedList.isEmpty()) granted?.invoke() else denied?.invoke(deniedList.toTypedArray())
    }

    private companion object {
        const val FRAGMENT_TAG = "applet_permission_request"
    }
}

/** Headless fragment that receives the permission result and removes itself. */
@Suppress("DEPRECATION")
class PermissionFragment : Fragment() {

    internal var request: PermissionRequest? = null

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val r = request
        request = null
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        r?.onResult(requestCode, permissions, grantResults)
    }
}
