/*
 * Hashing helper: MD5 digest of a string as lower-case hex.
 */
package com.syvonix.lib.applet.utils

import java.security.MessageDigest

object HashUtils {

    fun digest(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
