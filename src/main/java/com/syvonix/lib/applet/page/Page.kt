/*
 * One page of the applet in its host, with the native page core that holds its players.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pagecore.PageCore

class Page(host: Host) {
    /** Set while the page leaves the stack for picture-in-picture, so removing it does not close it. */
    var keepPage = false

    val pageCore = PageCore(host, this)

    /** The page's view, put in the host's content layout while the page is on the stack. */
    val container = AppPageContainer(host.activity, pageCore)
}
