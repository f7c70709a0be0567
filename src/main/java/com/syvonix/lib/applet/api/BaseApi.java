/*
 * Base of an applet API: answers the event names from apis() through invoke.
 */
package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

public abstract class BaseApi {

    private final Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    /** Called once after the host has registered this api. */
    public void onCreate() {
    }

    /** The event names this api answers. */
    public abstract String[] apis();

    public abstract void invoke(String event, JSONObject param, ICallback callback);

    public Context getContext() {
        return context;
    }
}
