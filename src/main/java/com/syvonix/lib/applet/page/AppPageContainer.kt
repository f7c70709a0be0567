/*
 * The page container of an applet page: shows the page's web view with its core over it, knows
 * its bars, and follows a same-layer video going fullscreen.
 */
package com.syvonix.lib.applet.page

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.syvonix.lib.applet.container.PageContainer
import com.syvonix.lib.applet.pagecore.PageCore

class AppPageContainer(context: Context, private val core: PageCore) : PageContainer(context), FullscreenContainer {

    var isNavigationBarVisible = true

    /** Height of the page's tab bar in pixels; 0 without one. */
    var tabBarHeight = 0

    init {
        val webView = WebView(context)
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        core.pageWebView = webView
        addView(core, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun getPageCore(): PageCore = core

    /** Hides the window's system bars while a same-layer video of the page is fullscreen. */
    override fun refreshSystemUi() {
        val window = (context as? Activity)?.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (core.videoEmbeddedFullScreen) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun refreshLayout() = requestLayout()
}
