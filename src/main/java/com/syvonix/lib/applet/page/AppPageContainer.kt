/*
 * The page container of an applet page: shows the page's core and knows its bars.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import com.syvonix.lib.applet.container.PageContainer
import com.syvonix.lib.applet.pagecore.PageCore

class AppPageContainer(context: Context, private val core: PageCore) : PageContainer(context) {

    var isNavigationBarVisible = true

    /** Height of the page's tab bar in pixels; 0 without one. */
    var tabBarHeight = 0

    init {
        addView(core, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun getPageCore(): PageCore = core
}
