package com.syvonix.lib.applet.main.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHostTest {

    /** Records the one answer of a call: "ok", "fail" or "cancel", with its result. */
    static class Answer implements ICallback {
        String kind;
        JSONObject result;

        @Override public void onSuccess(JSONObject result) { kind = "ok"; this.result = result; }
        @Override public void onFail() { kind = "fail"; }
        @Override public void onFail(JSONObject result) { kind = "fail"; this.result = result; }
        @Override public void onCancel() { kind = "cancel"; }
    }

    static Answer call(AppHost host, String event, String params) throws Exception {
        Answer answer = new Answer();
        host.dispatch(event, new JSONObject(params), answer);
        return answer;
    }

    @Test
    public void videoPlayerInsertOperateUpdateRemove() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        String id = "{\"videoPlayerId\":\"v1\"";
        Answer insert = call(host, "insertVideoPlayer", id + ",\"src\":\"file:///sdcard/a.mp4\","
                + "\"position\":{\"left\":0,\"top\":0,\"width\":300,\"height\":200}}");
        assertEquals("ok", insert.kind);
        assertEquals("ok", call(host, "operateVideoPlayer", id + ",\"type\":\"play\"}").kind);
        assertEquals("ok", call(host, "updateVideoPlayer", id + ",\"muted\":true}").kind);
        assertEquals("ok", call(host, "removeVideoPlayer", id + "}").kind);
        assertEquals("fail", call(host, "removeVideoPlayer", id + "}").kind);
    }

    @Test
    public void systemInfoAndUnknownEvent() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        Answer info = call(host, "getSystemInfo", "{}");
        assertEquals("ok", info.kind);
        assertTrue(info.result.toString(), info.result.has("screenWidth"));
        assertEquals("fail", call(host, "noSuchApi", "{}").kind);
    }
}
