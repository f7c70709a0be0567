/*
 * Serves operateWXData for the api_name webapi_getuserinfo. It requests the scope.userInfo
 * permission and, if granted, fetches the user profile from the applet API service over IPC. The
 * profile JSON is read into a map and laid over defaults for the usual user-info fields. The
 * result is returned under data.userInfo, with the signature, encryptedData, rawData and iv fields
 * set to empty strings. A denied scope is answered through authDeny, and any other api_name
 * fails.
 */
package com.syvonix.lib.applet.api.misc;

import android.os.RemoteException;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.IAppletApiCallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest;
import com.syvonix.lib.applet.modules.log.FLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateWxDataApi extends BaseApi {
    private final Host host;

    public OperateWxDataApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public String[] apis() {
        return new String[]{"operateWXData"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        try {
            // getJSONObject and getString throw when data or api_name is missing, which ends in
            // the catch below with onFail.
            JSONObject data = param.getJSONObject("data");
            String apiName = data.getString("api_name");
            if ("webapi_getuserinfo".equals(apiName)) {
                //webapi_getuserinfo
                //判断scope.userInfo权限
                AppletScopeManager scopeManager = new AppletScopeManager(getContext(), host.getAppId());
                ScopeRequest requester = new ScopeRequest();
                requester.addScope("scope.userInfo");
                requester.setAlwaysRequest(true);
                scopeManager.requestScope(host, requester, allow -> {
                    // The grant or denial is recorded before it is acted on.
                    scopeManager.authResultCallback("scope.userInfo", allow);
                    if (allow) {
                        // The service is reached over IPC, so the callback methods below run when
                        // the remote side answers.
                        host.callAppletApiService("getUserInfo", iAppletApiService -> {
                            try {
                                iAppletApiService.getUserInfo(new IAppletApiCallback.Stub() {
                                    @Override
                                    public void onFailure(int code, String msg) {
                                        callback.onFail();
                                    }

                                    @Override
                                    public void onCancel() {
                                        callback.onCancel();
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        // Gson returns null for the text "null", and an empty
                                        // result skips parsing; both cases leave an empty map.
                                        // Gson reads JSON numbers into such a map as Double, so 1
                                        // becomes 1.0.
                                        Map<String, Object> userInfoMap = null;
                                        if (!TextUtils.isEmpty(result)) {
                                            userInfoMap = new Gson().fromJson(result, new TypeToken<Map<String, Object>>() {
                                            }.getType());
                                        }
                                        if (userInfoMap == null) {
                                            userInfoMap = new HashMap<>();
                                        }
                                        try {
                                            JSONObject resultJson = new JSONObject();

                                            JSONObject userInfoJson = new JSONObject();
                                            // org.json drops a key whose value is null, so a
                                            // missing nickName or avatarUrl is simply absent.
                                            userInfoJson.put("nickName", userInfoMap.get("nickName"));
                                            userInfoJson.put("avatarUrl", userInfoMap.get("avatarUrl"));
                                            userInfoJson.put("gender", "0");
                                            userInfoJson.put("city", "");
                                            userInfoJson.put("province", "");
                                            userInfoJson.put("country", "");
                                            userInfoJson.put("language", "zh-CN");
                                            //把返回的其余字段也加入，同名字段会覆盖上面的默认值
                                            for (String key : userInfoMap.keySet()) {
                                                Object value = userInfoMap.get(key);
                                                userInfoJson.put(key, value == null ? null : JSONObject.wrap(value));
                                            }


                                            // The encrypted-data fields are present only as empty
                                            // strings.
                                            JSONObject dataJson = new JSONObject();
                                            dataJson.put("userInfo", userInfoJson);
                                            dataJson.put("signature", "");
                                            dataJson.put("encryptedData", "");
                                            dataJson.put("rawData", "");
                                            dataJson.put("iv", "");
                                            resultJson.put("data", dataJson);
                                            callback.onSuccess(resultJson);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            callback.onFail();
                                        }
                                    }
                                });
                            } catch (RemoteException remoteException) {
                                // The IPC call failed before any callback, so the request fails
                                // here.
                                remoteException.printStackTrace();
                                callback.onFail();
                            }
                            return null;
                        });
                    } else {
                        // The event name is passed so the denial can be attributed to
                        // operateWXData.
                        CallbackHandlerKt.authDeny(callback, event);
                    }
                    return null;
                });
            } else {
                callback.onFail();
            }
        } catch (JSONException e) {
            // Reached when data or api_name is missing or not of the expected type.
            FLog.e("OperateWXData", null ,e);
            callback.onFail();
        }
    }
}
