/*
 * Handles the menuButtonList event, raised when a registered item in the capsule's more menu is
 * picked. It resolves an icon, bundles applet info with the request, and hands the click to one of
 * three receivers: the host's capsule handler, a pending function taken from MoreMenuCallbacks, or
 * the applet API service over IPC. handleMenuEvent chooses the icon route. Network image URLs go
 * straight to dispatchMenuItemClick with no bitmap. Other paths go to loadMenuIcon with a
 * MenuIconCallback that holds the same arguments. loadMenuIcon falls back to a capture of the
 * current page when no icon can be read.
 */
package com.syvonix.lib.applet.api.misc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.container.PageContainer;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.IAppletApiCallback;
import com.syvonix.lib.applet.ipc.IAppletApiService;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuCallbacks;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.sdk.api.CapsuleHandler;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.source.SourceFileChecker;
import com.syvonix.lib.applet.utils.MethodOverrideChecker;
import com.syvonix.lib.applet.utils.SourceFileUtils;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function5;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 胶囊按钮的菜单列表
 */
public class MenuButtonListApi extends BaseApi {
    private final Host host;
    /**
     * Used for image loading and for resolving file paths against the app config.
     */
    final Activity activity;

    public MenuButtonListApi(Host host) {
        super(host.getActivity());
        this.activity = host.getActivity();
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{
                "menuButtonList"
        };
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // Other events are ignored without any callback.
        if ("menuButtonList".equals(event)) {
            handleMenuEvent(event, param, callback);
        }
    }


    private void handleMenuEvent(String event, JSONObject param, ICallback callback) {
        FLog.d("MoreMenuModule", String.format("invoke event:%s", event));
        if (param == null || param.length() == 0) {
            callback.onFail();
            return;
        }
        final FinAppInfo info = host.getFinAppInfo();
        Function5<String, String, String, String, Bitmap, Unit> function = null;
        // The id refers to a function registered in the shared MoreMenuCallbacks map. The id is
        // removed from the request so it is not forwarded in params. The entry is removed from the
        // map so the function is used at most once. An unknown id leaves the function null.
        String miniProgramTypeMenuDataCallbackId = param.optString("miniProgramTypeMenuDataCallbackId");
        if (!miniProgramTypeMenuDataCallbackId.isEmpty()) {
            param.remove("miniProgramTypeMenuDataCallbackId");
            function = (Function5) MoreMenuCallbacks.getCallbacks().get(miniProgramTypeMenuDataCallbackId);
            MoreMenuCallbacks.getCallbacks().remove(miniProgramTypeMenuDataCallbackId);
        }
        String iconPath = param.optString("imageUrl");
        // Network URLs skip icon loading entirely, and the click is dispatched with a null bitmap.
        if (URLUtil.isNetworkUrl(iconPath)) {
            dispatchMenuItemClick(info, param, null, callback, function);
        } else {
            loadMenuIcon(iconPath, new MenuIconCallback(this, info, param, callback, function));
        }


    }

