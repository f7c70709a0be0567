/*
 * Result of loading one image.
 */
package com.syvonix.lib.applet.modules.imageloader;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onLoadSuccess(Bitmap bitmap);

    void onLoadFailure();
}
