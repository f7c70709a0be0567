/*
 * Settings of the running applet: its id, where its source lies and whether it shows dark.
 */
package com.syvonix.lib.applet.client;

import android.content.Context;

import java.io.File;

public class AppConfig {
    private final String appId;
    private boolean darkMode;

    public AppConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public boolean getDarkMode() {
        return darkMode;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    /** The applet's source directory, ending with a separator. */
    public String getMiniAppSourcePath(Context context) {
        return new File(context.getFilesDir(), "applet/" + appId + "/source").getAbsolutePath() + File.separator;
    }
}
