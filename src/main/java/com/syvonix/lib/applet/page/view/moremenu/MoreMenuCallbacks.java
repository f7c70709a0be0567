/*
 * Functions waiting for a more-menu click, by callback id; each is taken out once used.
 */
package com.syvonix.lib.applet.page.view.moremenu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MoreMenuCallbacks {
    private static final Map<String, Object> CALLBACKS = new ConcurrentHashMap<>();

    private MoreMenuCallbacks() {
    }

    public static Map<String, Object> getCallbacks() {
        return CALLBACKS;
    }
}
