/*
 * Drives WXEntryActivity and WXPayEntryActivity under Robolectric with response intents built by
 * the WeChat SDK classes, and checks how each response settles the callback the application holds.
 * Before each start, pending() installs a fresh Answer as the application's pending callback. The
 * activity answers that callback once and finishes, so each check reads the Answer created just
 * before its own start.
 */
package com.lordanex.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.lordanex.MopApplication;
import com.syvonix.lib.applet.main.host.Answer;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays WeChat: starts the entry activities with the response intents WeChat sends back. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {


    /** The intent WeChat sends: the response bundle plus its sender token, package and checksum. */
    static Intent fromWeChat(BaseResp resp) {
        // The response first writes its own fields into the bundle. The extras added after it are
        // the sender fields that go with a real delivery.
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=wx0000000000000000";
        int sdkVersion = 0x27000D00;
        String pkg = "com.tencent.mm";
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", sdkVersion);
        extras.putString("_mmessage_appPackage", pkg);
        extras.putByteArray("_mmessage_checksum", b.a(content, sdkVersion, pkg));
        return new Intent().putExtras(extras);
    }

    /**
     * Each call replaces the application's pending callback with a new Answer. This keeps the
     * answers from separate starts in one test apart.
     */
    static Answer pending() {
        Answer answer = new Answer();
        MopApplication app = (MopApplication) RuntimeEnvironment.getApplication();
        app.setFtCallback(answer);
        return answer;
    }

    @Test
    public void loginResponseAnswersPendingCallback() throws Exception {
        Answer answer = pending();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code-1";
        resp.state = "st-9";
        WXEntryActivity activity =
                Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp)).setup().get();
        // The activity finishes itself as soon as it has handled the response.
        assertTrue(activity.isFinishing());
        assertEquals("ok", answer.kind);
        assertEquals("auth-code-1", answer.result.getString("code"));
        assertEquals("st-9", answer.result.getString("state"));
        MopApplication app = (MopApplication) RuntimeEnvironment.getApplication();
        // takeFtCallback now returns null, so the answered callback no longer sits on the
        // application and cannot be answered twice.
        assertNull(app.takeFtCallback());

        Answer denied = pending();
        // The same response is sent again with only errCode changed, so a denied login is shown to
        // fail with no result object even though it still carries a code and a state.
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp)).setup();
        assertEquals("fail", denied.kind);
        assertNull(denied.result);
    }

    @Test
    public void paymentResponsesByErrorCode() throws Exception {
        // The three arrays are read in parallel. Code 0 succeeds with the first result, -2 fails
        // with a cancel message, and -1 fails with an empty object.
        int[] codes = {0, -2, -1};
        String[] kinds = {"ok", "fail", "fail"};
        String[] results = {"{\"code\":\"1\"}", "{\"errMsg\":\"requestPayment:fail cancel\"}", "{}"};
        for (int i = 0; i < codes.length; i++) {
            Answer answer = pending();
            PayResp resp = new PayResp();
            resp.errCode = codes[i];
            resp.prepayId = "wx-prepay";
            Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(resp)).setup();
            assertEquals(kinds[i], answer.kind);
            // The result's JSON text is compared whole, so a different key order or an extra key
            // would fail the check.
            assertEquals(results[i], answer.result.toString());
        }
        // A response with no callback waiting only closes the activity.
        PayResp late = new PayResp();
        WXPayEntryActivity activity =
                Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(late)).setup().get();
        // Finishing is the only effect checked here, because the callback from the loop's last
        // pass has already been answered.
        assertTrue(activity.isFinishing());
    }
}
