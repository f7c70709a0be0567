/*
 * Reads the device's CPU description and primary ABI.
 */
package com.syvonix.lib.applet.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class CpuUtils {
    private CpuUtils() {
    }

    /**
     * The device's most preferred ABI, e.g. "arm64-v8a".
     */
    public static String getDeviceAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }

    /**
     * The "Hardware" value of /proc/cpuinfo, else its "model name"; empty when neither is readable.
     */
    public static String getCpuType() {
        String modelName = "";
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equals("Hardware")) {
                    return value;
                }
                if (key.equals("model name") && modelName.isEmpty()) {
                    modelName = value;
                }
            }
        } catch (IOException e) {
            return modelName;
        }
        return modelName;
    }
}
