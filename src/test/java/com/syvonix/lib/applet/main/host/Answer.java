package com.syvonix.lib.applet.main.host;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/** Records the one answer of an applet call: "ok", "fail" or "cancel", with its result. */
public class Answer implements ICallback {
    public String kind;
    public JSONObject result;

    @Override public void onSuccess(JSONObject result) { kind = "ok"; this.result = result; }
    @Override public void onFail() { kind = "fail"; }
    @Override public void onFail(JSONObject result) { kind = "fail"; this.result = result; }
    @Override public void onCancel() { kind = "cancel"; }

    /** Hands the call to the host as an applet makes it, and gives its answer. */
    public static Answer call(AppHost host, String event, String params) throws Exception {
        Answer answer = new Answer();
        host.dispatch(event, new JSONObject(params), answer);
        return answer;
    }
}
