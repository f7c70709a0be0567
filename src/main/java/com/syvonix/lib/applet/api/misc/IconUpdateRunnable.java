/*
 * Replays a menu click with its loaded icon by passing the owner's stored info, request, callback
 * and function to dispatchMenuItemClick.
 */
package com.syvonix.lib.applet.api.misc;

import android.graphics.Bitmap;

class IconUpdateRunnable implements Runnable {

    final Bitmap bitmap;
    final MenuIconCallback owner;

    IconUpdateRunnable(MenuIconCallback owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        owner.api.dispatchMenuItemClick(
                owner.info,
                owner.param,
                bitmap,
                owner.callback,
                owner.function);
    }
}
