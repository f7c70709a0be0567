// Context extensions: status bar, orientation and landscape status bar rule.
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.content.res.Configuration
import com.syvonix.lib.applet.client.FinAppConfig

/** The configuration orientation, e.g. Configuration.ORIENTATION_LANDSCAPE. */
fun Context.screenOrientation(): Int = resources.configuration.orientation

/** The system status bar height in pixels, 0 when the system declares none. */
fun Context.getStatusBarHeightInPixel(): Int {
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

/** True when the device is in landscape and the UI config hides the status bar there. */
fun Context.isHideLandscapeStatusBar(uiConfig: FinAppConfig.UIConfig?): Boolean =
    screenOrientation() == Configuration.ORIENTATION_LANDSCAPE &&
        uiConfig?.isHideStatusBarWhenLandscape == true
