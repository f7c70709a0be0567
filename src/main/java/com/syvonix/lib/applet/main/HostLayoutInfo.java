/*
 * Layout measures of the applet host screen, in pixels: the top offset of the content below the
 * status bar and the height of the navigation bar.
 */
package com.syvonix.lib.applet.main;

public class HostLayoutInfo {
    private final int topOffset;
    private final int navigationBarHeight;

    public HostLayoutInfo(int topOffset, int navigationBarHeight) {
        this.topOffset = topOffset;
        this.navigationBarHeight = navigationBarHeight;
    }

    public int getTopOffset() {
        return topOffset;
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }
}
