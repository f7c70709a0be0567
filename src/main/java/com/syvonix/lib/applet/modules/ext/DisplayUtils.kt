/*
 * Screen size of the host's activity in pixels.
 */
package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.main.host.Host

object DisplayUtils {
    @JvmStatic
    fun getScreenWidth(host: Host): Int = com.syvonix.lib.applet.modules.ext.getScreenWidth(host.activity)

    @JvmStatic
    fun getScreenHeight(host: Host): Int = com.syvonix.lib.applet.modules.ext.getScreenHeight(host.activity)
}
