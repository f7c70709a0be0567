/*
 * The answer channel of one applet API call: success with a JSON result, failure with or without
 * one, or cancel.
 */
package com.syvonix.lib.applet.interfaces;

import org.json.JSONObject;

public interface ICallback {

    void onSuccess(JSONObject result);

    void onFail();

    void onFail(JSONObject result);

    void onCancel();
}
