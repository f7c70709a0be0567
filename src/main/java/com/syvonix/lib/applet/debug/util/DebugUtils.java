/*
 * Decides whether an applet runs with debugging enabled.
 */
package com.syvonix.lib.applet.debug.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;

public final class DebugUtils {
    private DebugUtils() {
    }

    /**
     * True when the host app is a debuggable build.
     */
    public static boolean isDebugEnabled(Context context, FinAppConfig config, FinAppInfo info) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
