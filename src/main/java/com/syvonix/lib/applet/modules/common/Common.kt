// Common top-level helpers of the applet SDK.
package com.syvonix.lib.applet.modules.common

import android.os.Build

/** The system name and release reported to applets, e.g. "Android 14". */
fun getAndroidSystemVersion(): String = "Android ${Build.VERSION.RELEASE}"
