/*
 * Handles the result of the photo album scope request made by captureFrame. With the scope
 * granted, it asks for the runtime write permission and records the outcome for
 * scope.writePhotosAlbum. A grant saves to the album, the second handler falls back to a temp file
 * and the third only records denial. Without the scope, nothing is captured and the capture
 * callback never runs.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.app.Activity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.ext.findActivity
import com.syvonix.lib.applet.modules.ext.requestWritePermission

internal class ScopePermissionCallback(
    private val manager: AppletScopeManager,
    private val saveTask: SaveToAlbumTask,
    private val captureTask: CaptureFileTask,
    private val playerView: VideoPlayerView
) : (Boolean) -> Unit {
    override fun invoke(hasPermission: Boolean) {
        if (hasPermission) {
            requestWritePermission(
                findActivity(playerView.context) as Activity,
                {
                    manager.authResultCallback("scope.writePhotosAlbum", true)
                    saveTask.invoke()
                },
                { _ ->
                    manager.authResultCallback("scope.writePhotosAlbum", false)
                    captureTask.invoke()
                },
                {
                    manager.authResultCallback("scope.writePhotosAlbum", false)
                })
        } else {
            manager.authResultCallback("scope.writePhotosAlbum", false)
        }
    }
}
