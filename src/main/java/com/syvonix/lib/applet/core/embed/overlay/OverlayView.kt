/*
 * A view laid over a native component (for example a cover view over a video player); the player
 * moves these children along when it is replaced.
 */
package com.syvonix.lib.applet.core.embed.overlay

import android.content.Context
import android.widget.FrameLayout

open class OverlayView(context: Context) : FrameLayout(context)
