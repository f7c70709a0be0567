/*
 * A page container that can show content fullscreen; asked to refresh its system bars and layout
 * when fullscreen state changes.
 */
package com.syvonix.lib.applet.page

interface FullscreenContainer {
    fun refreshSystemUi()
    fun refreshLayout()
}
