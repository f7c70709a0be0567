/*
 * Number and string helpers that turn missing values into defaults.
 */
package com.syvonix.lib.applet.modules.ext

fun Int?.orZero(): Int = this ?: 0

/** A time value already counted in milliseconds, as an Int; null counts as 0. */
fun Number?.toMillisValue(): Int = this?.toInt() ?: 0

fun String?.toNonNullString(): String = this ?: ""
