/*
 * Collects device, display, locale, permission and settings data from the host's Activity and
 * returns it as JSON objects for an applet's system-info queries. The constructor captures values
 * that stay fixed for the handler's life, such as density, brand, model, system version and app
 * version; each public getter reads everything else live when called. Pixel measurements become dp
 * by dividing by density and rounding up. buildWindowSize supplies the screen, window and
 * safe-area block that getSystemInfo and getWindowInfo extend with more keys. Getters catch their
 * own errors and return null instead of throwing, and getSystemInfo times its slower steps and the
 * gap since the previous call through a static timestamp shared by all instances.
 */
package com.syvonix.lib.applet.api.systeminfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.syvonix.lib.applet.debug.util.DebugUtils;
import com.syvonix.lib.applet.main.HostLayoutInfo;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.ContextKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.CpuUtils;
import com.syvonix.lib.applet.utils.SystemUtils;
import com.syvonix.lib.applet.utils.ThemeModeUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public getter except getHostInfo builds a new JSONObject on every call, so a caller may add
 * to or change a result without affecting later calls.
 */
public class SystemInfoHandler {
    private static final String TAG = "SystemInfoHandler";

    private final Activity activity;
    private final Resources resources;
    /**
     * Display density scale factor used for every px-to-dp conversion, e.g. 1080 px at density 3.0
     * gives 360 dp; it is read once, so a later density change is not seen by this instance.
     */
    private final float density;
    private final com.syvonix.lib.applet.modules.common.DeviceInfo deviceInfo;
    private final Host host;
    private final String brand;
    private final String model;
    private final String systemVersion;
    private final String platform;
    private final String appVersion;
    /**
     * Static, so one value is shared by every handler instance; -1 means getSystemInfo has not run
     * yet, and it is only read or written inside the synchronized computeInterval.
     */
    private static long lastCallTime = -1L;

    /**
     * host.getActivity() must return a non-null Activity, because its resources and package data
     * are read immediately.
     */
    public SystemInfoHandler(Host host) {
        this.activity = host.getActivity();
        this.host = host;
        this.resources = activity.getResources();
        this.deviceInfo = new com.syvonix.lib.applet.modules.common.DeviceInfo(activity);
        this.density = resources.getDisplayMetrics().density;
        brand = Build.BRAND;
        model = Build.MODEL;
        systemVersion = CommonKt.getAndroidSystemVersion();
        platform = "android";
        appVersion = SystemUtils.getAppVersion(activity);
    }

    /**
     * Uses System.nanoTime, which is monotonic, so the difference is unaffected by wall-clock
     * changes.
     */
    private long elapsedNanos(long startNs) {
        return System.nanoTime() - startNs;
    }

    /**
     * The cost fields start at -1 and stay negative when a timed step never ran, so they print as
     * "skip" rather than a number.
     */
    private String formatCost(long costNs) {
        return costNs >= 0 ? formatMillis(costNs) : "skip";
    }

    /**
     * Converts nanoseconds to milliseconds with three decimals, e.g. 1_234_567 ns gives "1.235ms";
     * Locale.US keeps the decimal separator a dot whatever the device locale.
     */
    private String formatMillis(long nanos) {
        return String.format(Locale.US, "%.3fms", nanos / 1_000_000.0);
    }

    /**
     * A negative interval only comes from the first call after class load, which computeInterval
     * reports as -1.
     */
    private String formatInterval(long intervalNs) {
        return intervalNs >= 0 ? formatMillis(intervalNs) : "first_call";
    }

    /**
     * Static synchronized, so the read and update of the shared timestamp are atomic across
     * threads and instances; e.g. previous 5_000_000 and now 7_500_000 return 2_500_000 and store
     * 7_500_000.
     */
    private static synchronized long computeInterval(long nowNs) {
        long intervalNs = lastCallTime >= 0 ? nowNs - lastCallTime : -1L;
        lastCallTime = nowNs;
        return intervalNs;
    }

