/*
 * String checks for values that may be null.
 */
package com.syvonix.lib.applet.modules.ext

object StringUtils {

    fun isNotNullOrEmpty(value: String?): Boolean = !value.isNullOrEmpty()
}
