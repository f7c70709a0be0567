/*
 * A stateless MediaScannerConnection callback that logs the scanned path and its content Uri when
 * a scan finishes; either value may be null.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.media.MediaScannerConnection
import android.net.Uri

import com.syvonix.lib.applet.modules.log.FLog

object ScanCompletedListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        FLog.d(TAG, "capture scanFile(path=$path, scanUri=$uri)")
    }

    private const val TAG = "VideoPlayer"
}