    /**
     * Returns 0 when the page container is an AppPageContainer whose navigation bar is hidden,
     * when the host is not an AppHost, or when it has no layout info; otherwise returns the stored
     * height unconverted.
     */
    private float getNavBarHeight() {
        float navBarHeight = 0;
        com.syvonix.lib.applet.container.PageContainer pageContainer = host.getPageContainer();
        if (pageContainer instanceof com.syvonix.lib.applet.page.AppPageContainer && !((com.syvonix.lib.applet.page.AppPageContainer)pageContainer).isNavigationBarVisible()) {
            return navBarHeight;
        }
        if (host instanceof AppHost) {
            HostLayoutInfo hostLayoutInfo = ((AppHost) host).getHostLayoutInfo();
            if (hostLayoutInfo != null) {
                navBarHeight = hostLayoutInfo.getNavigationBarHeight();
            }
        }
        return navBarHeight;
    }

    /**
     * 0 when ContextKt reports that the UI config hides the status bar in landscape; otherwise the
     * status bar height in dp.
     */
    private int getStatusBarHeight() {
        return ContextKt.isHideLandscapeStatusBar(activity, host.getFinAppConfig().getUiConfig()) ? 0 : getStatusBarHeightDp();
    }

    /**
     * Rounds up, e.g. a 150 px tab bar at density 2.75 is 54.5, which gives 55 dp.
     */
    private int getTabBarHeightDp() {
        return (int) Math.ceil(getTabBarHeightPx() / density);
    }

    /**
     * Returns the tab bar height in pixels; any other container type, or no container, yields 0
     * because instanceof is false for null.
     */
    private int getTabBarHeightPx() {
        int tabBarHeight = 0;

        com.syvonix.lib.applet.container.PageContainer pageContainer = host.getPageContainer();
        if (!(pageContainer instanceof com.syvonix.lib.applet.page.AppPageContainer)) {
            return tabBarHeight;
        }

        tabBarHeight = ((com.syvonix.lib.applet.page.AppPageContainer) pageContainer).getTabBarHeight();
        return tabBarHeight;
    }

    private int getStatusBarHeightDp() {
        // Rounds up, e.g. 72 px at density 2.625 is 27.43, which gives 28 dp.
        return (int) Math.ceil(ContextKt.getStatusBarHeightInPixel(activity) / density);
    }