    final void dispatchMenuItemClick(
            FinAppInfo info,
            JSONObject param,
            Bitmap iconBitmap,
            ICallback callback,
            Function5<String, String, String, String, Bitmap, Unit> function
    ) {
        // Callable from IconUpdateRunnable once an icon is ready, which is why it is not private.
        final String appId = info.getAppId();
        final String menuId = param.optString("menuId");
        final String path = param.optString("path");
        final JSONObject params = buildMenuParams(info, param);
        // Null only when building the JSON object threw.
        if (params == null) {
            callback.onFail();
            return;
        }
        CapsuleHandler handler = FinAppProcessClient.INSTANCE.getCapsuleHandler();
        // When the host's capsule handler overrides getRegisteredMoreMenuItems, it receives the
        // click in this process and its answer goes to callback. A pending function is still run
        // through the service branch below.
        if (function == null && MethodOverrideChecker.INSTANCE.isOverridden(handler, "getRegisteredMoreMenuItems") && handler != null) {
            handler.onRegisteredMoreMenuItemClicked(
                    host.getActivity(),
                    appId, path, menuId, params.toString(), iconBitmap,
                    new IAppletHandler.IAppletCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onCancel() {
                            callback.onCancel();
                        }

                        @Override
                        public void onFailure() {
                            callback.onFail();
                        }
                    });
        } else {
            host.callAppletApiService("onRegisteredMoreMenuItemClicked", new Function1<IAppletApiService, Object>() {
                @Override
                public Object invoke(IAppletApiService iAppletApiService) {
                    try {
                        // A pending function takes priority over the remote service. Success is
                        // reported before the function runs, and the task is then brought back to
                        // the front.
                        if (function != null) {
                            callback.onSuccess(null);
                            function.invoke(appId, path, menuId, params.toString(), iconBitmap);
                            host.moveTaskToFront();
                        } else {
                            // Every remote outcome (failure, cancel or success) brings the task
                            // back to the front. callback succeeds as soon as the call returns,
                            // without waiting for the remote result.
                            iAppletApiService.onRegisteredMoreMenuItemClicked(appId, path, menuId,
                                    params.toString(), iconBitmap, new IAppletApiCallback.Stub() {
                                        private void returnToFront() {
                                            host.moveTaskToFront();
                                        }

                                        @Override
                                        public void onFailure(int code, String msg) {
                                            returnToFront();
                                        }

                                        @Override
                                        public void onCancel() {
                                            returnToFront();
                                        }

                                        @Override
                                        public void onSuccess(String result) {
                                            returnToFront();
                                        }
                                    });
                            callback.onSuccess(null);
                        }

                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                        callback.onFail();
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Nests the whole request under "params". wechatLoginInfo is always present, as an empty
     * object when the app has none.
     */
    private JSONObject buildMenuParams(FinAppInfo info, JSONObject param) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appTitle", info.getAppTitle());
            jsonObject.put("appAvatar", info.getAppAvatar());
            jsonObject.put("appId", info.getAppId());
            jsonObject.put("appType", info.getAppType());
            jsonObject.put("userId", info.getUserId());
            jsonObject.put("cryptInfo", info.getCryptInfo());
            jsonObject.put("params", param);
            JSONObject wechatLoginInfo = new JSONObject();
            if (info.getWechatLoginInfo() != null) {
                WechatLoginInfo loginInfo = info.getWechatLoginInfo();
                wechatLoginInfo.put("phoneUrl", loginInfo.getPhoneUrl());
                wechatLoginInfo.put("profileUrl", loginInfo.getProfileUrl());
                wechatLoginInfo.put("wechatOriginId", loginInfo.getWechatOriginId());
            }
            jsonObject.put("wechatLoginInfo", wechatLoginInfo);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void loadMenuIcon(String iconPath, FinCallback<Bitmap> callback) {
        // The page is captured up front on every call, even when a real icon is later found.
        Bitmap defaultBitmap = resolveBitmap(host.getPageContainer());
        if (TextUtils.isEmpty(iconPath)) {
            if (defaultBitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(defaultBitmap);
            }
            return;
        }
        if (URLUtil.isNetworkUrl(iconPath)) {
            ImageLoader.Companion.get(activity).load(iconPath, new BitmapCallback() {
                @Override
                public void onLoadSuccess(Bitmap icon) {
                    callback.onSuccess(icon);
                }

                @Override
                public void onLoadFailure() {
                    if (defaultBitmap == null) {
                        callback.onError(-1, "");
                    } else {
                        callback.onSuccess(defaultBitmap);
                    }
                }
            });
        } else {
            if (iconPath.startsWith("finfile://")) {
                Bitmap icon = BitmapFactory.decodeFile(
                        AbsAppletDirProvider.convertFinFilePath(activity, host.getAppConfig(), iconPath)
                );
                if (icon == null) {
                    icon = defaultBitmap;
                }
                if (icon == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(icon);
                }
                return;
            }

            // 相对路径按小程序源码目录解析
            if (iconPath.startsWith("/")) {
                iconPath = iconPath.substring(1);
            }
            String sourceRoot = host.getAppConfig().getMiniAppSourcePath(activity);
            String iconFilePath = sourceRoot + iconPath;
            Bitmap iconFromAsset = null;
            // Only paths whose canonical form stays under the source root are read, so "../" paths
            // that leave it fall back to the default.
            if (isInsideDirectory(sourceRoot, iconFilePath)) {
                // The source file may have to be prepared before it can be decoded from disk.
                if (SourceFileChecker.INSTANCE.needsPreparation(host.getAppId())) {
                    SourceFileUtils.prepareSourceFile(host, iconPath);
                }
                iconFromAsset = BitmapFactory.decodeFile(iconFilePath);
            }
            if (iconFromAsset == null) {
                iconFromAsset = defaultBitmap;
            }

            if (iconFromAsset == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(iconFromAsset);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The appended separator keeps
     * "/a/src" from matching "/a/src2/x". An I/O error counts as outside.
     */
    private static boolean isInsideDirectory(String dirPath, String filePath) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private Bitmap resolveBitmap(PageContainer pageContainer) {
        // Returns null when there is no page container, which leads loadMenuIcon to report an
        // error when nothing else loads.
        return pageContainer == null ? null : pageContainer.captureBitmap(false);
    }

}
