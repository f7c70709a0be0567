/*
 * Floating window for a live player. attach moves the player's view from the page into this
 * window; detach puts it back where it was. release detaches and reports the close to the owner.
 */
package com.syvonix.lib.applet.pip.floating.live.view

import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.floating.DockableView
import com.syvonix.lib.applet.main.host.Host

/**
 * Each attach first calls detach, so the window holds at most one moved view, then stores the
 * context even when its view is null and nothing moves. It records the view's parent, its index
 * there and its layout params, and shows the view filling the window. detach re-adds the view to
 * that parent at the recorded index, with the saved params when there were any; a view that had no
 * parent is only taken out. detach then clears every record and the context, and release invokes
 * the setOnInternalClose callback, if set, after that.
 */
class LivePlayerView(host: Host) : DockableView(host) {

    private var livePlayerContext: LivePlayerContext? = null

    private var internalCloseCallback: (() -> Unit)? = null
    private var movedView: View? = null
    private var originParent: ViewGroup? = null
    private var originIndex = -1
    private var originParams: ViewGroup.LayoutParams? = null

    fun setOnInternalClose(callback: () -> Unit) {
        this.internalCloseCallback = callback
    }

    fun attach(playerContext: LivePlayerContext) {
        detach()
        livePlayerContext = playerContext
        val view = playerContext.getView() ?: return
        originParent = view.parent as? ViewGroup
        originIndex = originParent?.indexOfChild(view) ?: -1
        originParams = view.layoutParams
        originParent?.removeView(view)
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        movedView = view
    }

    fun detach() {
        movedView?.let { view ->
            removeView(view)
            val parent = originParent
            if (parent != null) {
                val params = originParams
                if (params != null) parent.addView(view, originIndex, params) else parent.addView(view, originIndex)
            }
        }
        movedView = null
        originParent = null
        originParams = null
        originIndex = -1
        livePlayerContext = null
    }

    fun release() {
        detach()
        internalCloseCallback?.invoke()
    }
}
