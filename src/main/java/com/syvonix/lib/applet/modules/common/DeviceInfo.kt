/*
 * Identity of the device the applet runs on.
 */
package com.syvonix.lib.applet.modules.common

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

class DeviceInfo(private val context: Context) {
    /** The device's Android id, or "" when it has none. */
    @SuppressLint("HardwareIds")
    fun getDeviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
