/*
 * Lifecycle hooks for a view that lives in a page: the first time it is attached to a window and
 * when it is detached for good. bind connects a view's attach state to these hooks.
 */
package com.syvonix.lib.applet.page

import android.view.View
import com.syvonix.lib.applet.pagecore.PageCore

interface ViewLifecycle {

    fun onAttachedToWindowByFirstAdd() {}

    fun onDetachedFromWindowByDestroy() {}

    /**
     * Whether the view should outlive the given page; false by default.
     */
    fun shouldKeepAlive(pageCore: PageCore): Boolean = false

    companion object {
        /**
         * Calls onAttachedToWindowByFirstAdd on the view's first attach only, and
         * onDetachedFromWindowByDestroy on each detach.
         */
        fun <T> bind(view: T) where T : View, T : ViewLifecycle {
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                private var attachedOnce = false

                override fun onViewAttachedToWindow(v: View) {
                    if (attachedOnce) return
                    attachedOnce = true
                    view.onAttachedToWindowByFirstAdd()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    view.onDetachedFromWindowByDestroy()
                }
            })
        }
    }
}
