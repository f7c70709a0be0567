/*
 * A live player shown in a page, as the floating window sees it: its view and its parameters.
 */
package com.syvonix.lib.applet.pip.floating.live.view

import android.view.View

interface LivePlayerContext {

    /**
     * The player's view in the page, or null when it has none.
     */
    fun getView(): View?

    val params: Params?

    /**
     * @property orientation "horizontal" for a landscape stream, otherwise vertical
     */
    class Params(val orientation: String?)
}
