/*
 * Unpacks one source file of a packed applet into its source directory. The packed source is the
 * asset applets/<appId>.zip.
 */
package com.syvonix.lib.applet.utils;

import android.app.Activity;

import com.syvonix.lib.applet.main.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class SourceFileUtils {
    private SourceFileUtils() {
    }

    /** Writes the entry at relativePath out of the applet's zip, unless the file is already there. */
    public static void prepareSourceFile(Host host, String relativePath) {
        Activity activity = host.getActivity();
        File target = new File(host.getAppConfig().getMiniAppSourcePath(activity), relativePath);
        if (target.exists()) {
            return;
        }
        try (InputStream in = activity.getAssets().open("applets/" + host.getAppId() + ".zip");
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals(relativePath)) {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = zip.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
