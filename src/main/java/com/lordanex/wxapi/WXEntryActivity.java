/*
 * Receives WeChat SDK callbacks for login-type requests. When the activity is created, and on each
 * new intent, it hands the intent to the application's handleWxIntent with itself as the event
 * handler. onResp finishes the activity and then, for response types 1 and 5 only, takes a pending
 * callback from the application. It reports failure for a non-OK error code, otherwise success
 * with a JSON object.
 */
package com.lordanex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.lordanex.MopApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final int RETURN_MSG_TYPE_LOGIN = 1; //登录

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MopApplication) getApplication()).handleWxIntent(this, getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes any later getIntent() call see this newest intent
        // rather than the one that started the activity.
        setIntent(intent);
        ((MopApplication) getApplication()).handleWxIntent(this, intent, this);
    }

    public void onReq(BaseReq baseReq) {
    }

    public void onResp(BaseResp resp) {
        Log.d("finclip:", resp.errCode + "");
        finish();
        int respType = resp.getType();
        // Other response types close the activity without touching the pending callback.
        if (respType != RETURN_MSG_TYPE_LOGIN && respType != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return;
        }

        ICallback callback = ((MopApplication) getApplicationContext()).takeFtCallback();
        // If no callback is pending, the response is dropped after the activity finishes.
        if (callback == null) {
            return;
        }
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            Log.d("finclip", "微信失败");
            callback.onFail();
        } else {
            JSONObject retJson = new JSONObject();
            try {
                // Login responses pass the auth code and state from SendAuth.Resp. Type 5
                // responses get a fixed code of "1" instead.
                if (respType == RETURN_MSG_TYPE_LOGIN) {
                    retJson.put("code", ((SendAuth.Resp) resp).code);
                    retJson.put("state", ((SendAuth.Resp) resp).state);
                } else {
                    retJson.put("code", "1");
                }
            } catch (JSONException e) {
                // If a put fails, the partly filled object is still passed to onSuccess.
                e.printStackTrace();
            }
            callback.onSuccess(retJson);
        }
    }
}
