/*
 * Reports the current light or dark theme of the host.
 */
package com.syvonix.lib.applet.utils;

import android.content.Context;
import android.content.res.Configuration;

public final class ThemeModeUtil {
    private ThemeModeUtil() {
    }

    /**
     * "dark" when the configuration is in night mode, otherwise "light".
     */
    public static String getCurrentThemeMode(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
    }
}
