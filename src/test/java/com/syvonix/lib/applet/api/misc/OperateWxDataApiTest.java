/*
 * Checks the operateWXData applet API for webapi_getuserinfo. The API asks for the user-info scope
 * in an AlertDialog, then answers with user info built from the JSON string set on
 * FinAppProcessClient. answerScopeDialog presses a button and idles the main looper, so the Answer
 * is settled before the asserts. tearDown clears the user info because it sits on a singleton
 * shared by the tests.
 */
package com.syvonix.lib.applet.api.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.main.host.Answer;
import com.syvonix.lib.applet.main.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OperateWxDataApiTest {
    /**
     * The request shape this API handles, with api_name nested inside data.
     */
    private static final String GET_USER_INFO = "{\"data\":{\"api_name\":\"webapi_getuserinfo\"}}";

    @After
    public void tearDown() {
        FinAppProcessClient.INSTANCE.setUserInfo(null);
    }

    private static Answer call(AppHost host, String params) throws Exception {
        return Answer.call(host, "operateWXData", params);
    }

    /** Answers the scope dialog that the call opened. */
    private static AlertDialog answerScopeDialog(int button) {
        // This depends on the call having shown a dialog, which Robolectric then returns as the
        // latest one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click left pending there, so the Answer is
        // settled before the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void allowedScopeAnswersUserInfoFromHost() throws Exception {
        FinAppProcessClient.INSTANCE.setUserInfo("{\"nickName\":\"Ann\",\"avatarUrl\":\"a.png\",\"city\":\"Oslo\",\"age\":3}");
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();

        Answer answer = call(host, GET_USER_INFO);
        // The kind is still null because the call waits for the dialog before it answers.
        assertNull(answer.kind);
        answerScopeDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ok", answer.kind);
        JSONObject data = answer.result.getJSONObject("data");
        JSONObject user = data.getJSONObject("userInfo");
        assertEquals("Ann", user.getString("nickName"));
        assertEquals("a.png", user.getString("avatarUrl"));
        assertEquals("Oslo", user.getString("city"));
        // Fields the host leaves out get defaults, gender "0" and language "zh-CN". An extra key
        // such as age passes through as a number and reads back as 3.0.
        assertEquals("0", user.getString("gender"));
        assertEquals("zh-CN", user.getString("language"));
        assertEquals(3.0, user.getDouble("age"), 0);
        // encryptedData and iv are present but empty strings.
        assertEquals("", data.getString("encryptedData"));
        assertEquals("", data.getString("iv"));

        // The grant is remembered: no dialog now, and with no user known the service fails.
        FinAppProcessClient.INSTANCE.setUserInfo(null);
        // The dialog from the first call is still the latest after the second call, so the
        // remembered grant opened no new dialog.
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Answer noUser = call(host, GET_USER_INFO);
        assertEquals("fail", noUser.kind);
        // With the grant remembered and no user info set, the call fails with no result object.
        assertNull(noUser.result);
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedScopeIsAskedAgainAndBadRequestsFail() throws Exception {
        FinAppProcessClient.INSTANCE.setUserInfo("{\"nickName\":\"Ann\"}");
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();

        Answer denied = call(host, GET_USER_INFO);
        AlertDialog first = answerScopeDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("fail", denied.kind);
        // A denial answers fail with the errMsg "auth deny".
        assertEquals("operateWXData:fail auth deny", denied.result.getString("errMsg"));

        // A remembered denial is asked again, since the request always asks.
        Answer again = call(host, GET_USER_INFO);
        AlertDialog second = answerScopeDialog(DialogInterface.BUTTON_POSITIVE);
        // Each ask opens a new dialog object.
        assertNotSame(first, second);
        assertEquals("ok", again.kind);
        assertEquals("Ann", again.result.getJSONObject("data").getJSONObject("userInfo").getString("nickName"));

        // A request with no data object fails, and so does one whose data has no api_name.
        assertEquals("fail", call(host, "{}").kind);
        assertEquals("fail", call(host, "{\"data\":{}}").kind);
        // Another api_name fails.
        assertEquals("fail", call(host, "{\"data\":{\"api_name\":\"webapi_other\"}}").kind);
        // The denial dialog is closed once its button has been pressed.
        assertFalse(first.isShowing());
    }
}
