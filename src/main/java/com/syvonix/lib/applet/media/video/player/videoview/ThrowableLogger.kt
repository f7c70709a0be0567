/*
 * An error handler usable as a Kotlin (Throwable) -> Unit function; invoking it logs the throwable
 * and prints its stack trace.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import com.syvonix.lib.applet.modules.log.FLog

object ThrowableLogger : Function1<Throwable, Unit> {

  override fun invoke(throwable: Throwable) {
    logError(throwable)
  }

  fun logError(throwable: Throwable) {
    FLog.d(TAG, "capture onError $throwable")
    throwable.printStackTrace()
  }

  private const val TAG = "VideoPlayer"
}
