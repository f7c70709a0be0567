/*
 * System facts about the host app and process: app version, memory and running ABI.
 */
package com.syvonix.lib.applet.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public final class SystemUtils {
    private SystemUtils() {
    }

    /**
     * The host app's versionName, or "" when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * The ABI this process runs with: the device's preferred 64-bit ABI in a 64-bit process,
     * otherwise its preferred 32-bit ABI.
     */
    public static String getAbi() {
        String[] abis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Process.is64Bit()
                ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        return abis.length > 0 ? abis[0] : CpuUtils.getDeviceAbi();
    }
}
