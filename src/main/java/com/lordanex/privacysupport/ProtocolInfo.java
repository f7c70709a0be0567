/*
 * One entry of the agreement list shown by the "first" agreement popup: a document's display name
 * and its URL (null for the third-party list, which has no page).
 */
package com.lordanex.privacysupport;

public class ProtocolInfo {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public static ProtocolInfo obtainUser() {
        ProtocolInfo info = new ProtocolInfo();
        info.name = "用户协议";
        info.url = "https://www.app-host.example/privacy.html?user=2";
        return info;
    }

    public static ProtocolInfo obtainPolicy() {
        ProtocolInfo info = new ProtocolInfo();
        info.name = "隐私政策";
        info.url = "https://www.app-host.example/privacy.html";
        return info;
    }

    public static ProtocolInfo obtainThirdSDK() {
        ProtocolInfo info = new ProtocolInfo();
        info.name = "第三方信息共享清单";
        return info;
    }
}
