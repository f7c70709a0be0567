/*
 * Receives the icon of a clicked more-menu item and then dispatches the click on the main thread;
 * without an icon the click goes out with none.
 */
package com.syvonix.lib.applet.api.misc;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function5;

class MenuIconCallback implements FinCallback<Bitmap> {

    final MenuButtonListApi api;
    final FinAppInfo info;
    final JSONObject param;
    final ICallback callback;
    final Function5<String, String, String, String, Bitmap, Unit> function;

    MenuIconCallback(MenuButtonListApi api, FinAppInfo info, JSONObject param, ICallback callback,
                     Function5<String, String, String, String, Bitmap, Unit> function) {
        this.api = api;
        this.info = info;
        this.param = param;
        this.callback = callback;
        this.function = function;
    }

    @Override
    public void onSuccess(Bitmap result) {
        api.activity.runOnUiThread(new IconUpdateRunnable(this, result));
    }

    @Override
    public void onError(int code, String error) {
        api.activity.runOnUiThread(new IconUpdateRunnable(this, null));
    }
}
