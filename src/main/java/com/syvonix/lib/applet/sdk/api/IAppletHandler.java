/*
 * Handlers the host app gives the applet SDK; IAppletCallback answers one of their calls.
 */
package com.syvonix.lib.applet.sdk.api;

import org.json.JSONObject;

public interface IAppletHandler {

    interface IAppletCallback {
        void onSuccess(JSONObject result);

        void onCancel();

        void onFailure();
    }
}
