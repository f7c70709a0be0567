// Knows which applets keep their source packed and must unpack a file before it is read.
package com.syvonix.lib.applet.source

object SourceFileChecker {
    private val packedApps = mutableSetOf<String>()

    fun setPacked(appId: String, packed: Boolean) {
        if (packed) packedApps.add(appId) else packedApps.remove(appId)
    }

    fun needsPreparation(appId: String?): Boolean = appId != null && packedApps.contains(appId)
}
