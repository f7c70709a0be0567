/*
 * Shows the notification of a video playing in the background, with the title, poster and
 * duration and a play/pause action. A tap on the action reports the wanted state to the callback
 * given to start: true to play, false to pause.
 */
package com.syvonix.lib.applet.component.video.player.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.BackgroundTask
import java.io.File
import java.net.URL

class BackgroundPlaybackController(private val host: Host, private val videoPlayerId: String?) {

    /**
     * Read through the host on each use. Registration, unregistration and notifications all go
     * through this one application context, and unregisterReceiver needs the same context that
     * registered the receiver.
     */
    private val context: Context get() = host.activity.applicationContext
    /**
     * The player id makes the action unique per player, so a notification's button reaches only
     * its own receiver. A null id yields the suffix "null".
     */
    private val action = "${host.activity.packageName}.applet.video.BACKGROUND_TOGGLE.$videoPlayerId"
    /**
     * The same player always gets the same id. notify therefore replaces its notification, cancel
     * removes it, and the id also serves as the PendingIntent request code.
     */
    private val notificationId = ("background:$videoPlayerId").hashCode()

    private var title: String? = null
    private var posterUrl: String? = null
    private var posterBitmap: Bitmap? = null
    private var duration = 0
    private var playing = false
    private var callback: ((Boolean) -> Unit)? = null
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The intent's contents are ignored and the stored state is inverted: while playing is
            // true the callback gets false, meaning pause. playing changes only in updateInfo, so
            // a second tap before then reports the same wanted state again.
            callback?.invoke(!playing)
        }
    }

    /** Registers the action receiver if needed and shows the notification with current info. */
    fun start(title: String?, poster: String?, duration: Int, isPlaying: Boolean, callback: (Boolean) -> Unit) {
        // Each start replaces the callback, so only the latest caller hears taps.
        this.callback = callback
        this.duration = duration
        // Keeps repeated start calls from registering the receiver twice.
        if (!registered) {
            ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
            registered = true
        }
        updateInfo(isPlaying, title, poster)
    }

    /** Refreshes the notification; a new poster is loaded off the main thread first. */
    fun updateInfo(isPlaying: Boolean, title: String?, poster: String?) {
        // The state is stored before the poster check, so both branches show the latest title and
        // state.
        this.playing = isPlaying
        this.title = title
        // An unchanged poster, including null to null, redraws with the cached bitmap and is not
        // loaded again.
        if (poster == posterUrl) {
            show()
            return
        }
        posterUrl = poster
        // Drops the old bitmap first, so the previous poster is not shown while the new one loads.
        posterBitmap = null
        show()
        // With a null or empty poster, the notification shows no large icon and no load starts.
        if (poster.isNullOrEmpty()) return
        BackgroundTask.create { loadPoster(poster) }
            .onSuccess {
                // A late result is used only if the poster has not changed meanwhile and release
                // has not run.
                if (posterUrl == poster && registered) {
                    posterBitmap = it
                    show()
                }
            }
            .execute()
    }

    /** Hides the notification; the receiver stays for a later start. */
    fun pause() {
        // Cancels by id and leaves the receiver and callback in place.
        notificationManager().cancel(notificationId)
    }

    fun release() {
        pause()
        // The guard makes a second release call do nothing, since unregistering a receiver that is
        // not registered throws.
        if (registered) {
            context.unregisterReceiver(receiver)
            registered = false
        }
        callback = null
    }

    /**
     * http and https URLs are streamed and decoded. Any other string is treated as a local path,
     * and a missing file gives null, as does undecodable data.
     */
    private fun loadPoster(poster: String): Bitmap? =
        if (URLUtil.isNetworkUrl(poster)) {
            URL(poster).openStream().use { BitmapFactory.decodeStream(it) }
        } else {
            File(poster).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.absolutePath) }
        }

    private fun notificationManager() =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun show() {
        val manager = notificationManager()
        // From API 26 every notification needs a channel. Creating one again with an existing id
        // keeps the existing channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Background playback", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // The explicit package keeps the broadcast inside the app, which the not-exported receiver
        // needs. FLAG_UPDATE_CURRENT reuses the PendingIntent that has the same request code.
        val toggle = PendingIntent.getBroadcast(
            context, notificationId, Intent(action).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // duration is in milliseconds and minutes do not roll into hours. For example, 125000
        // gives "2:05" and 3725000 gives "62:05".
        val seconds = duration / 1000
        // The small icon shows the current state and the action offers the opposite one. The
        // notification is ongoing only while playing, so it can be swiped away when paused.
        builder.setSmallIcon(if (playing) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setContentTitle(title ?: "")
            .setContentText("%d:%02d".format(seconds / 60, seconds % 60))
            .setLargeIcon(posterBitmap)
            .setOngoing(playing)
            .addAction(
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (playing) "Pause" else "Play",
                toggle
            )
        // Reusing the same id replaces the notification already shown.
        manager.notify(notificationId, builder.build())
    }

    private companion object {
        /**
         * All players share this one channel.
         */
        const val CHANNEL_ID = "applet_video_background"
    }
}
