/*
 * Identity and user data of the running applet.
 */
package com.syvonix.lib.applet.client;

import com.syvonix.lib.applet.rest.model.WechatLoginInfo;

/**
 * A plain mutable holder whose accessors neither check nor convert values. Each getter returns
 * null until its setter has run.
 */
public class FinAppInfo {
    /**
     * AppHost.onCreate sets this from the launch intent's appId extra, or from the package name
     * when the extra is absent.
     */
    private String appId;
    private String appTitle;
    private String appAvatar;
    private String appType;
    private String userId;
    /**
     * Kept exactly as it was set; nothing in this class reads or changes it.
     */
    private String cryptInfo;
    private String frameworkVersion;
    /**
     * Holds whatever was last set, and stays null until something sets it.
     */
    private WechatLoginInfo wechatLoginInfo;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppTitle() { return appTitle; }
    public void setAppTitle(String appTitle) { this.appTitle = appTitle; }
    public String getAppAvatar() { return appAvatar; }
    public void setAppAvatar(String appAvatar) { this.appAvatar = appAvatar; }
    public String getAppType() { return appType; }
    public void setAppType(String appType) { this.appType = appType; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getCryptInfo() { return cryptInfo; }
    public void setCryptInfo(String cryptInfo) { this.cryptInfo = cryptInfo; }
    public String getFrameworkVersion() { return frameworkVersion; }
    public void setFrameworkVersion(String frameworkVersion) { this.frameworkVersion = frameworkVersion; }
    public WechatLoginInfo getWechatLoginInfo() { return wechatLoginInfo; }
    public void setWechatLoginInfo(WechatLoginInfo wechatLoginInfo) { this.wechatLoginInfo = wechatLoginInfo; }
}
