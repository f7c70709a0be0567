/*
 * Base of a native widget drawn in the same layer as a page's web content. The web engine hands it
 * a surface and rect changes and destroys it; subclasses react by overriding the hooks.
 */
package com.syvonix.lib.applet.page.embedded.base

import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.pagecore.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

abstract class EmbeddedWidget(
    val pageCore: PageCore,
    val params: Map<String, String>,
    val widget: IEmbeddedWidget,
) {

    /**
     * Id of the player this widget shows, or null when none.
     */
    abstract fun playerId(): String?

    open fun onSurfaceCreated(surface: Surface?) {}

    open fun onSurfaceDestroyed(surface: Surface?) {}

    open fun onRectChanged(rect: Rect?) {}

    open fun onDestroy() {}
}
