/*
 * A live pusher shown in a page, as the floating window sees it: its view, and pause and resume
 * of the push.
 */
package com.syvonix.lib.applet.pip.floating.live.view

import android.view.View

interface LivePusherContext {

    /**
     * The pusher's view in the page, or null when it has none.
     */
    fun getView(): View?

    fun pause()

    fun resume()
}
