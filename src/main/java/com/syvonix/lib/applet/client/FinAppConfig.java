/*
 * Settings the host app gives the applet SDK: UI rules and the video decoder to use.
 */
package com.syvonix.lib.applet.client;

public class FinAppConfig {
    private UIConfig uiConfig = new UIConfig();
    /** A DecoderType name, or null for the default decoder. */
    private String videoDecoderType;

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public void setUiConfig(UIConfig uiConfig) {
        this.uiConfig = uiConfig;
    }

    public String getVideoDecoderType() {
        return videoDecoderType;
    }

    public void setVideoDecoderType(String videoDecoderType) {
        this.videoDecoderType = videoDecoderType;
    }

    public static class UIConfig {
        private boolean hideStatusBarWhenLandscape;

        public boolean isHideStatusBarWhenLandscape() {
            return hideStatusBarWhenLandscape;
        }

        public void setHideStatusBarWhenLandscape(boolean hide) {
            this.hideStatusBarWhenLandscape = hide;
        }
    }
}
