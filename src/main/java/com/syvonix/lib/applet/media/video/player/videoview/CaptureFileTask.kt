/*
 * Saves a captured bitmap as a PNG in the applet's temporary write directory on a background task
 * and reports it through the callback. The name is tmp_ plus a hash of a random UUID, so each call
 * writes a new file. On success the callback gets the bitmap, the file, a provider URI, the bitmap
 * size and true.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.graphics.Bitmap
import android.net.Uri
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.modules.ext.ensureDirectoryExists
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import com.syvonix.lib.applet.utils.BackgroundTask
import com.syvonix.lib.applet.utils.HashUtils
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

internal class CaptureFileTask(
    private val bitmap: Bitmap,
    private val playerView: VideoPlayerView,
    private val callback: (Bitmap?, File?, Uri?, Int, Int, Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        val tempDirProvider =
            AppletTempDirProvider.createByAppConfig(playerView.context, playerView.host.appConfig)
        val fileName = "tmp_" + HashUtils.digest(UUID.randomUUID().toString()) + ".png"
        val dst = tempDirProvider.getDirForWrite().let {
            File(it, fileName)
        }
        // PNG is lossless, so the quality value 75 does not change the output.
        BackgroundTask.create {
            // ensure directory exists
            ensureDirectoryExists(dst.parentFile)
            // save file
            FileOutputStream(dst).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 75, out)
            }
            dst
        }.onSuccess {
            val uri = FinAppletFileProvider.getFileUri(playerView.context, it)
            callback(bitmap, dst, uri, bitmap.width, bitmap.height, true)
        }.execute()
    }
}
