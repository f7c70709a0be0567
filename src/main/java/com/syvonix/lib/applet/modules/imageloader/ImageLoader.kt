// Loads a network image into a Bitmap off the main thread and answers on the main thread.
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.net.URL

/**
 * Each load runs on a new background thread that reads the URL's stream into a Bitmap, then posts
 * one callback to the main looper: success with the bitmap, or failure when an exception was
 * thrown or decoding gave null. get ignores its context and returns the one shared instance.
 */
class ImageLoader private constructor() {

    fun load(url: String, callback: BitmapCallback) {
        Thread {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            mainHandler.post {
                if (bitmap != null) callback.onLoadSuccess(bitmap) else callback.onLoadFailure()
            }
        }.start()
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
        private val instance = ImageLoader()

        fun get(context: Context): ImageLoader = instance
    }
}
