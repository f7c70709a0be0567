/*
 * Drives the host activity's system-info events through its dispatch method under Robolectric and
 * checks the JSON each one answers with. The query helper keeps the success result of one dispatch
 * and fails the test if none arrived before dispatch returned, so every event here must answer
 * synchronously. The first test fixes a 360dp-wide portrait xxhdpi English device and walks the
 * window, screen, device, host, base-info, permission and setting queries. The second switches to
 * Traditional Chinese, landscape and night, and checks language, theme, orientation and the
 * landscape status-bar rule.
 */
package com.syvonix.lib.applet.api.systeminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoHandlerTest {

    /** Dispatches a query and gives the result it answered with success. */
    private static JSONObject query(AppHost host, String event) throws Exception {
        // A one-slot array lets the anonymous callback store the result, since an inner class can
        // only capture effectively final locals.
        JSONObject[] result = new JSONObject[1];
        host.dispatch(event, new JSONObject(), new ICallback() {
            @Override public void onSuccess(JSONObject r) { result[0] = r; }
            // Failure and cancel answers leave the slot null, so the assertion below reports the
            // event that did not succeed.
            @Override public void onFail() { }
            @Override public void onFail(JSONObject r) { }
            @Override public void onCancel() { }
        });
        // The message is the event name, so a failure names the query; it passes only when
        // onSuccess ran before dispatch returned.
        assertTrue(event, result[0] != null);
        return result[0];
    }

    @Test
    @Config(qualifiers = "en-rUS-w360dp-h640dp-port-xxhdpi")
    public void windowScreenDeviceHostAndPermissionQueries() throws Exception {
        // setup() creates, starts and resumes the activity, so its window and system services
        // exist before any query.
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();

        JSONObject window = query(host, "getWindowInfo");
        // Sizes come back in density-independent units: the 360dp qualifier reads as 360, while
        // pixelRatio carries the factor of 3 from xxhdpi.
        assertEquals(3.0, window.getDouble("pixelRatio"), 0.001);
        assertEquals(360, window.getInt("screenWidth"));
        assertEquals(360, window.getInt("windowWidth"));
        int statusBar = window.getInt("statusBarHeight");
        assertTrue(window.toString(), statusBar > 0);
        // No host layout info, so the nav bar adds nothing to the screen top.
        assertEquals(statusBar, window.getDouble("screenTop"), 0);
        JSONObject safeArea = window.getJSONObject("safeArea");
        assertEquals(statusBar, safeArea.getInt("top"));
        // The safe area starts below the status bar and spans the rest of the screen height at
        // full width.
        assertEquals(window.getInt("screenHeight") - statusBar, safeArea.getInt("height"));
        assertEquals(360, safeArea.getInt("width"));

        JSONObject screen = query(host, "getScreenSize");
        assertEquals(360, screen.getInt("screenWidth"));
        assertEquals(window.getInt("screenHeight"), screen.getInt("screenHeight"));
        assertEquals(window.getInt("windowHeight"), screen.getInt("windowHeight"));

        JSONObject device = query(host, "getDeviceInfo");
        // The expected value is read from the same ActivityManager and converted from bytes to
        // mebibytes by integer division, e.g. 2147483648 bytes gives 2048.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        assertEquals(memory.totalMem / (1024L * 1024L), device.getLong("memorySize"));
        assertEquals("Android " + Build.VERSION.RELEASE, device.getString("system"));
        assertEquals("android", device.getString("platform"));
        assertFalse(device.getString("cpuType").isEmpty());

        assertEquals(host.getPackageName(), query(host, "getHostInfo").getString("appId"));

        JSONObject base = query(host, "getAppBaseInfo");
        assertEquals("en", base.getString("language"));
        // With dark mode not set on the app config, theme is "undefined" rather than "light".
        assertEquals("undefined", base.getString("theme"));
        assertEquals(host.getPackageName(), base.getJSONObject("host").getString("appId"));

        // With no requested camera permission the answer is "denied"; the shadow package info is
        // then edited to request and grant only CAMERA, so only camera turns "authorized" on the
        // next query.
        assertEquals("denied", query(host, "getPermissionSetting").getString("cameraAuthorized"));
        PackageInfo info = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.CAMERA};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        JSONObject permissions = query(host, "getPermissionSetting");
        assertEquals("authorized", permissions.getString("cameraAuthorized"));
        assertEquals("denied", permissions.getString("microphoneAuthorized"));
        assertEquals("undefined", permissions.getString("albumAuthorized"));

        WifiManager wifi = (WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off through the shadowed WifiManager, so the false below reflects that
        // state and not a default.
        wifi.setWifiEnabled(false);
        JSONObject setting = query(host, "getSystemSetting");
        assertFalse(setting.getBoolean("wifiEnabled"));
        assertFalse(setting.getBoolean("bluetoothEnabled"));
        assertEquals("portrait", setting.getString("deviceOrientation"));
    }

    @Test
    @Config(qualifiers = "zh-rTW-land-night")
    public void chineseLandscapeDarkApplet() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        // Dark mode is set on the app config after setup and before querying, so the theme follows
        // the config.
        host.getAppConfig().setDarkMode(true);

        JSONObject base = query(host, "getAppBaseInfo");
        // Language and region are joined with an underscore: the zh-rTW qualifier gives zh_TW.
        assertEquals("zh_TW", base.getString("language"));
        assertEquals("dark", base.getString("theme"));
        assertEquals("landscape", query(host, "getSystemSetting").getString("deviceOrientation"));

        // Status bar hiding in landscape is a host UI rule; when set, the status bar counts as 0.
        host.getFinAppConfig().getUiConfig().setHideStatusBarWhenLandscape(true);
        JSONObject window = query(host, "getWindowInfo");
        // The safe area top follows the reported status bar height, so it drops to 0 with it.
        assertEquals(0, window.getInt("statusBarHeight"));
        assertEquals(0, window.getJSONObject("safeArea").getInt("top"));
    }
}
