/*
 * WeChat login links and origin id bound to an applet.
 */
package com.syvonix.lib.applet.rest.model;

/**
 * Holds three strings fixed at construction and read back through getters; with no setters, each
 * instance keeps exactly the values it was built with, and null arguments are stored as given.
 */
public class WechatLoginInfo {
    private String phoneUrl;
    private String profileUrl;
    private String wechatOriginId;

    public WechatLoginInfo(String phoneUrl, String profileUrl, String wechatOriginId) {
        this.phoneUrl = phoneUrl;
        this.profileUrl = profileUrl;
        this.wechatOriginId = wechatOriginId;
    }

    public String getPhoneUrl() {
        return phoneUrl;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getWechatOriginId() {
        return wechatOriginId;
    }
}
