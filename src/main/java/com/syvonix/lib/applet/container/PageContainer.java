/*
 * The view that holds the applet's current page; it can capture itself as a bitmap.
 */
package com.syvonix.lib.applet.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.pagecore.PageCore;

public abstract class PageContainer extends FrameLayout {

    public PageContainer(Context context) {
        super(context);
    }

    /** The page core of the page shown now, or null. */
    public abstract PageCore getPageCore();

    /**
     * Draws the container into a new bitmap; null before it has a size. With square, the top
     * square of the view is taken.
     */
    public Bitmap captureBitmap(boolean square) {
        int width = getWidth();
        int height = square ? Math.min(width, getHeight()) : getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
