/*
 * Controls drawn over a VideoPlayerView: the poster, a center play button and a bottom bar with
 * play/pause, current time, progress bar, duration, danmu, mute and fullscreen buttons. It reads
 * the player's options for which parts to show, hides the bar 3 s after it was shown while playing,
 * refreshes the progress every 500 ms while playing, and sends its taps to the player. Its touch
 * gestures seek (horizontal drag), set brightness (left edge) and volume (right edge) when vslide
 * is on, and play or pause on a double tap.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.syvonix.lib.applet.modules.ext.findActivity
import com.syvonix.lib.applet.player.gesture.EventSink
import com.syvonix.lib.applet.player.gesture.PlayerUtils.formatTime
import com.syvonix.lib.applet.player.gesture.TouchGestureHandler
import java.io.File
import java.net.URL

/**
 * The view is built only in code, with its player, so it lacks the constructors that layout
 * inflation would need.
 */
@SuppressLint("ViewConstructor")
class VideoControllerView(private val videoPlayer: VideoPlayerView, context: Context) :
    FrameLayout(context), EventSink, TouchGestureHandler.TouchListener {

    private val posterView = ImageView(context)
    private val centerPlayButton = ImageButton(context)
    private val bottomBar = LinearLayout(context)
    private val playButton = ImageButton(context)
    private val currentTimeView = TextView(context)
    private val seekBar = SeekBar(context)
    private val durationView = TextView(context)
    private val danmuButton = TextView(context)
    private val muteButton = ImageButton(context)
    private val fullscreenButton = ImageButton(context)

    /**
     * Kept apart from bottomBar.visibility: with controls off the bar stays GONE while this may
     * still be true, and tap toggling and dispatchControlsToggle go by this flag.
     */
    private var barsVisible = true
    /** Poster source last loaded, so an unchanged poster is not loaded again. */
    private var loadedPoster: String? = null
    /**
     * True while the seek bar or a horizontal drag is in progress; updateProgress then leaves the
     * thumb and time text alone so the 500 ms refresh does not snap them back to the playing
     * position.
     */
    private var dragging = false
    private val gestureHandler = TouchGestureHandler(this)
    /** Position, brightness or volume when the current drag was recognised. */
    private var gestureStart = 0f

    private val hideBarsTask = Runnable { setBarsVisible(false) }
    /**
     * Reposts itself only while the player is still playing, so the chain ends on its own after a
     * pause; callers remove it before posting so only one chain runs.
     */
    private val progressTask = object : Runnable {
        override fun run() {
            updateProgress()
            videoPlayer.onTimeUpdate(videoPlayer.getPosition())
            if (videoPlayer.isPlaying()) postDelayed(this, 500)
        }
    }

    init {
        posterView.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(posterView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        centerPlayButton.setImageResource(android.R.drawable.ic_media_play)
        centerPlayButton.setBackgroundColor(Color.TRANSPARENT)
        // The center button, the bar's play button and a double tap all go through refreshPlayer.
        centerPlayButton.setOnClickListener { videoPlayer.refreshPlayer() }
        addView(centerPlayButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        bottomBar.orientation = LinearLayout.HORIZONTAL
        bottomBar.gravity = Gravity.CENTER_VERTICAL
        // ARGB value: black with alpha 0x66 (102 of 255), a translucent strip over the video.
        bottomBar.setBackgroundColor(0x66000000)
        listOf(playButton, muteButton, fullscreenButton).forEach { it.setBackgroundColor(Color.TRANSPARENT) }
        listOf(currentTimeView, durationView).forEach { it.setTextColor(Color.WHITE) }
        playButton.setOnClickListener {
            videoPlayer.refreshPlayer()
            showBars()
        }
        danmuButton.text = "Danmu"
        danmuButton.setPadding(16, 0, 16, 0)
        danmuButton.setOnClickListener {
            // The toggle is computed from the stored option, and refreshControls then recolors the
            // button from playerOption, so it shows whatever the player stored.
            videoPlayer.setDanmuEnabled(!videoPlayer.playerOption.enableDanmu)
            refreshControls(false)
        }
        muteButton.setOnClickListener {
            videoPlayer.setMute(!videoPlayer.playerOption.muted)
            refreshControls(false)
        }
        fullscreenButton.setOnClickListener {
            // With no videoPlayerService the tap does nothing.
            if (videoPlayer.isFullScreen()) {
                videoPlayer.videoPlayerService?.exitFullscreen()
            } else {
                videoPlayer.videoPlayerService?.enterFullscreen()
            }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags write the time here; updateProgress writes it itself for
                // programmatic changes.
                if (fromUser) currentTimeView.text = formatTime(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                dragging = true
                // The hide timer is cancelled so the bar stays up during the drag;
                // onStopTrackingTouch restarts it through showBars.
                removeCallbacks(hideBarsTask)
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                dragging = false
                // Progress is in milliseconds, because updateProgress sets seekBar.max to the
                // duration in milliseconds.
                videoPlayer.seekTo(bar.progress)
                showBars()
            }
        })
        val wrap = LinearLayout.LayoutParams.WRAP_CONTENT
        bottomBar.addView(playButton, LinearLayout.LayoutParams(wrap, wrap))
        bottomBar.addView(currentTimeView, LinearLayout.LayoutParams(wrap, wrap))
        // Zero width with weight 1 gives the seek bar all the width the other parts leave.
        bottomBar.addView(seekBar, LinearLayout.LayoutParams(0, wrap, 1f))
        bottomBar.addView(durationView, LinearLayout.LayoutParams(wrap, wrap))
        bottomBar.addView(danmuButton, LinearLayout.LayoutParams(wrap, wrap))
        bottomBar.addView(muteButton, LinearLayout.LayoutParams(wrap, wrap))
        bottomBar.addView(fullscreenButton, LinearLayout.LayoutParams(wrap, wrap))
        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        // A tap on the free area toggles the bar.
        setOnClickListener { if (barsVisible) setBarsVisible(false) else showBars() }
        // force shows the bar at creation and starts the hide timer if the player is already
        // playing.
        refreshControls(true)
    }

    fun isBarsVisible(): Boolean = barsVisible

    /**
     * After this the progress refresh restarts only on a play dispatch or reinitialize.
     */
    fun cancelTimers() {
        removeCallbacks(hideBarsTask)
        removeCallbacks(progressTask)
    }

    /** Re-applies every option: visibility of the parts, poster and progress. */
    fun updateOptions() {
        refreshControls(true)
        updatePoster(false)
    }

    /**
     * Shows or hides each part from the options and the play state. force also resets the bar to
     * shown.
     */
    fun refreshControls(force: Boolean) {
        val options = videoPlayer.playerOption
        val controls = options.controls
        val playing = videoPlayer.isPlaying()
        // The center button shows only when controls are on and the player is paused.
        centerPlayButton.visibility =
            if (controls && options.showCenterPlayBtn && !playing) View.VISIBLE else View.GONE
        playButton.visibility = if (options.showPlayBtn) View.VISIBLE else View.GONE
        playButton.setImageResource(
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
        val progressVisibility = if (options.showProgress) View.VISIBLE else View.GONE
        seekBar.visibility = progressVisibility
        currentTimeView.visibility = progressVisibility
        durationView.visibility = progressVisibility
        danmuButton.visibility = if (options.danmuBtn) View.VISIBLE else View.GONE
        danmuButton.setTextColor(if (options.enableDanmu) Color.WHITE else Color.GRAY)
        muteButton.visibility = if (options.showMuteBtn) View.VISIBLE else View.GONE
        muteButton.setImageResource(
            if (options.muted) android.R.drawable.ic_lock_silent_mode else android.R.drawable.ic_lock_silent_mode_off
        )
        fullscreenButton.visibility = if (options.showFullscreenBtn) View.VISIBLE else View.GONE
        fullscreenButton.setImageResource(
            if (videoPlayer.isFullScreen()) android.R.drawable.ic_menu_close_clear_cancel
            else android.R.drawable.ic_menu_crop
        )
        // force shows the bar even when barsVisible was false, but never with controls off.
        bottomBar.visibility = if (controls && (barsVisible || force)) View.VISIBLE else View.GONE
        if (force && controls) showBars()
        updateProgress()
    }

    /** Rebuilds the state after the player got a service; barsVisible keeps the bar as it was. */
    fun reinitialize(barsVisible: Boolean?) {
        // Timers are cancelled first so tasks posted before the new service are not doubled.
        cancelTimers()
        refreshControls(false)
        updatePoster(true)
        // null counts as shown.
        if (barsVisible == false) setBarsVisible(false) else showBars()
        if (videoPlayer.isPlaying()) post(progressTask)
    }

    /** The duration shown may come from the options, so its text is refreshed. */
    fun onDurationChange() {
        updateProgress()
    }

    fun setObjectFitMode(fitMode: String) {
        // Any other value, "contain" included, keeps the whole poster inside the view.
        posterView.scaleType = when (fitMode) {
            "fill" -> ImageView.ScaleType.FIT_XY
            "cover" -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }

    /**
     * Loads the poster (a local path or an http(s) URL) on a worker thread; it shows until the
     * first play. force reloads an unchanged poster.
     */
    fun updatePoster(force: Boolean) {
        val poster = videoPlayer.playerOption.poster
        if (poster.isNullOrEmpty()) {
            loadedPoster = null
            posterView.setImageBitmap(null)
            return
        }
        // An unchanged poster is not reloaded unless forced.
        if (!force && poster == loadedPoster) return
        // Set before the load starts, so a later call with another poster makes this load's result
        // be dropped in the post below.
        loadedPoster = poster
        Thread {
            val bitmap: Bitmap? = try {
                if (poster.startsWith("http://") || poster.startsWith("https://")) {
                    URL(poster).openStream().use { BitmapFactory.decodeStream(it) }
                } else {
                    BitmapFactory.decodeFile(File(poster.removePrefix("file://")).path)
                }
            } catch (e: Exception) {
                // A failed load gives a null bitmap, which clears the image.
                null
            }
            // Back on the UI thread, the bitmap is applied only if the poster is still current;
            // e.g. poster A then B, with A's thread finishing last: loadedPoster is B, so A's
            // bitmap is discarded.
            post { if (loadedPoster == poster) posterView.setImageBitmap(bitmap) }
        }.start()
    }

    /** A drag recognised by the gesture handler is not a tap on the free area. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When the handler consumes an ACTION_UP, the frame gets a cancelled copy instead, so its
        // click handling ends without firing the bar toggle; the copy is recycled after use.
        if (gestureHandler.handleEvent(this, event)) {
            if (event.action == MotionEvent.ACTION_UP) {
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(cancel)
                cancel.recycle()
            }
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDirectionChange(direction: Int) {
        gestureStart = when (direction) {
            1 -> videoPlayer.getPosition().toFloat()
            // A negative screenBrightness means the window follows the system setting, so 0.5 is
            // taken as the start; 0.5 is also used when no activity is found.
            2 -> findActivity(context)?.window?.attributes?.screenBrightness?.takeIf { it >= 0 } ?: 0.5f
            // Volume start is in stream steps, not a fraction.
            3 -> audioManager().getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            else -> gestureStart
        }
    }

    /** 1 previews the seek position, 2 sets the brightness and 3 the volume while dragging. */
    override fun onProgress(direction: Int, progress: Float) {
        // Seeking works without vslide; brightness and volume need it.
        when (direction) {
            1 -> {
                dragging = true
                val target = seekTarget(progress)
                seekBar.progress = target
                currentTimeView.text = formatTime(target)
                showBars()
            }
            2 -> if (videoPlayer.isVslideEnabled()) {
                val window = findActivity(context)?.window ?: return
                val attributes = window.attributes
                // e.g. start 0.5 and progress -0.7 gives -0.2, raised to 0.01, so the screen never
                // goes fully dark.
                attributes.screenBrightness = (gestureStart + progress).coerceIn(0.01f, 1f)
                window.attributes = attributes
            }
            3 -> if (videoPlayer.isVslideEnabled()) {
                val audio = audioManager()
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // progress is a fraction of the maximum steps; e.g. max 15, start 5, progress 0.4
                // gives 5 + 6 = 11. Flag 0 shows no system volume UI.
                val volume = (gestureStart + progress * max).toInt().coerceIn(0, max)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            }
        }
    }

    /** A horizontal drag seeks where it ended; a double tap plays or pauses. */
    override fun onDirectionSettle(direction: Int, progress: Float) {
        when (direction) {
            1 -> {
                // Cleared before seeking so the next updateProgress shows the player's position
                // again.
                dragging = false
                videoPlayer.seekTo(seekTarget(progress))
            }
            4 -> videoPlayer.refreshPlayer()
        }
    }

    /**
     * Drag fraction times the bar's length in ms, added to the start position; e.g. start 30000,
     * max 120000, progress 0.25 gives 60000, clamped to 0..max.
     */
    private fun seekTarget(progress: Float): Int =
        (gestureStart + progress * seekBar.max).toInt().coerceIn(0, seekBar.max)

    private fun audioManager() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    override fun dispatch(type: Int) {
        // Forwards to the vararg form with no extras.
        dispatch(type, *emptyArray<Int?>())
    }

    /** 12 play, 13 pause, 14 stop, 19 completed, 11 prepared, 22 seek. */
    override fun dispatch(type: Int, vararg extra: Int?) {
        when (type) {
            12 -> {
                // The poster hides at play.
                posterView.visibility = View.GONE
                refreshControls(false)
                // Removed before posting so play dispatches do not start a second refresh chain.
                removeCallbacks(progressTask)
                post(progressTask)
                showBars()
            }
            13, 14, 19 -> {
                // On pause, stop or completion both timers stop and the bar is shown with no hide
                // timer; the progress is refreshed once to show the final position.
                removeCallbacks(hideBarsTask)
                removeCallbacks(progressTask)
                refreshControls(false)
                setBarsVisible(true)
                updateProgress()
            }
            11, 22 -> updateProgress()
        }
    }

    private fun showBars() {
        setBarsVisible(true)
        removeCallbacks(hideBarsTask)
        // Hiding is scheduled only while playing, so a paused player keeps the bar.
        if (videoPlayer.isPlaying()) postDelayed(hideBarsTask, 3000)
    }

    private fun setBarsVisible(show: Boolean) {
        // dispatchControlsToggle fires only on a real change, so repeated showBars calls report
        // nothing new.
        val changed = barsVisible != show
        barsVisible = show
        bottomBar.visibility = if (show && videoPlayer.playerOption.controls) View.VISIBLE else View.GONE
        if (changed) videoPlayer.dispatchControlsToggle(show)
    }

    private fun updateProgress() {
        // The option is in seconds, converted to ms; e.g. 90 gives 90000. Zero or negative falls
        // back to the player's duration.
        val optionDuration = videoPlayer.playerOption.duration * 1000
        val duration = if (optionDuration > 0) optionDuration else videoPlayer.getDuration()
        // A negative duration is clamped to 0 for the bar's maximum.
        seekBar.max = duration.coerceAtLeast(0)
        durationView.text = formatTime(duration)
        // While dragging, only the maximum and duration text are refreshed.
        if (!dragging) {
            val position = videoPlayer.getPosition()
            seekBar.progress = position
            currentTimeView.text = formatTime(position)
        }
    }
}
