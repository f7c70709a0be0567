/*
 * Receives the result of the PixelCopy request made in VideoView.getCurrentFrame and only logs its
 * result code.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.view.PixelCopy

import com.syvonix.lib.applet.modules.log.FLog

object PixelCopyListener : PixelCopy.OnPixelCopyFinishedListener {

  override fun onPixelCopyFinished(copyResult: Int) {
    FLog.d(TAG, "onPixelCopyFinished $copyResult")
  }

  private const val TAG = "MediaVideoView"
}
