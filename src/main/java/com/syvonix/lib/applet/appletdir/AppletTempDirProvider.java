/*
 * The applet's temp dir, where finfile:// temp files live.
 */
package com.syvonix.lib.applet.appletdir;

import android.content.Context;

import com.syvonix.lib.applet.client.AppConfig;

import java.io.File;

/**
 * Instances come only from createByAppConfig, because the constructor is private.
 */
public class AppletTempDirProvider extends AbsAppletDirProvider {

    private AppletTempDirProvider(File dir) {
        super(dir);
    }

    public static AppletTempDirProvider createByAppConfig(Context context, AppConfig appConfig) {
        // The temp dir is <filesDir>/applet/<appId>/temp, beside the source dir that AppConfig
        // builds. Nothing is created here; getDirForWrite makes the directory when it is first
        // needed.
        File root = new File(context.getFilesDir(), "applet/" + appConfig.getAppId());
        return new AppletTempDirProvider(new File(root, "temp"));
    }
}
