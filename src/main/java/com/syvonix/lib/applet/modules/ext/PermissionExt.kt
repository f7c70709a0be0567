/*
 * Permission helpers: manifest declaration check and the storage write permission request used
 * before saving to the album.
 */
package com.syvonix.lib.applet.modules.ext

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.syvonix.lib.applet.modules.permission.askForPermissions

/** True when the app's manifest requests the permission. */
fun Context.isPermissionDeclared(permission: String): Boolean {
    val info = try {
        packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    }
    return info.requestedPermissions?.contains(permission) == true
}

/**
 * Asks for the external storage write permission. From Android 10 the album is written through
 * MediaStore without it, so onGranted runs at once. A denial calls onDenied with the denied
 * permissions, unless the user chose not to be asked again, which calls onDisallowed.
 */
fun requestWritePermission(
    activity: Activity,
    onGranted: () -> Unit,
    onDenied: (Array<String>) -> Unit,
    onDisallowed: () -> Unit
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        onGranted()
        return
    }
    askForPermissions(activity, null, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .onGranted { onGranted() }
        .onDenied { denied ->
            val askAgain = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                denied.any { activity.shouldShowRequestPermissionRationale(it) }
            if (askAgain) onDenied(denied) else onDisallowed()
        }
        .go()
}
