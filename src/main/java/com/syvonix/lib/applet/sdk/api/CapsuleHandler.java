/*
 * The host app's handler of the capsule's more menu. A host that overrides
 * getRegisteredMoreMenuItems also receives the clicks of those items in this process.
 */
package com.syvonix.lib.applet.sdk.api;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

public abstract class CapsuleHandler {

    /** The extra items of the more menu for an applet; none by default. */
    public JSONArray getRegisteredMoreMenuItems(String appId) {
        return null;
    }

    public void onRegisteredMoreMenuItemClicked(Activity activity, String appId, String path, String menuId,
                                                String appInfo, Bitmap bitmap,
                                                IAppletHandler.IAppletCallback callback) {
    }
}
