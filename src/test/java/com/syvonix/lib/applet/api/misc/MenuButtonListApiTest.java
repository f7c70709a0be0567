/*
 * Checks where the menuButtonList applet API sends a more-menu click. It goes to a one-time
 * function stored in MoreMenuCallbacks under the request's callback id, otherwise to the applet
 * API service, and to the host's CapsuleHandler once one is set. Every receiver reports through
 * record, so the asserts read one list of arguments and one icon. tearDown clears the handler and
 * the stored functions. Both are reached through static access and would otherwise carry over into
 * the next test.
 */
package com.syvonix.lib.applet.api.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.ipc.IAppletApiCallback;
import com.syvonix.lib.applet.main.host.Answer;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuCallbacks;
import com.syvonix.lib.applet.sdk.api.CapsuleHandler;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class MenuButtonListApiTest {
    /** The arguments of the last click that reached a receiver: appId, path, menuId, params. */
    private final List<String> clicked = new ArrayList<>();
    /**
     * The bitmap of the last recorded click, or null when the click came without an icon.
     */
    private Bitmap clickedIcon;

    @After
    public void tearDown() {
        FinAppProcessClient.INSTANCE.setCapsuleHandler(null);
        MoreMenuCallbacks.getCallbacks().clear();
    }

    /**
     * The list is cleared first, so it always holds exactly the four string arguments of the
     * latest click, in order.
     */
    private void record(String appId, String path, String menuId, String params, Bitmap icon) {
        clicked.clear();
        clicked.add(appId);
        clicked.add(path);
        clicked.add(menuId);
        clicked.add(params);
        clickedIcon = icon;
    }

    private static Answer click(AppHost host, String params) throws Exception {
        return Answer.call(host, "menuButtonList", params);
    }

    /** Saves an 8x6 png through base64ToTempFilePath and gives its finfile:// path. */
    private static String tempIcon(AppHost host) throws Exception {
        Answer saved = new Answer();
        // The icon is made through the real API, so the click has to load a file in the applet's
        // temp directory from its finfile path.
        host.dispatch("base64ToTempFilePath", new JSONObject().put("base64Data",
                Base64ToTempFileApiTest.pngBase64(8, 6)), saved);
        return saved.result.getString("tempFilePath");
    }

    @Test
    public void pendingFunctionThenServiceReceiveTheClickWithItsIcon() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        String icon = tempIcon(host);
        // The function is cast to a Kotlin Function5 to match the map's values. It returns
        // Unit.INSTANCE because a Java lambda for a Kotlin function has to return a value.
        MoreMenuCallbacks.getCallbacks().put("cb1", (kotlin.jvm.functions.Function5<String, String, String,
                String, Bitmap, Unit>) (a, p, m, params, bmp) -> { record(a, p, m, params, bmp); return Unit.INSTANCE; });
        // miniProgramTypeMenuDataCallbackId selects the stored function "cb1", and imageUrl points
        // at the temp icon made above.
        String request = "{\"menuId\":\"share\",\"path\":\"pages/index\",\"imageUrl\":\"" + icon + "\","
                + "\"miniProgramTypeMenuDataCallbackId\":\"cb1\"}";

        Answer first = click(host, request);
        assertEquals("ok", first.kind);
        assertEquals(host.getAppId(), clicked.get(0));
        assertEquals("pages/index", clicked.get(1));
        assertEquals("share", clicked.get(2));
        // The fourth argument is JSON text. It holds the appId, the request params without the
        // callback id, and an empty wechatLoginInfo object.
        JSONObject params = new JSONObject(clicked.get(3));
        assertEquals(host.getAppId(), params.getString("appId"));
        assertEquals("share", params.getJSONObject("params").getString("menuId"));
        assertFalse(params.getJSONObject("params").has("miniProgramTypeMenuDataCallbackId"));
        assertEquals(0, params.getJSONObject("wechatLoginInfo").length());
        // The icon reaches the receiver decoded from the temp file at its 8x6 size.
        assertEquals(8, clickedIcon.getWidth());
        assertEquals(6, clickedIcon.getHeight());
        // Running the function removes it from the map.
        assertFalse(MoreMenuCallbacks.getCallbacks().containsKey("cb1"));

        // The function is used once: the same id now goes to the applet API service.
        clicked.clear();
        Answer second = click(host, request);
        assertEquals("ok", second.kind);
        // The service route answers ok with no result object. While no CapsuleHandler is set, no
        // receiver in this test is called.
        assertNull(second.result);
        assertEquals(0, clicked.size());

        // A host handler that registers no items gets the click through the service, and its
        // answer goes back to the service's callback.
        FinAppProcessClient.INSTANCE.setCapsuleHandler(new CapsuleHandler() {
            @Override
            public void onRegisteredMoreMenuItemClicked(Activity activity, String appId, String path, String menuId,
                                                        String appInfo, Bitmap bitmap,
                                                        IAppletHandler.IAppletCallback callback) {
                record(appId, path, menuId, appInfo, bitmap);
                callback.onSuccess(new JSONObject(Collections.singletonMap("done", 1)));
            }
        });
        // This handler does not override getRegisteredMoreMenuItems, and it still receives the
        // click through the service, with the same menuId, params and 8x6 icon.
        assertEquals("ok", click(host, request).kind);
        assertEquals("share", clicked.get(2));
        assertEquals("share", new JSONObject(clicked.get(3)).getJSONObject("params").getString("menuId"));
        assertEquals(8, clickedIcon.getWidth());
        String[] answer = new String[1];
        // The service is called directly with a stub callback to see where the handler's onSuccess
        // goes. The JSON object built in the handler arrives as its text.
        host.callAppletApiService("onRegisteredMoreMenuItemClicked", service -> {
            try {
                service.onRegisteredMoreMenuItemClicked("a", "p", "m", "{}", null, new IAppletApiCallback.Stub() {
                    @Override public void onSuccess(String result) { answer[0] = result; }
                    @Override public void onFailure(int code, String msg) { answer[0] = "failure"; }
                    @Override public void onCancel() { answer[0] = "cancel"; }
                });
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
            return null;
        });
        assertEquals("{\"done\":1}", answer[0]);
    }

    @Test
    public void capsuleHandlerRouteNetworkIconAndEmptyRequest() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        String icon = tempIcon(host);
        // This handler overrides getRegisteredMoreMenuItems. As the next click shows, even an
        // empty array makes the click go to the handler in this process.
        FinAppProcessClient.INSTANCE.setCapsuleHandler(new CapsuleHandler() {
            @Override
            public JSONArray getRegisteredMoreMenuItems(String appId) {
                return new JSONArray();
            }

            @Override
            public void onRegisteredMoreMenuItemClicked(Activity activity, String appId, String path, String menuId,
                                                        String appInfo, Bitmap bitmap,
                                                        IAppletHandler.IAppletCallback callback) {
                // The handler receives the AppHost activity itself.
                assertSame(host, activity);
                record(appId, path, menuId, appInfo, bitmap);
            }
        });

        // A host handler that registers items takes the click in this process and gives no answer.
        Answer local = click(host, "{\"menuId\":\"fav\",\"path\":\"p\",\"imageUrl\":\"" + icon + "\"}");
        // A null kind means the Answer was never called.
        assertNull(local.kind);
        assertEquals("fav", clicked.get(2));
        assertEquals(8, clickedIcon.getWidth());

        // A network icon is not loaded: the click goes out with no bitmap.
        click(host, "{\"menuId\":\"web\",\"imageUrl\":\"https://example.invalid/i.png\"}");
        assertEquals("web", clicked.get(2));
        // The recorded icon is null, so record also cleared any icon left from the previous click.
        assertNull(clickedIcon);

        // A request with no fields fails.
        assertEquals("fail", click(host, "{}").kind);
    }
}
