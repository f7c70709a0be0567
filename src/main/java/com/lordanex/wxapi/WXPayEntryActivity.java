/*
 * Routes WeChat SDK intents through the application's handleWxIntent in the same way as the login
 * entry activity. onResp finishes the activity and reports every response type to the pending
 * callback. An errCode of 0 gives success with code "1". An errCode of -2 gives failure with a
 * cancel message, and any other code gives failure with an empty JSON object.
 */
package com.lordanex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.lordanex.MopApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MopApplication) getApplication()).handleWxIntent(this, getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ((MopApplication) getApplication()).handleWxIntent(this, intent, this);
    }

    public void onReq(BaseReq baseReq) {
    }

    public void onResp(BaseResp resp) {
        Log.d("finclip:", resp.errCode + "");
        finish();
        // Unlike the login entry, there is no response-type filter here.
        ICallback callback = ((MopApplication) getApplicationContext()).takeFtCallback();
        if (callback == null) {
            return;
        }
        JSONObject retJson = new JSONObject();
        try {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                retJson.put("code", "1");
                callback.onSuccess(retJson);
                // This return keeps onFail from also running after a success.
                return;
            } else if (resp.errCode == -2) {
                retJson.put("errMsg", "requestPayment:fail cancel");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs for every non-zero error code, and also when building the JSON throws.
        callback.onFail(retJson);
    }
}
