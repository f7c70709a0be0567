/*
 * Builds fixed descriptions of agreement documents, each holding an opened flag, a display name, a
 * full HTML page as a string, an optional URL and an optional list of ProtocolInfo entries. The
 * static obtain method maps a key to one of four private factories, and each call creates a new
 * instance, so a caller can change the result without affecting later calls. Only the "first"
 * result carries a list, which is filled from ProtocolInfo's own factories. The setters do no
 * checks, and fields that a factory leaves unset stay null.
 */
package com.lordanex.privacysupport;

import java.util.ArrayList;
import java.util.List;

public class ProtocolResult{
    /**
     * Every factory here sets this true. An instance made directly starts as false.
     */
    private boolean opened;
    /**
     * Holds a whole HTML document inline, from the doctype to the closing html tag, not a fragment
     * or a file path.
     */
    private String content;
    private String name;
    /**
     * Only the "user" and "policy" factories set this. For "first" and "third" it stays null, so
     * callers must check before loading it.
     */
    private String url;

    /**
     * Set only by obtainFirst. In every other result it is null, not an empty list.
     */
    private List<ProtocolInfo> protocolList;

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public String getContent() {
        return content;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<ProtocolInfo> getProtocolList() {
        return protocolList;
    }

    public void setProtocolList(List<ProtocolInfo> protocolList) {
        this.protocolList = protocolList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A string switch calls name.hashCode(), so a null key throws NullPointerException, while any
     * unknown key such as "other" returns null. For example, obtain("third") returns a new
     * instance named 第三方信息共享清单 with HTML content, no URL and a null list.
     */
    public static ProtocolResult obtain(String name) {
        switch (name) {
            case "first":
                return obtainFirst();
            case "user":
                return obtainUser();
            case "policy":
                return obtainPolicy();
            case "third":
                return obtainThirdSDK();
            default:
                return null;
        }
    }

    private static ProtocolResult obtainFirst() {
        ProtocolResult info = new ProtocolResult();
        info.setOpened(true);
        info.setName("协议弹窗");
        info.setContent(
                "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<h2 style=\"text-align: center;\">用户协议与隐私政策</h2>\n" +
                        "<p>请你务必审慎阅读、充分理解\"用户协议\"与\"隐私政策\"各条款，包括但不限于:为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。</p>\n" +
                        "<p>\n" +
                        "你可阅读《用户协议》与《隐私政策》了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务，拒绝则自动退出应用。</p>\n" +
                        "</html>"
        );
        // The order is user, policy, third-party, so a caller that shows or indexes the entries
        // gets them in that order. The list is a mutable ArrayList shared with whoever calls
        // getProtocolList.
        List<ProtocolInfo> protocolList = new ArrayList<>();
        protocolList.add(ProtocolInfo.obtainUser());
        protocolList.add(ProtocolInfo.obtainPolicy());
        protocolList.add(ProtocolInfo.obtainThirdSDK());
        info.setProtocolList(protocolList);
        return info;
    }

    private static ProtocolResult obtainUser() {
        ProtocolResult info = new ProtocolResult();
        info.setOpened(true);
        info.setName("用户协议");
        // This is the same page as the policy URL, with a query parameter added.
        info.setUrl("https://www.app-host.example/privacy.html?user=2");
        info.setContent(
                "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<h2 style=\"text-align: center;\">用户协议</h2>\n" +
                        "<p>\n" +
                        "    请您充分阅读并理解《用户协议》巴拉巴拉。</p>\n" +
                        "<p>巴拉巴拉巴拉巴拉:</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉巴拉巴拉：</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "</html>"
        );
        return info;
    }

    private static ProtocolResult obtainPolicy() {
        ProtocolResult info = new ProtocolResult();
        info.setOpened(true);
        info.setName("隐私政策");
        info.setUrl("https://www.app-host.example/privacy.html");
        info.setContent(
                "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<h2 style=\"text-align: center;\">隐私政策</h2>\n" +
                        "<p>\n" +
                        "    请您充分阅读并理解《隐私政策》巴拉巴拉。</p>\n" +
                        "<p>巴拉巴拉巴拉巴拉:</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉巴拉巴拉：</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "</html>"
        );
        return info;
    }

    /**
     * Unlike the user and policy results, this sets no URL, so only the inline content is
     * available.
     */
    private static ProtocolResult obtainThirdSDK() {
        ProtocolResult info = new ProtocolResult();
        info.setOpened(true);
        info.setName("第三方信息共享清单");
        info.setContent(
                "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<h2 style=\"text-align: center;\">第三方信息共享清单</h2>\n" +
                        "<p>\n" +
                        "    请您充分阅读并理解《第三方SDK信息》巴拉巴拉。</p>\n" +
                        "<p>巴拉巴拉巴拉巴拉:</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉:</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "<h4>巴拉巴拉巴拉巴拉：</h4>\n" +
                        "<p>巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                        "</html>"
        );
        return info;
    }
}
