/*
 * The app's Application: registers the app with the WeChat SDK on start, routes WeChat's intents to
 * the entry activities' handlers, and keeps the one callback waiting for a login or payment response.
 */
package com.lordanex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MopApplication extends Application {
    private IWXAPI wxApi;
    private ICallback ftCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        String appId = getString(R.string.wechat_app_id);
        wxApi = WXAPIFactory.createWXAPI(this, appId, true);
        wxApi.registerApp(appId);
    }

    public void handleWxIntent(Activity activity, Intent intent, IWXAPIEventHandler handler) {
        wxApi.handleIntent(intent, handler);
    }

    /**
     * Set by the code that sends a WeChat login or payment request, before sending it.
     */
    public void setFtCallback(ICallback callback) {
        this.ftCallback = callback;
    }

    /**
     * Returns the pending callback and clears it, so one response answers it only once.
     */
    public ICallback takeFtCallback() {
        ICallback callback = ftCallback;
        ftCallback = null;
        return callback;
    }
}
