/*
 * Writes a bitmap to a file in a given format and quality.
 */
package com.syvonix.lib.applet.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapFileUtils {
    private BitmapFileUtils() {
    }

    public static void saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        }
    }
}
