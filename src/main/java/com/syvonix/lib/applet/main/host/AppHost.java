/*
 * The launcher activity that hosts an applet: holds its content view and config, creates the
 * applet APIs and hands each applet call by event name to the API that answers it.
 */
package com.syvonix.lib.applet.main.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.misc.Base64ToTempFileApi;
import com.syvonix.lib.applet.api.misc.MenuButtonListApi;
import com.syvonix.lib.applet.api.misc.OperateWxDataApi;
import com.syvonix.lib.applet.api.systeminfo.SystemInfoHandler;
import com.syvonix.lib.applet.client.AppConfig;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.container.PageContainer;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.IRawParamApi;
import com.syvonix.lib.applet.ipc.IAppletApiCallback;
import com.syvonix.lib.applet.ipc.IAppletApiService;
import com.syvonix.lib.applet.main.HostLayoutInfo;
import com.syvonix.lib.applet.page.Page;
import com.syvonix.lib.applet.page.PageManager;
import com.syvonix.lib.applet.sdk.api.CapsuleHandler;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * A plain Activity that is its own LifecycleOwner. The activity callbacks below feed HostLifecycle
 * by hand, and getLifecycle and getLifecycleRegistry return it.
 */
public class AppHost extends Activity implements Host, LifecycleOwner {
    /** Intent extra with the applet's id; the package name when absent. */
    public static final String EXTRA_APP_ID = "appId";

    private final HostLifecycle lifecycle = new HostLifecycle(this);
    /**
     * Maps event names to APIs and is filled by register. When two APIs declare the same name, the
     * one registered later wins, because HashMap.put replaces the entry.
     */
    private final Map<String, BaseApi> apis = new HashMap<>();
    private final PageManager pageManager = new PageManager();
    private final FinAppConfig finAppConfig = new FinAppConfig();
    private final FinAppInfo finAppInfo = new FinAppInfo();
    /**
     * Set in onCreate, so getAppId and getAppConfig need onCreate to have run.
     */
    private AppConfig appConfig;
    private SystemInfoHandler systemInfoHandler;
    private FrameLayout contentLayout;
    /**
     * Stays null until setPageContainer is called.
     */
    private PageContainer pageContainer;
    /**
     * Stays null until setHostLayoutInfo is called.
     */
    private HostLayoutInfo hostLayoutInfo;

    /** The host app's API service, answered in this process. */
    private final IAppletApiService appletApiService = new IAppletApiService() {
        @Override
        public void getUserInfo(IAppletApiCallback callback) {
            // Reads the user data at call time. Null is answered as failure -1 with "no user".
            String userInfo = FinAppProcessClient.INSTANCE.getUserInfo();
            if (userInfo == null) {
                callback.onFailure(-1, "no user");
            } else {
                callback.onSuccess(userInfo);
            }
        }

        @Override
        public void onRegisteredMoreMenuItemClicked(String appId, String path, String menuId, String params,
                                                    Bitmap icon, IAppletApiCallback callback) {
            CapsuleHandler handler = FinAppProcessClient.INSTANCE.getCapsuleHandler();
            // With no more-menu handler set, the click is answered as success with a null result,
            // not as a failure.
            if (handler == null) {
                callback.onSuccess(null);
                return;
            }
            // Maps the handler's answer onto the service callback. A JSON result becomes its
            // string, a null result stays null, and a failure becomes code -1 with a null message.
            handler.onRegisteredMoreMenuItemClicked(AppHost.this, appId, path, menuId, params, icon,
                    new IAppletHandler.IAppletCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            callback.onSuccess(result == null ? null : result.toString());
                        }

                        @Override
                        public void onCancel() {
                            callback.onCancel();
                        }

                        @Override
                        public void onFailure() {
                            callback.onFailure(-1, null);
                        }
                    });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id comes from the extra, or from the package name when there is no intent or extra.
        String appId = getIntent() != null ? getIntent().getStringExtra(EXTRA_APP_ID) : null;
        if (appId == null) {
            appId = getPackageName();
        }
        appConfig = new AppConfig(appId);
        // finAppInfo gets the same id, so getAppId and getFinAppInfo agree.
        finAppInfo.setAppId(appId);
        contentLayout = new FrameLayout(this);
        setContentView(contentLayout);
        // The first page is brought to front before any API is registered.
        pageManager.bringToFront(new Page(this).getPageCore());

        register(new Base64ToTempFileApi(this));
        register(new MenuButtonListApi(this));
        register(new OperateWxDataApi(this));
        systemInfoHandler = new SystemInfoHandler(this);
        // ON_CREATE is reported only after every API and the system info handler exist.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    /**
     * Maps every name from apis() to the API, then calls its onCreate once.
     */
    private void register(BaseApi api) {
        for (String name : api.apis()) {
            apis.put(name, api);
        }
        api.onCreate();
    }

