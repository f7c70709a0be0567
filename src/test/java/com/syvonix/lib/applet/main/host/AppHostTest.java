/*
 * Exercises the host's event dispatch end to end through Answer. A video player's insert, operate,
 * update and remove calls each succeed in order, and removing the same id a second time fails
 * because the player is already gone. A second test checks that getSystemInfo answers with screen
 * fields and that an unregistered event name answers fail.
 */
package com.syvonix.lib.applet.main.host;

import static com.syvonix.lib.applet.main.host.Answer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHostTest {

    @Test
    public void videoPlayerInsertOperateUpdateRemove() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        // An unclosed JSON prefix, so each call appends its own fields and the closing brace.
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
