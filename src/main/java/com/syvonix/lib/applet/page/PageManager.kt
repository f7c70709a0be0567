// The stack of the applet's pages in one host; the last page is the one shown.
package com.syvonix.lib.applet.page

import android.view.ViewGroup
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.pagecore.PageCore

class PageManager {
    private val pages = mutableListOf<Page>()

    fun addPage(page: Page) {
        pages.remove(page)
        pages.add(page)
    }

    fun currentPage(): Page? = pages.lastOrNull()

    /** The page under the current one, shown again when the current one is popped. */
    fun previousPage(): Page? = pages.getOrNull(pages.size - 2)

    /** Takes the page off the stack; it is closed unless it is marked keepPage. */
    fun removePage(page: Page) {
        pages.remove(page)
        if (!page.keepPage) close(page, "removed")
    }

    /** Closes the page and takes it off the stack. */
    fun destroyPage(page: Page?) {
        page ?: return
        pages.remove(page)
        close(page, "destroyed")
    }

    /** Closes every page on the stack, as the host ends. */
    fun destroyAll() = pages.toList().forEach { destroyPage(it) }

    private fun close(page: Page, closeType: String) {
        page.pageCore.onClose(closeType)
        (page.container.parent as? ViewGroup)?.removeView(page.container)
    }

    /** Puts the page of the page core back on top and shows it. */
    fun bringToFront(pageCore: PageCore?) {
        pageCore ?: return
        currentPage()?.takeIf { it !== pageCore.page }?.pageCore?.onPush()
        addPage(pageCore.page)
        pageCore.page.keepPage = false
        (pageCore.host as? AppHost)?.setPageContainer(pageCore.page.container)
        pageCore.onShow("bringToFront")
    }
}
