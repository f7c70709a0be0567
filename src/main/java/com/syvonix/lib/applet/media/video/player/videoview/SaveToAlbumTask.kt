/*
 * Saves a captured bitmap to the shared pictures collection on a background task and reports it
 * through the callback. The folder is named after the app's label. A media scan is requested by
 * broadcast, and below Android 10 also through MediaScannerConnection. The callback is called only
 * when a URI came back, with false as its last argument; errors go to ThrowableLogger.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.BackgroundTask
import com.syvonix.lib.applet.utils.saveToGallery
import java.io.File

internal class SaveToAlbumTask(
    private val bitmap: Bitmap,
    private val playerView: VideoPlayerView,
    private val callback: (Bitmap?, File?, Uri?, Int, Int, Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        BackgroundTask.create {
            val label = playerView.context.applicationInfo.labelRes
            // The label resource is tried first; if it cannot be resolved, the label is read
            // through the package manager.
            val appName =
                try {
                    playerView.context.getString(label)
                } catch (e: Throwable) {
                    playerView.context.packageManager.getApplicationLabel(
                        playerView.context.packageManager.getApplicationInfo(
                            playerView.context.packageName, 0
                        )
                    ).toString()
                        ?: "ScreenShots"
                }
            // This path, Pictures/<app name>/<millis>.jpg, is what the pre-Android 10 scan and the
            // callback receive, and the gallery save uses its name.
            val dst = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                ), appName
            ).let {
                File(
                    it,
                    System.currentTimeMillis().toString() + ".jpg"
                )
            }
            val uri = playerView.context.let {
                bitmap.saveToGallery(
                    it,
                    dst.name,
                    Environment.DIRECTORY_PICTURES,
                    appName
                )
            }
            playerView.context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                MediaScannerConnection.scanFile(
                    playerView.context, arrayOf(dst.absolutePath),
                    arrayOf("image/jpeg"),
                    ScanCompletedListener
                )
            }
            Pair(dst, uri)
        }.onSuccess {
            val file = it.first
            val uri = it.second
            if (uri != null) {
                callback(bitmap, file, uri, bitmap.width, bitmap.height, false)
            } else {
                FLog.d("VideoPlayer", "capture onError uri is null")
            }
        }.onError(ThrowableLogger).execute()
    }
}
