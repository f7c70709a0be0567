/*
 * File helpers.
 */
package com.syvonix.lib.applet.modules.ext

import java.io.File

/** Creates the directory and its parents when missing; a null directory is ignored. */
fun ensureDirectoryExists(dir: File?): Boolean {
    if (dir == null) return false
    return dir.isDirectory || dir.mkdirs()
}
