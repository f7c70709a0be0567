/*
 * Position and size of a native component in dp, relative to its container's top-left corner.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Position(
    var left: Float? = null,
    var top: Float? = null,
    var width: Float? = null,
    var height: Float? = null
)