    /**
     * All values are in dp; the safe area removes the status bar at the top and a cutout inset on
     * one side only when the device is in landscape.
     */
    private JSONObject buildWindowSize() {
        int statusBarHeight = getStatusBarHeight();
        int screenWidth = (int) Math.ceil(com.syvonix.lib.applet.modules.ext.DisplayUtils.getScreenWidth(host) / density);
        int screenHeight = (int) Math.ceil(com.syvonix.lib.applet.modules.ext.DisplayUtils.getScreenHeight(host) / density);
        int windowHeight = getPageHeight(screenHeight);
        int cutoutLeft = 0;
        int cutoutRight = 0;
        // Display.getCutout needs API 29, so on older devices both insets stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayCutout cutout = activity.getWindowManager().getDefaultDisplay().getCutout();
            if (cutout != null) {
                // Only one side gets an inset: ROTATION_90 uses the left inset and ROTATION_270
                // the right; portrait rotations leave both at 0 even if the cutout is at the top.
                int rotation = ((WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_90) {// 手机横屏向左倾斜横屏状态
                    cutoutLeft = (int) Math.ceil(cutout.getSafeInsetLeft() / density);
                } else if (rotation == Surface.ROTATION_270) {// 手机横屏向右倾斜横屏状态
                    cutoutRight = (int) Math.ceil(cutout.getSafeInsetRight() / density);
                }
            }
        }
        try {
            // Example: screenWidth 800, cutoutLeft 30, status bar 24, screenHeight 360 give left
            // 30, right 800, top 24, bottom 360, width 770 and height 336.
            JSONObject safeArea = new JSONObject();
            safeArea.put("left", cutoutLeft);
            safeArea.put("right", screenWidth - cutoutRight);
            safeArea.put("top", statusBarHeight);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth - cutoutLeft - cutoutRight);
            safeArea.put("height", screenHeight - statusBarHeight);

            JSONObject windowSize = new JSONObject();
            // Window width always equals screen width, while windowHeight comes from the measured
            // page view and can be smaller than the screen.
            windowSize.put("windowWidth", screenWidth);

            windowSize.put("windowHeight", windowHeight);
            windowSize.put("screenWidth", screenWidth);
            windowSize.put("screenHeight", screenHeight);
            windowSize.put("safeArea", safeArea);
            return windowSize;
        } catch (JSONException e) {
            FLog.e(TAG, "windowSize assemble result error!", e);
            // Callers treat null as failure; getSystemInfo and getWindowInfo both return null in
            // turn.
            return null;
        }
    }

    /**
     * Starts from buildWindowSize and adds identity, locale, font, layout, theme and debug keys to
     * that same object, logging how long the window size, device id, theme and debug checks took.
     */
    public JSONObject getSystemInfo() {
        long start = System.nanoTime();
        // Called first, so the shared timestamp moves forward even if this call later returns null
        // or fails.
        long intervalSinceLastCallNs = computeInterval(start);
        // The -1 sentinels mark steps not yet reached, which lets the error log show "skip" for
        // whatever never ran.
        long windowSizeCost = -1L;
        long deviceIdCost = -1L;
        long themeCost = -1L;
        long enableDebugCost = -1L;
        try {
            String version = host.getFinAppInfo().getFrameworkVersion();
            Configuration configuration = resources.getConfiguration();
            String language = formatLanguage(getLocale(configuration));
            // Scales a base size of 16 by the user's font scale and rounds up, e.g. fontScale 1.15
            // gives 18.4, which becomes 19.
            int fontSize = (int) Math.ceil(configuration.fontScale * 16);
            int screenOrientation = ContextKt.screenOrientation(activity);
            int tabBarHeight = getTabBarHeightDp();
            float navBarHeight = getNavBarHeight();
            long windowSizeStart = System.nanoTime();
            JSONObject windowSize = buildWindowSize();
            windowSizeCost = elapsedNanos(windowSizeStart);
            // The window size object is reused as the result, so its screen and safe-area keys sit
            // beside the device keys.
            if (windowSize != null) {
                windowSize.put("bundleId", activity.getPackageName());

                long deviceIdStart = System.nanoTime();
                windowSize.put("deviceId", deviceInfo.getDeviceId());
                deviceIdCost = elapsedNanos(deviceIdStart);

                windowSize.put("brand", brand);
                windowSize.put("model", model);
                windowSize.put("pixelRatio", density);
                windowSize.put("language", language);
                windowSize.put("version", appVersion);
                windowSize.put("appVersion", appVersion);
                windowSize.put("system", systemVersion);
                windowSize.put("platform", platform);
                windowSize.put("fontSizeSetting", fontSize);
                windowSize.put("SDKVersion", version);
                windowSize.put("runtimeSDKVersion", "2.54.3");
                windowSize.put("inFinChat", true);
                windowSize.put("tabBarHeight", tabBarHeight);

                // Recomputed with the same rule as the safe-area top, so both values agree.
                int statusBarHeight = getStatusBarHeight();
                windowSize.put("statusBarHeight", statusBarHeight);
                windowSize.put("navBarHeight", navBarHeight);

                // Note: 如果小程序不支持暗黑模式，不返回theme参数
                if (host.getAppConfig().getDarkMode()) {
                    // The theme key is added, and timed, only when the applet config enables dark
                    // mode; otherwise themeCost stays -1 and logs as "skip".
                    long themeStart = System.nanoTime();
                    windowSize.put("theme", ThemeModeUtil.getCurrentThemeMode(activity));
                    themeCost = elapsedNanos(themeStart);
                }

                // Only a landscape configuration maps to "landscape"; every other value, including
                // undefined, reports "portrait".
                windowSize.put("deviceOrientation", orientationName(screenOrientation));

                long enableDebugStart = System.nanoTime();
                // The debug check receives both the app config and the app info from the host.
                boolean enableDebug = DebugUtils.isDebugEnabled(activity, host.getFinAppConfig(), host.getFinAppInfo());
                enableDebugCost = elapsedNanos(enableDebugStart);
                windowSize.put("enableDebug", enableDebug);

                FLog.d(TAG, "getSystemInfo cost time:" + formatMillis(elapsedNanos(start))
                        + ", intervalSinceLastCall:" + formatInterval(intervalSinceLastCallNs)
                        + ", windowSize:" + formatCost(windowSizeCost)
                        + ", deviceId:" + formatCost(deviceIdCost)
                        + ", theme:" + formatCost(themeCost)
                        + ", enableDebug:" + formatCost(enableDebugCost));
                FLog.d(TAG, "getSystemInfo:" + windowSize);
                return windowSize;
            } else {
                // Only the window size step ran on this path, so the other costs are not printed.
                FLog.d(TAG, "getSystemInfo cost time:" + formatMillis(elapsedNanos(start))
                        + ", intervalSinceLastCall:" + formatInterval(intervalSinceLastCallNs)
                        + ", windowSize:" + formatCost(windowSizeCost)
                        + ", result:null");
                return null;
            }
        } catch (JSONException e) {
            // Any JSONException from a put lands here; the whole result is dropped and null
            // returned, even if most keys were already set.
            FLog.e(TAG, "systemInfo assemble result error!"
                    + " cost time:" + formatMillis(elapsedNanos(start))
                    + ", intervalSinceLastCall:" + formatInterval(intervalSinceLastCallNs)
                    + ", windowSize:" + formatCost(windowSizeCost)
                    + ", deviceId:" + formatCost(deviceIdCost)
                    + ", theme:" + formatCost(themeCost)
                    + ", enableDebug:" + formatCost(enableDebugCost), e);
            return null;
        }
    }

    /**
     * Catches Throwable, so a failure in any single system service turns the whole result into
     * null.
     */
    public JSONObject getSystemSetting() {
        JSONObject systemSetting = new JSONObject();
        try {
            // 蓝牙
            int bluetoothPermission = activity.getPackageManager().checkPermission(
                    "android.permission.BLUETOOTH", activity.getPackageName());
            // Bluetooth is reported on only when an adapter exists and the host package holds the
            // BLUETOOTH permission; otherwise false, whatever the radio state.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean bluetoothEnabled = false;
            if (bluetoothAdapter != null && bluetoothPermission == PackageManager.PERMISSION_GRANTED) {
                bluetoothEnabled = bluetoothAdapter.isEnabled();
            }
            systemSetting.put("bluetoothEnabled", bluetoothEnabled);
            // 宿主应用方向
            int screenOrientation = ContextKt.screenOrientation(activity);
            // wifi
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            boolean wifiEnabled = wifiManager.isWifiEnabled();
            // True when either the GPS or the network location provider is enabled.
            systemSetting.put("locationEnabled", isLocationEnabled(activity.getApplicationContext()));
            systemSetting.put("wifiEnabled", wifiEnabled);
            systemSetting.put("deviceOrientation", orientationName(screenOrientation));
            return systemSetting;
        } catch (Throwable e) {
            FLog.e(TAG, "systemSetting assemble result error!", e);
            return null;
        }
    }

    /**
     * Window size plus pixelRatio, statusBarHeight and screenTop, with no device or identity keys.
     */
    public JSONObject getWindowInfo() {
        JSONObject windowInfo;
        float navBarHeight = getNavBarHeight();
        try {
            windowInfo = buildWindowSize();
            if (windowInfo == null) {
                return null;
            }
            int statusBarHeight = getStatusBarHeight();
            windowInfo.put("pixelRatio", density);
            windowInfo.put("statusBarHeight", statusBarHeight);
            // screenTop adds the float nav bar height to the status bar, e.g. 24 + 44.0 gives
            // 68.0, so the value is stored as a float.
            windowInfo.put("screenTop", statusBarHeight + navBarHeight);
        } catch (Exception e) {
            FLog.e(TAG, "windowInfo assemble result error!", e);
            return null;
        }

        return windowInfo;
    }

    /**
     * Before API 24 only the single locale field exists; later the first entry of the locale list
     * is used, falling back to that field when the list is empty; a null config gives null, which
     * formatLanguage turns into "zh_CN".
     */
    private Locale getLocale(Configuration configuration) {
        if (configuration == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return configuration.locale;
        } else {
            return configuration.getLocales().isEmpty() ? configuration.locale : configuration.getLocales().get(0);
        }
    }

    /**
     * Unlike getSystemInfo, theme is always present here, set to "undefined" when the applet does
     * not enable dark mode.
     */
    public JSONObject getAppBaseInfo() {
        JSONObject appBaseInfo;
        try {
            String version = host.getFinAppInfo().getFrameworkVersion();
            String bundleId = activity.getPackageName();
            boolean enableDebug = DebugUtils.isDebugEnabled(activity, host.getFinAppConfig(), host.getFinAppInfo());
            String language = formatLanguage(getLocale(resources.getConfiguration()));
            // The nested host object carries only the package name as appId.
            JSONObject hostInfo = new JSONObject();
            hostInfo.put("appId", bundleId);

            appBaseInfo = new JSONObject();
            appBaseInfo.put("SDKVersion", version);
            appBaseInfo.put("enableDebug", enableDebug);
            appBaseInfo.put("host", hostInfo);
            appBaseInfo.put("language", language);
            appBaseInfo.put("version", appVersion);
            appBaseInfo.put("appVersion", appVersion);
            appBaseInfo.put("runtimeSDKVersion", "2.54.3");
            appBaseInfo.put("inFinChat", true);
            if (host.getAppConfig().getDarkMode()) {
                appBaseInfo.put("theme", ThemeModeUtil.getCurrentThemeMode(activity));
            } else {
                appBaseInfo.put("theme", "undefined");
            }
        } catch (Exception e) {
            FLog.e(TAG, "appBaseInfo assemble result error!", e);
            return null;
        }
        return appBaseInfo;
    }

    /**
     * "abi" is filled from SystemUtils.getAbi and "deviceAbi" from CpuUtils.getDeviceAbi; memory
     * is reported in MiB.
     */
    public JSONObject getDeviceInfo() {
        JSONObject device;
        try {
            device = new JSONObject();

            String deviceAbi = CpuUtils.getDeviceAbi();

            ActivityManager.MemoryInfo memoryInfo = SystemUtils.getMemoryInfo(activity);
            // Integer division from bytes to MiB, e.g. 8_000_000_000 bytes gives 7629.
            long memorySize = memoryInfo.totalMem / (1024L * 1024L);

            String abi = SystemUtils.getAbi();

            String cpuType = CpuUtils.getCpuType();
            // An empty CPU type, or one shorter than two characters, is reported as "undefined".
            if (TextUtils.isEmpty(cpuType) || cpuType.length() < 2) {
                cpuType = "undefined";
            }

            device.put("abi", abi);
            device.put("deviceAbi", deviceAbi);
            device.put("brand", brand);
            device.put("model", model);
            device.put("system", systemVersion);
            device.put("platform", platform);
            device.put("memorySize", memorySize);
            device.put("cpuType", cpuType);
        } catch (Exception e) {
            // Errors are dropped without logging, so a null result gives no trace of the cause.
            return null;
        }
        return device;
    }

    public JSONObject getHostInfo() {
        // Passes through the host's own object unchanged.
        return host.getHostInfo();
    }

    /**
     * Same dp rules as buildWindowSize but without a safe area; on a JSONException the stack trace
     * is printed and null returned.
     */
    public JSONObject getScreenSize() {
        int height = com.syvonix.lib.applet.modules.ext.DisplayUtils.getScreenHeight(host);
        int screenWidth = (int) Math.ceil(com.syvonix.lib.applet.modules.ext.DisplayUtils.getScreenWidth(host) / density);
        int screenHeight = (int) Math.ceil(height / density);
        int windowHeight = getPageHeight(screenHeight);
        try {
            return new JSONObject()
                    .put("screenWidth", screenWidth)
                    .put("screenHeight", screenHeight)
                    .put("windowWidth", screenWidth)
                    .put("windowHeight", windowHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Non-Chinese locales give only the language code, e.g. "en" for en_US; for "zh", CN gives
     * zh_CN, TW gives zh_TW and any other country, including none, gives zh_HK; a null locale
     * gives zh_CN.
     */
    private String formatLanguage(Locale locale) {
        String language = "zh_CN";
        if (locale != null) {
            if (!locale.getLanguage().equals("zh")) {
                language = locale.getLanguage();
            } else if (locale.getCountry().equalsIgnoreCase("CN")) {
                language = "zh_CN";
            } else if (locale.getCountry().equalsIgnoreCase("TW")) {
                language = "zh_TW";
            } else {
                language = "zh_HK";
            }
        }
        return language;
    }

    /**
     * Notification state comes from NotificationManagerCompat; six keys are fixed to "undefined"
     * and four runtime permissions are checked against the host package.
     */
    public JSONObject getPermissionSetting() {
        try {
            JSONObject permissionSetting = new JSONObject();
            // notificationAuthorized
            if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                permissionSetting.put("notificationAuthorized", "authorized");
            } else {
                permissionSetting.put("notificationAuthorized", "denied");
            }
            // 待支持
            permissionSetting.put("albumAuthorized", "undefined");
            permissionSetting.put("bluetoothAuthorized", "undefined");
            permissionSetting.put("locationReducedAccuracy", "undefined");
            permissionSetting.put("notificationAlertAuthorized", "undefined");
            permissionSetting.put("notificationBadgeAuthorized", "undefined");
            permissionSetting.put("notificationSoundAuthorized", "undefined");
            // End 待支持

            putPermissionStatus("cameraAuthorized", "android.permission.CAMERA", permissionSetting);
            // Only the fine location permission is checked, so a grant of coarse location alone
            // reports "denied".
            putPermissionStatus("locationAuthorized", "android.permission.ACCESS_FINE_LOCATION", permissionSetting);
            putPermissionStatus("microphoneAuthorized", "android.permission.RECORD_AUDIO", permissionSetting);
            putPermissionStatus("phoneCalendarAuthorized", "android.permission.READ_CALENDAR", permissionSetting);

            return permissionSetting;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    // 获取页面区域大小，单位：dp
    private int getPageHeight(int defaultHeight) {
        // The measured height of the page view in dp, falling back to the screen height passed in
        // when there is no page container; before the view has been measured, getMeasuredHeight
        // returns 0.
        int windowHeight = defaultHeight;
        com.syvonix.lib.applet.container.PageContainer pageContainer = host.getPageContainer();
        if (pageContainer != null) {
            windowHeight = (int) Math.ceil(pageContainer.getPageCore().getMeasuredHeight() / density);
        }
        return windowHeight;
    }

    /**
     * Checks the permission for the host package: granted gives "authorized", denied gives
     * "denied", and any other result gives the third value; a failing put is printed and leaves
     * the key absent.
     */
    private void putPermissionStatus(String key, String androidPermission, JSONObject jsonObject) {
        int checkPermissionResult = activity.getPackageManager()
                .checkPermission(androidPermission, activity.getPackageName());
        try {
            if (checkPermissionResult == PackageManager.PERMISSION_GRANTED) {
                jsonObject.put(key, "authorized");
            } else if (checkPermissionResult == PackageManager.PERMISSION_DENIED) {
                jsonObject.put(key, "denied");
            } else {
                jsonObject.put(key, "not_determinded");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isLocationEnabled(Context context) {
        // Reads the provider states through the context's location service.
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled;
        boolean networkEnabled;
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    private String orientationName(int orientation) {
        // Any orientation value other than landscape, such as portrait or undefined, maps to
        // "portrait".
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }
}
