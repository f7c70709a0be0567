/*
 * Page events a page core passes on to its listeners; every method does nothing by default.
 */
package com.syvonix.lib.applet.pagecore

interface PageListener {
    /** The page is closed; closeType says how (for example "navigateBack"). */
    fun onClose(closeType: String) {}

    /** The page comes to the front; openType says how it got there. */
    fun onShow(openType: String) {}

    /** The applet holding the page is minimized. */
    fun onMinimize() {}

    /** The page is popped off the page stack. */
    fun onPop() {}

    /** Another page is pushed above this one. */
    fun onPush() {}
}
