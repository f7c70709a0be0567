/*
 * Helpers for dp values read from options, where a missing value counts as 0.
 */
package com.syvonix.lib.applet.modules.ext

object DensityUtils {

    fun orZero(value: Number?): Number = value ?: 0
}