    /**
     * Hands an applet's call to the API registered under event; the video player calls go to the
     * current page's core and system info queries to SystemInfoHandler. An unknown event fails.
     */
    public void dispatch(String event, JSONObject params, ICallback callback) {
        // A null params becomes an empty object, so the toString and invoke calls below never get
        // null.
        if (params == null) {
            params = new JSONObject();
        }
        BaseApi api = apis.get(event);
        // An API that takes raw params gets the JSON text and is never given invoke from here. For
        // a missing API, instanceof is false.
        if (api instanceof IRawParamApi) {
            ((IRawParamApi) api).invokeWithRawParam(event, params.toString(), callback);
            return;
        }
        if (api != null) {
            api.invoke(event, params, callback);
            return;
        }
        // Fallback order: registered API, then the current page core's bridge, then system info,
        // then failure. For example, "getSystemInfo" with no registered API and a null bridge
        // result ends in SystemInfoHandler.
        Page page = currentPage();
        // No current page, or a null result from bridge, moves on to system info.
        String result = page == null ? null : page.getPageCore().bridge(null, event, params.toString(), null);
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                // Only an errMsg ending in ":ok", such as "play:ok", counts as success. Anything
                // else, such as "play:fail", goes to onFail with the same JSON.
                if (json.getString("errMsg").endsWith(":ok")) {
                    callback.onSuccess(json);
                } else {
                    callback.onFail(json);
                }
            } catch (JSONException ignored) {
            }
            // Any non-null bridge result ends dispatch, so system info is not consulted.
            return;
        }
        JSONObject info = systemInfo(event);
        if (info != null) {
            callback.onSuccess(info);
            return;
        }
        // Last resort: fails with errMsg "<event>:fail not supported", for example "foo:fail not
        // supported".
        JSONObject fail = new JSONObject();
        try {
            fail.put("errMsg", event + ":fail not supported");
        } catch (JSONException ignored) {
        }
        callback.onFail(fail);
    }

    private JSONObject systemInfo(String event) {
        // Only these eight names are system info queries. Any other name returns null, and
        // dispatch then fails the call.
        switch (event) {
            case "getSystemInfo":
                return systemInfoHandler.getSystemInfo();
            case "getSystemSetting":
                return systemInfoHandler.getSystemSetting();
            case "getWindowInfo":
                return systemInfoHandler.getWindowInfo();
            case "getAppBaseInfo":
                return systemInfoHandler.getAppBaseInfo();
            case "getDeviceInfo":
                return systemInfoHandler.getDeviceInfo();
            case "getHostInfo":
                return systemInfoHandler.getHostInfo();
            case "getScreenSize":
                return systemInfoHandler.getScreenSize();
            case "getPermissionSetting":
                return systemInfoHandler.getPermissionSetting();
            default:
                return null;
        }
    }

    /**
     * Back pops the current page when another lies under it: a playing pop-mode player keeps its
     * page and goes on in picture-in-picture, and the page under it is shown again.
     */
    @Override
    public void onBackPressed() {
        Page page = currentPage();
        Page previous = pageManager.previousPage();
        // With no current page, or nothing under it, back gets the default Activity handling.
        if (page == null || previous == null) {
            super.onBackPressed();
            return;
        }
        // The page is minimized and popped before the manager drops it, and only then is the page
        // under it brought to front.
        page.getPageCore().onMinimize();
        page.getPageCore().onPop();
        pageManager.removePage(page);
        pageManager.bringToFront(previous.getPageCore());
    }

    /** The activity's content view, where pages and floating layers go. */
    public FrameLayout getContentLayout() {
        return contentLayout;
    }

    /** Makes the container the current page's and shows it on top of the other pages. */
    public void setPageContainer(PageContainer pageContainer) {
        this.pageContainer = pageContainer;
        // The first call adds the container to the content layout. Later calls only raise it
        // within the parent it already has.
        if (pageContainer.getParent() == null) {
            contentLayout.addView(pageContainer);
        } else {
            pageContainer.bringToFront();
        }
    }

    public HostLayoutInfo getHostLayoutInfo() {
        return hostLayoutInfo;
    }

    public void setHostLayoutInfo(HostLayoutInfo hostLayoutInfo) {
        this.hostLayoutInfo = hostLayoutInfo;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public String getAppId() {
        return appConfig.getAppId();
    }

    @Override
    public AppConfig getAppConfig() {
        return appConfig;
    }

    @Override
    public FinAppConfig getFinAppConfig() {
        return finAppConfig;
    }

    @Override
    public FinAppInfo getFinAppInfo() {
        return finAppInfo;
    }

    @Override
    public PageContainer getPageContainer() {
        return pageContainer;
    }

    @Override
    public PageManager getPageManager() {
        return pageManager;
    }

    @Override
    public JSONObject getHostInfo() {
        JSONObject info = new JSONObject();
        try {
            // Carries the package name as appId, which can differ from getAppId when the launch
            // intent gave an id.
            info.put("appId", getPackageName());
        } catch (JSONException ignored) {
        }
        return info;
    }

    @Override
    public void moveTaskToFront() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Moves this activity's task to the front, with no flags.
        am.moveTaskToFront(getTaskId(), 0);
    }

    @Override
    public void callAppletApiService(String name, Function1<? super IAppletApiService, ?> block) {
        // The name is not used. The block runs at once, on the caller's thread, with the
        // in-process service.
        block.invoke(appletApiService);
    }

    @Override
    public Lifecycle getLifecycleRegistry() {
        return lifecycle;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Upward events are reported after the super call and downward ones before it. Observers
        // therefore see ON_PAUSE and ON_STOP while the activity is still in its earlier state.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Every page is destroyed before observers receive ON_DESTROY.
        pageManager.destroyAll();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
