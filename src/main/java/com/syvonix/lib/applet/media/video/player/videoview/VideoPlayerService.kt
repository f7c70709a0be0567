/*
 * Drives one video player for a host page. It picks a decoder and owns the IMediaControl built
 * from it. It tracks a numeric playback state and reports changes as integer event codes through a
 * CompositeEmitter to registered EventSink listeners. Outside calls such as loadSource,
 * handlePlayerAction, seekTo and the fullscreen and background methods feed into the media
 * control, while the IMediaCallback methods feed results back into updateState and the emitter.
 * handlePlayerAction is the shared toggle that lifecycle, navigation, autoplay and background
 * paths go through. A lifecycle observer registered at construction pauses and resumes around
 * activity stop and resume, and destroy releases the media and unregisters it.
 */
package com.syvonix.lib.applet.media.video.player.videoview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.view.Surface
import android.webkit.URLUtil
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.player.gesture.CompositeEmitter
import com.syvonix.lib.applet.player.gesture.EventSink
import com.syvonix.lib.applet.player.gesture.PlayerUtils
import com.syvonix.lib.applet.component.video.player.background.BackgroundPlaybackController
import com.syvonix.lib.applet.component.video.player.state.PlaybackHelper
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.enum_.DecoderType
import com.syvonix.lib.applet.media.video.player.factory.AndroidMediaFactory
import com.syvonix.lib.applet.media.video.player.factory.MediaFactory
import com.syvonix.lib.applet.media.video.player.media.AndroidMedia
import com.syvonix.lib.applet.media.video.player.media.BaseMedia
import com.syvonix.lib.applet.media.video.player.media.IMediaCallback
import com.syvonix.lib.applet.media.video.player.media.IMediaControl
import com.syvonix.lib.applet.media.video.player.model.PlayerOptions
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.isPermissionDeclared
import com.syvonix.lib.applet.modules.ext.toMillisValue
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.HandlerUtils

/**
 * options is kept by reference and its fields are read when each method runs. Only muted,
 * direction and the initial resume position are copied into fields of their own.
 */
class VideoPlayerService(
    private val host: Host,
    private val pageId: Int,
    private val options: PlayerOptions,
) : IMediaCallback {

    companion object {
        private const val TAG = "VideoPlayerService"
    }

    /**
     * Most recent surface handed in. preparePlayback reattaches it before each prepare, so a
     * surface set earlier survives a re-prepare.
     */
    private var surface: Surface? = null
    /**
     * At most one pending callback for whenSurfaceReady; attachSurface runs it once and clears it.
     */
    private var surfaceCallback: ((Surface) -> Unit)? = null
    private val mediaControl: IMediaControl

    /**
     * videoView is consulted for same-layer rendering and its control background. videoPlayer is a
     * separate reference used for option forwarding, danmaku and the surface check in
     * onSurfaceDestroyed.
     */
    private var videoView: VideoPlayerView? = null
    private var videoPlayer: VideoPlayerView? = null

    // 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 stopped, 6 completed, 7 error
    private var playerState: Int = 0
    /**
     * Last buffering fraction from the media; used to drop repeated updates and to cap seeks when
     * offline.
     */
    private var bufferPercent = 0.0f
    /**
     * Milliseconds to seek to on the next onPrepared. It is assigned in init from initialTime,
     * saved from currentPosition on error, and reset by releasePlayer.
     */
    private var resumePosition: Int
    /**
     * Read by onSeekComplete to decide whether to send event 21; each active seekTo call sets it.
     */
    private var reportSeek = true

    /**
     * Updated by the focus listener and by abandonAudioFocus, and read only through
     * isAudioFocusLost.
     */
    private var audioFocusLost = false
    private lateinit var audioManager: AudioManager
    private lateinit var audioFocusListener: AudioManager.OnAudioFocusChangeListener
    /**
     * Created lazily by startBackgroundPlayback and released in releasePlayer.
     */
    private var backgroundPlayer: BackgroundPlaybackController? = null
    /**
     * Set by setBackgroundEnabled and startBackgroundPlayback, and cleared only by
     * endBackgroundPlayback.
     */
    private var inBackground = false
    private var poster: Bitmap? = null

    private var eventSender = CompositeEmitter()

    /**
     * Reapplied to the media in every onPrepared, so a fresh prepare keeps the mute setting.
     */
    private var muted = options.muted
    private var speed = 1F

    /**
     * Registered on the host lifecycle in init and removed in destroy. As a property initializer
     * declared above init, it already exists when init registers it.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {

        override fun onPause() {
            super.onPause()
            FLog.d(TAG, "Activity onPause...")
            activityPaused = true
        }

        // Pauses only when playing outside background mode, and only if the app went to the
        // background or autoPauseIfOpenNative is set. autoPaused lets onResume undo the pause.
        // Audio focus is abandoned for any playing foreground player that stops, even when no
        // pause happens.
        override fun onStop() {
            super.onStop()
            FLog.d(TAG, "Activity onStop...")
            if (!inBackground && isPlaying) {
                if (ActivityUtils.isAppInBackground(host.activity)) {
                    handlePlayerAction()
                    autoPaused = true
                } else if (options.autoPauseIfOpenNative) {
                    handlePlayerAction()
                    autoPaused = true
                }
                abandonAudioFocus()
            }

            // Restarts the background controller with the current title, poster, duration and
            // playing flag, but only in background mode.
            refreshBackgroundPlayer()
        }

        // In background mode the controller is paused, and playback is toggled back on only if it
        // was auto-paused and is not playing. Otherwise only an auto-pause still in paused state 4
        // is resumed, so a user pause is left alone. autoPaused is cleared in every case.
        override fun onResume() {
            super.onResume()
            FLog.d(TAG, "Activity onResume...")
            activityPaused = false

            if (inBackground) {
                pauseBackgroundPlayback()
                if (isPlaying.not() && autoPaused) {
                    handlePlayerAction()
                }
            } else if (autoPaused && playerState == 4) {
                handlePlayerAction()
            }

            autoPaused = false
        }

        override fun onDestroy() {
            super.onDestroy()
        }
    }

    /**
     * A null value falls back to options.direction in enterFullscreen.
     */
    private var direction = options.direction

    /**
     * True between onPause and onResume; autoplay and onCompletion consult it.
     */
    private var activityPaused = false

    /**
     * True between onNavigateAway and onNavigateBack; it blocks autoplay when autoPauseIfNavigate
     * is set.
     */
    private var navigating = false

    /**
     * Marks a pause made by lifecycle, navigation or the background controller, so the matching
     * resume path restarts only that pause. Callers can also set it through setAutoPaused.
     */
    private var autoPaused = false

    /**
     * Frame size from onVideoSizeChanged. It is zero until known and after releasePlayer, and it
     * drives the auto fullscreen orientation.
     */
    private var videoWidth = 0

    private var videoHeight = 0

    // 101 means fullscreen
    private var orientation = 100

    /**
     * Applies one changed option by name and ignores unlisted names. Display options go straight
     * to videoPlayer. For direction the new value is read from options, not from value.
     */
    fun dispatchOptionsValueChanged(name: String, value: Any?) {
        FLog.d(TAG, "dispatchOptionsValueChanged(name=$name, value=$value)")
        when (name) {
            "direction" -> direction = options.direction
            "src" -> loadSource()
            "muted" -> setMuted(value as Boolean)
            "initialTime" -> {
                // initialTime arrives in seconds as a Float, so 2.5 becomes 2500 ms. Non-Float or
                // non-positive values are ignored. The position is stored for the next onPrepared
                // and is sought at once only in prepared state 2.
                val initialTime = (value as? Float)?.let { (it * 1000).toInt() } ?: 0
                if (initialTime > 0) {
                    resumePosition = initialTime
                    if (playerState == 2) {
                        seekTo(initialTime)
                    }
                }
            }

            "autoplay" -> {
                (value as Boolean).let {
                    // Turning autoplay on starts a player that is not playing; turning it off does
                    // not pause.
                    if (isPlaying.not() && it) {
                        handlePlayerAction()
                    }
                }
            }

            "backgroundPoster" -> {
                // Refreshes the controller's info only in background mode, always passing false as
                // the playing flag.
                if (inBackground) {
                    backgroundPlayer?.updateInfo(
                        false,
                        options.title,
                        options.getBackgroundPoster(host)
                    )
                }
            }
            "duration","objectFit", "enableDanmu", "danmuList","poster", "controls", "style", "position" -> videoPlayer?.dispatchOptionChanged(name, value)
        }
    }

    init {
        // Plugin decoders are looked up by class name at runtime; a missing class falls back to
        // AndroidMedia.
        val decoderClass = when (options.decoderType) {
            DecoderType.EXO_PLAYER -> loadMediaClass("com.syvonix.finclip.plugins.media.player.ijk.ExoMedia")
            DecoderType.IJK_PLAYER -> loadMediaClass("com.syvonix.finclip.plugins.media.player.ijk.IjkMedia")
            else -> AndroidMedia::class.java
        }

        // mediaControl is a val with no initializer, so it must be assigned here before any method
        // touches the media.
        mediaControl = createMediaControl(this, decoderClass)

        // Seconds to milliseconds, truncated: 1.25 becomes 1250.
        resumePosition = (options.initialTime * 1000).toInt()

        initAudioFocus()

        host.lifecycleRegistry.addObserver(lifecycleObserver)

        audioFocusLost = true
    }

    fun setVideoView(videoView: VideoPlayerView?) {
        this.videoView = videoView
    }

    fun getVideoView(): VideoPlayerView? = this.videoView

    /**
     * Only records focus changes in audioFocusLost and does not pause or resume playback. A gain
     * clears the flag, and every kind of loss, transient or not, sets it.
     */
    private fun initAudioFocus() {
        audioManager = host.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN -> {
                    audioFocusLost = false
                }

                AudioManager.AUDIOFOCUS_LOSS -> {
                    audioFocusLost = true
                }

                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    audioFocusLost = true
                }
            }
        }
    }

    /**
     * Only ClassNotFoundException falls back to AndroidMedia. The returned class is mapped to a
     * factory by name in createMediaFactory.
     */
    private fun loadMediaClass(className: String): Class<out BaseMedia> {
        return try {
            @Suppress("UNCHECKED_CAST")
            Class.forName(className) as Class<out BaseMedia>
        } catch (e: ClassNotFoundException) {
            FLog.w(TAG, "解码器类 $className 不存在，使用默认AndroidMedia")
            AndroidMedia::class.java
        }
    }

    /**
     * Same-layer views get a black control background that clearControlBackground removes after
     * preparation. The stored surface is reattached first. State 1 and event 10 are recorded only
     * when doPrepare reports success.
     */
    private fun preparePlayback() {
        if (videoView?.isSameLayer() == true) {
            videoView?.controlView?.setBackgroundColor(Color.BLACK)
        }
        mediaControl.setSurface(surface)
        if (mediaControl.doPrepare(host.activity, options.src, null, null)) {
            updateState(1)
            eventSender.dispatch(10)
        }
    }

    private fun retryPrepare() {
        preparePlayback()
    }

    /**
     * setSurface both stores and attaches the surface. bindSurface below only attaches, so a later
     * prepare still uses the stored surface.
     */
    fun setSurface(surface: Surface?) {
        this@VideoPlayerService.surface = surface
        mediaControl.setSurface(surface)
    }

    fun getSurface(): Surface? = surface

    fun bindSurface(surface: Surface?) {
        mediaControl.setSurface(surface)
    }

    /**
     * Gate for background playback. On API 28+ with a target of 28+, a manifest without
     * FOREGROUND_SERVICE ends with event 17 carrying 1001 and background mode stays off.
     * Notification permission is needed on API 33+ or when isHarmonyOs is true. If it is needed
     * and missing, a request starts; otherwise background mode is enabled at once.
     */
    @SuppressLint("InlinedApi")
    fun checkNotificationPermission() {
        // Android 9+ 需要前台服务权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && host.activity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.P) {
            if (host.activity.isPermissionDeclared(Manifest.permission.FOREGROUND_SERVICE).not()) {
                FLog.e(
                    TAG,
                    "No permission(Manifest.permission.FOREGROUND_SERVICE) declared in manifest file"
                )
                eventSender.dispatch(17, 1001)
                return
            }
        }

        // Android 13+ 或 HarmonyOS 4.2+ 需要通知权限
        val needRequestPermission = if (Build.VERSION.SDK_INT >= 33) {
            true
        } else {
            isHarmonyOs()
        }
        FLog.d(
            TAG,
            "needRequestPermission = $needRequestPermission (Android13+: ${Build.VERSION.SDK_INT >= 33}, HarmonyOS4.2+: ${isHarmonyOs()})"
        )
        if (needRequestPermission && ContextCompat.checkSelfPermission(
                host.activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            FLog.w(TAG, "POST_NOTIFICATIONS permission not granted")
            requestNotificationPermission()
            return
        }

        setBackgroundEnabled()
    }

    /**
     * 检测是否是 HarmonyOS 4.2+
     */
    private fun isHarmonyOs(): Boolean {
        return try {
            val manufacturer = Build.MANUFACTURER.lowercase()
            if (!manufacturer.contains("huawei")) {
                return false
            }

            val harmonyVersion = Build.VERSION.INCREMENTAL
            val version = parseHarmonyVersion(harmonyVersion)
            FLog.d(
                TAG,
                "HarmonyOS detected, version: $version, INCREMENTAL: $harmonyVersion"
            )
            version >= 4.2
        } catch (e: Exception) {
            FLog.e(TAG, "Failed to detect HarmonyOS version", e)
            false
        }
    }

    /**
     * Strips a leading 1 followed by zeros, then adds the first field to the second divided by
     * ten. For example 104.2.0 becomes 4.2.0, which gives 4.2. Fewer than two fields gives 0.0,
     * and an unparsable field counts as 0.
     */
    private fun parseHarmonyVersion(version: String): Double {
        return try {
            val cleanVersion = Regex("^10+").replaceFirst(version, "")
            val parts = cleanVersion.split(".")
            if (parts.size >= 2) {
                val major = parts[0].toDoubleOrNull() ?: 0.0
                val minor = parts[1].toDoubleOrNull() ?: 0.0
                major + (minor / 10.0)
            } else {
                0.0
            }
        } catch (e: Exception) {
            FLog.e(TAG, "Failed to extract HarmonyOS version", e)
            0.0
        }
    }

    /**
     * 请求通知权限
     */
    private fun requestNotificationPermission() {
        FLog.d(TAG, "requestNotificationPermission called")
        try {
            val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                host.activity,
                Manifest.permission.POST_NOTIFICATIONS
            )
            if (shouldShowRationale) {
                setBackgroundEnabled()
            } else {
                requestPermissionFromFramework(host.activity)
            }
        } catch (e: Exception) {
            FLog.e(TAG, "Failed to request notification permission", e)
        }
    }

    /**
     * 使用框架的权限请求系统
     */
    private fun requestPermissionFromFramework(activity: Activity) {
        try {
            askForPermissions(activity, null, Manifest.permission.POST_NOTIFICATIONS)
                .onGranted {
                    FLog.d(TAG, "Notification permission granted via framework")
                    setBackgroundEnabled()
                }
                .onDenied { deniedPermissions: Array<String> ->
                    FLog.w(
                        TAG,
                        "Notification permission denied via framework: $deniedPermissions"
                    )
                    setBackgroundEnabled()
                }
                .go()
        } catch (e: Exception) {
            FLog.e(TAG, "Failed to request permission with framework", e)
        }
    }

    /**
     * Only sets the flag and sends event 24. The controller itself starts later in
     * startBackgroundPlayback.
     */
    private fun setBackgroundEnabled() {
        inBackground = true
        eventSender.dispatch(24)
    }

    /**
     * Any existing backgroundPlayer stays; only releasePlayer releases it.
     */
    fun endBackgroundPlayback() {
        inBackground = false
        eventSender.dispatch(25)
        poster = null
    }

    /**
     * An empty src moves to error state 7 with no event, and a src with the shown prefix also
     * sends event 17 with 1000. Any other src is registered, state resets to 0, and a prepare
     * starts.
     */
    fun loadSource() {
        if (options.src.isEmpty()) {
            FLog.i(TAG, "Video URL is null or empty, skipping playback")
            updateState(7)
            return
        }
        if (options.src.startsWith("src not exists@")) {
            updateState(7)
            eventSender.dispatch(17, 1000)
            return
        }
        setDataSource(options.src)
        retryPrepare()
    }

    /**
     * Listeners and the lifecycle observer stay registered; destroy removes them. resumePosition
     * goes back to initialTime.
     */
    fun releasePlayer() {
        backgroundPlayer?.release()
        backgroundPlayer = null
        mediaControl.release()
        resetPlaybackState()
        eventSender.dispatch(88)
        poster = null
    }

    /**
     * Final teardown: afterwards no events reach listeners and lifecycle callbacks stop arriving.
     */
    fun destroy() {
        releasePlayer()
        abandonAudioFocus()
        eventSender.clearListeners()
        videoPlayer = null
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    /**
     * The stored surface is always dropped, but the media keeps its current surface while
     * videoPlayer reports isAlive true.
     */
    fun onSurfaceDestroyed() {
        surface = null
        if (videoPlayer?.isAlive() != true) {
            mediaControl.setSurface(null)
        }
    }

    /**
     * Completes a pending whenSurfaceReady request; the callback runs at most once.
     */
    fun attachSurface(surface: Surface) {
        this.surface = surface
        // set surface
        mediaControl.setSurface(surface)
        surfaceCallback?.invoke(surface)
        // clear later
        surfaceCallback = null
    }

    /**
     * Runs the callback immediately when a surface is known; otherwise it replaces any earlier
     * pending callback.
     */
    fun whenSurfaceReady(callback: (surface: Surface) -> Unit) {
        if (surface == null) {
            surfaceCallback = callback
        } else {
            surface?.let(callback)
        }
    }

    fun refreshBackgroundPlayer() {
        if (inBackground) {
            startBackgroundPlayback()
        }
    }

    /**
     * Each command is paired with its state update and event, so state and events follow commands
     * issued here, not confirmations from the media.
     */
    fun pausePlayback() {
        mediaControl.doPause()
        updateState(4)
        eventSender.dispatch(13)
    }

    private fun resumePlayback() {
        mediaControl.doPlay()
        updateState(3)
        eventSender.dispatch(12)
    }

    /**
     * Skips when already stopped at position 0. Otherwise it pauses if playing, rewinds without a
     * seek-complete event, then records state 5. The rewind only happens in an active state, but
     * state 5 is recorded either way.
     */
    private fun stopPlayback() {
        if (playerState != 5 || currentPosition != 0) {
            if (isPlaying) {
                mediaControl.doPause()
            }
            seekTo(0, false)
            updateState(5)
            eventSender.dispatch(14)
        }
    }

    fun pauseBackgroundPlayback() {
        if (inBackground) {
            backgroundPlayer?.pause()
        }
    }

    /**
     * Creates the controller on first use and restarts it with current info on each call. When the
     * controller's callback passes false, autoPaused is set first. Either way it then toggles
     * through handlePlayerAction, so the effect depends on the current state.
     */
    private fun startBackgroundPlayback(withVideoView: Boolean = false) {
        if (backgroundPlayer == null) {
            backgroundPlayer = BackgroundPlaybackController(host, options.videoPlayerId)
        }

        backgroundPlayer?.start(
            title = options.title,
            poster = options.getBackgroundPoster(host),
            duration = duration,
            isPlaying = isPlaying
        ) { play ->
            if (!play) {
                autoPaused = true
            }

            handlePlayerAction()
        }.also {
            inBackground = true
            eventSender.dispatch(24)

            FLog.d(TAG, "Background playback started successfully")
        }
    }

    /**
     * Only a grant is logged; audioFocusLost changes later through the listener, not from this
     * result.
     */
    fun requestAudioFocus() {
        val result = audioManager.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        when (result) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                FLog.i(TAG, "requestAudioFocus result:$result")
            }

            else -> {}
        }
    }

    /**
     * Marks focus as lost right away instead of waiting for the listener.
     */
    fun abandonAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusListener)
        audioFocusLost = true
    }

    /**
     * A null direction falls back to options.direction, and then to the auto rule in
     * getFullscreenOrientation.
     */
    fun enterFullscreen() {
        FLog.d(TAG, "requestFullScreenAction currentPosition = $currentPosition")
        PlayerWindowManager.startFullscreenMode(
            host = host,
            pageId = pageId,
            videoPlayerId = options.videoPlayerId,
            orientation = getFullscreenOrientation(direction ?: options.direction)
        )
    }

    /**
     * The caller's direction is used as given; null selects the auto rule.
     */
    fun enterFullscreen(direction: Int?) {
        PlayerWindowManager.startFullscreenMode(
            host = host,
            pageId = pageId,
            videoPlayerId = options.videoPlayerId,
            orientation = getFullscreenOrientation(direction)
        )
    }

    fun exitFullscreen() {
        FLog.d(TAG, "exitFullScreenAction currentPosition = $currentPosition")
        PlayerWindowManager.stopFullscreenMode(host = host)
    }

    fun addListener(sink: EventSink) {
        eventSender.addListener(sink)
    }

    fun removeListener(sink: EventSink) {
        eventSender.removeListener(sink)
    }

    fun clearListeners() {
        eventSender.clearListeners()
    }

    /**
     * The State variants read playerState, while the others ask the media's isPlaying. The two can
     * differ, for example in preparing state 1, where the media is not playing yet.
     */
    fun handleIfPlayingState() {
        if (playerState == 3) {
            handlePlayerAction()
        }
    }

    fun handleIfPlaying() {
        if (isPlaying) {
            handlePlayerAction()
        }
    }

    fun handleIfNotPlayingState() {
        if (playerState != 3) {
            handlePlayerAction()
        }
    }

    fun handleIfNotPlaying() {
        if (!isPlaying) {
            handlePlayerAction()
        }
    }

    /**
     * Idle prepares, and prepared, paused, stopped or completed play. Playing pauses unless
     * skipPause is set, and error re-prepares. In preparing state 1, each call adds a one-shot
     * listener that waits for code 2, calls autoplay(true) and removes itself.
     */
    fun handlePlayerAction(skipPause: Boolean = false) {
        when (playerState) {
            0 -> {
                retryPrepare()
            }
            1 -> {
                addListener(object : EventSink {
                    override fun dispatch(code: Int) {
                        if (code == 2) {
                            autoplay(true)
                            removeListener(this)
                        }
                    }
                })
            }
            2, 4, 5, 6 -> {
                resumePlayback()
            }

            3 -> {
                if (!skipPause) {
                    pausePlayback()
                }
            }

            7 -> {
                preparePlayback()
            }
        }
        FLog.d(TAG, "${videoPlayer?.playerOption?.videoPlayerId} handlePlayerAction" + " currentState : $playerState")
    }

    /**
     * Discards a position saved by onError or set by an initialTime change.
     */
    fun resetInitialTime() {
        resumePosition = (options.initialTime * 1000).toInt()
    }

    fun stopPlayer() {
        stopPlayback()
    }

    /**
     * Seconds from the caller, milliseconds to seekTo: 12 becomes 12000.
     */
    fun seekAction(position: Int) {
        FLog.d(TAG, "seekAction position= $position")
        seekTo(position * 1000)
    }

    /**
     * Sends the current playing flag to the controller; has no effect outside background mode.
     */
    fun updateBackgroundInfo() {
        if (inBackground) {
            backgroundPlayer?.updateInfo(isPlaying, options.title, options.getBackgroundPoster(host))
        }
    }

    /**
     * Fullscreen is tracked only by the value given to setOrientation; the fullscreen methods here
     * do not change it.
     */
    fun isFullscreen(): Boolean {
        return orientation == 101
    }

    fun getOrientation(): Int = orientation

    fun setOrientation(orientation: Int) {
        this@VideoPlayerService.orientation = orientation
    }

    fun isInBackground(): Boolean {
        return inBackground
    }

    fun isAudioFocusLost(): Boolean {
        return audioFocusLost
    }

    fun isAutoPaused(): Boolean = autoPaused

    fun setAutoPaused(autoPaused: Boolean) {
        this@VideoPlayerService.autoPaused = autoPaused
    }

    /**
     * Pauses only when playing and autoPauseIfNavigate is set, marking the pause for
     * onNavigateBack.
     */
    fun onNavigateAway() {
        navigating = true
        if (isPlaying && options.autoPauseIfNavigate) {
            handlePlayerAction()
            autoPaused = true
        }
    }

    /**
     * Restarts only an auto-pause that is still in paused state 4, and clears autoPaused either
     * way.
     */
    fun onNavigateBack() {
        navigating = false
        if (autoPaused && playerState == 4 && (options.autoPauseIfNavigate)) {
            handlePlayerAction()
        }
        autoPaused = false
    }

    /**
     * Mute maps to volume 0 on both channels and unmute to full volume 1, whatever the level was
     * before.
     */
    private fun setMutedVolume(muted: Boolean) {
        this@VideoPlayerService.muted = muted
        // Volume range: 0.0 to 1.0
        val volume = if (muted) 0.0f else 1.0f
        mediaControl.setVolume(volume, volume)
    }

    /**
     * Clamps to 0.25 to 2.0, so 3.0 becomes 2.0 and 0.1 becomes 0.25. If the media rejects a speed
     * other than 1.0, speed falls back to 1.0 and the media is set to it. The returned value is
     * still the rejected result.
     */
    private fun setPlaybackSpeed(rate: Float): Boolean {
        val clampedRate = rate.coerceIn(0.25F, 2.0F)
        speed = clampedRate

        return when (clampedRate) {
            1.0F -> mediaControl.setSpeed(clampedRate)
            else -> mediaControl.setSpeed(clampedRate).also { result ->
                if (!result) {
                    speed = 1.0F
                    mediaControl.setSpeed(speed)
                }
            }
        }
    }

    /**
     * State resets to idle 0, so the next handlePlayerAction prepares the new source.
     */
    private fun setDataSource(videoSource: String) {
        PlaybackHelper.onSourceChanged(videoSource)
        updateState(0)
    }

    /**
     * With the size back at 0x0, auto fullscreen picks landscape until a new size arrives.
     */
    private fun resetPlaybackState() {
        videoWidth = 0
        videoHeight = 0
        resumePosition = (options.initialTime * 1000).toInt()
    }

    /**
     * Buffering start and end carry the position in milliseconds at that moment.
     */
    private fun handleMediaInfo(what: Int) {
        when (what) {
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                // 开始渲染视频
                FLog.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START")
                eventSender.dispatch(23)
            }

            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                // 开始缓冲
                eventSender.dispatch(15, currentPosition)
            }

            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                // 缓冲结束
                eventSender.dispatch(16, currentPosition)
            }
        }
    }

    /**
     * Called from onInfo, this one info combination is routed into the full onError path.
     */
    private fun handleMediaError(what: Int, extra: Int) {
        // 804/805: audio/video not playing, reported with an IO error
        if ((what == 804 || what == 805) && extra == MediaPlayer.MEDIA_ERROR_IO) {
            onError(mediaControl, what, extra)
        }
    }

    /**
     * Only what is checked, not extra. These codes return from onError before any state change.
     */
    private fun isIgnorableError(what: Int, extra: Int): Boolean {
        return what == 38 || what == -38 || what == -19
    }

    /**
     * Both are read from the media on each access.
     */
    val currentPosition: Int get() = mediaControl.currentPosition

    val duration: Int get() = mediaControl.duration

    /**
     * Only for same-layer views with a known size: it clears the black background 500 ms later on
     * the main thread and redraws.
     */
    private fun clearControlBackground(iMediaControl: IMediaControl) {
        if (videoView?.isSameLayer() == true && (iMediaControl.videowidth > 0 || iMediaControl.videoHeight > 0)) {
            HandlerUtils.getMainHandler().postDelayed(
                {
                    videoView?.controlView?.setBackgroundColor(Color.TRANSPARENT)
                    videoView?.redrawIfSameLayer()
                },
                500L
            )
        }
    }

    /**
     * Anything other than 0, 90 or -90, including null, uses the video size. A 720x1280 video
     * gives portrait; 1280x720 or an unknown 0x0 gives landscape.
     */
    private fun getFullscreenOrientation(direction: Int?): Int {
        val result = when {
            direction == 0 -> {
                // 竖屏
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            direction == 90 -> {
                // 左横屏
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            direction == -90 -> {
                // 右横屏
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }

            else -> {
                // auto，根据视频宽高判断竖屏还是横屏
                if (videoWidth < videoHeight) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
        FLog.d(TAG, "getFullscreenOrientation  direction = $direction, result = $result")
        return result
    }

    /**
     * Two fallbacks apply: the factory is chosen by class name, and a factory that returns null is
     * replaced by AndroidMedia directly.
     */
    private fun createMediaControl(callback: IMediaCallback, decoderClass: Class<out BaseMedia>): IMediaControl {

        val mediaFactory = createMediaFactory(decoderClass.name)
        return mediaFactory.createMedia(callback) ?: run {
            FLog.e(TAG, "Factory failed for ${decoderClass.name}, fallback to AndroidMedia")
            AndroidMedia(callback)
        }
    }

    /**
     * Maps the two plugin decoder names to their factory class names; any other name gets
     * AndroidMediaFactory.
     */
    private fun createMediaFactory(decoderClassName: String): MediaFactory {
        return when (decoderClassName) {
            "com.syvonix.finclip.plugins.media.player.ijk.IjkMedia" -> {
                createFactory("com.syvonix.finclip.plugins.media.player.ijk.IjkMediaFactory")
            }
            "com.syvonix.finclip.plugins.media.player.ijk.ExoMedia" -> {
                createFactory("com.syvonix.finclip.plugins.media.player.ijk.IjkExoMediaFactory")
            }
            else -> {
                AndroidMediaFactory()
            }
        }
    }

    /**
     * Needs an accessible no-argument constructor; any failure, including a missing class or a
     * failed cast, falls back to AndroidMediaFactory.
     */
    private fun createFactory(factoryClassName: String): MediaFactory {
        return try {
            Class.forName(factoryClassName).newInstance() as MediaFactory
        } catch (e: Exception) {
            FLog.e(TAG, "Failed to create factory $factoryClassName: ${e.message}")
            AndroidMediaFactory()
        }
    }

    /**
     * State 2 must be set before seekTo, because seekTo acts only in an active state. Mute is
     * reapplied and the saved position is restored without a seek-complete event. autoplay(false)
     * then follows options.autoplay alone.
     */
    override fun onPrepared(iMediaControl: IMediaControl) {
        updateState(2)
        eventSender.dispatch(11)
        setMuted(muted)
        seekTo(resumePosition, false)
        autoplay(false)
        clearControlBackground(iMediaControl)
    }

    override fun onVideoSizeChanged(
        iMediaControl: IMediaControl,
        width: Int,
        height: Int
    ) {
        FLog.d(TAG, "onVideoSizeChanged width:$width height:$height")
        videoWidth = width
        videoHeight = height
        eventSender.dispatch(18, width, height)
    }

    /**
     * Equal repeats are dropped. The value is scaled by 100 and truncated, so 0.375 is sent as 37.
     */
    override fun onBufferingUpdate(iMediaControl: IMediaControl, percent: Float) {
        FLog.d(TAG, "onBufferingUpdate... percent = $percent")
        if (this.bufferPercent == percent) return
        this.bufferPercent = percent
        eventSender.dispatch(20, (percent * 100).toInt())
    }

    /**
     * Internal seeks made with reportSeek false send no event 21.
     */
    override fun onSeekComplete(iMediaControl: IMediaControl) {
        FLog.d(TAG, "onSeekComplete")
        if (reportSeek) {
            eventSender.dispatch(
                21,
                iMediaControl.currentPosition
            )
        }
    }

    /**
     * Looping sends code 19, rewinds and plays again, ending in state 3. Otherwise the background
     * controller is paused only in background mode with the activity not paused. Playback then
     * rewinds and settles in completed state 6.
     */
    override fun onCompletion(iMediaControl: IMediaControl) {
        FLog.d(
            TAG,
            "Completion Background:$inBackground, isActivityPaused:$activityPaused"
        )
        if (options.loop) {
            updateState(6)
            eventSender.dispatch(19)
            seekTo(0)
            mediaControl.doPlay()
            updateState(3)
            eventSender.dispatch(12)
        } else {
            if (inBackground && !activityPaused) {
                pauseBackgroundPlayback()
            }
            seekTo(0)
            updateState(6)
            eventSender.dispatch(19)
        }
    }

    /**
     * The position at failure is saved before the state changes. A later re-prepare from state 7
     * then resumes there through onPrepared.
     */
    override fun onError(iMediaControl: IMediaControl, what: Int, extra: Int) {
        FLog.e(TAG, "onError what:$what extra:$extra")
        if (isIgnorableError(what, extra)) return
        resumePosition = currentPosition
        updateState(7)
        eventSender.dispatch(17, what, extra)
    }

    /**
     * Each info event is checked for the error combination first, then for the rendering and
     * buffering codes.
     */
    override fun onInfo(iMediaControl: IMediaControl, what: Int, extra: Int) {
        FLog.d(TAG, "onInfo what=$what extra=$extra")
        handleMediaError(what, extra)
        handleMediaInfo(what)
    }

    /**
     * Plays when options.autoplay is on or the caller forces it. It is skipped while the activity
     * is paused with autoPauseIfOpenNative, or while navigated away with autoPauseIfNavigate. The
     * toggle is posted 500 ms later with skipPause true, so a player already playing by then is
     * not paused.
     */
    private fun autoplay(autoplay: Boolean) {
        if (options.autoplay || autoplay) {
            if (activityPaused) {
                if (options.autoPauseIfOpenNative) {
                    return
                }
            }
            if (navigating) {
                if (options.autoPauseIfNavigate) {
                    return
                }
            }

            HandlerUtils.getMainHandler().postDelayed({ handlePlayerAction(true) }, 500L)
        }
    }

    /**
     * The time comes from currentPosition through toMillisValue, divided by 1000. Nothing is added
     * while videoPlayer is null.
     */
    fun addDanmaku(text: String, color: String) {
        val item = PlayerOptions.DanmakuItem(
            text, currentPosition.toMillisValue() / 1000, color
        )
        videoPlayer?.addDanmu(item)
    }

    /**
     * The boolean result of setPlaybackSpeed is discarded.
     */
    fun setPlaybackRate(rate: Float) {
        setPlaybackSpeed(rate)
    }

    fun getPoster(): Bitmap? = poster

    fun setPoster(poster: Bitmap?) {
        this.poster = poster
    }

    fun getState(): Int = playerState

    /** Prepared and not failed: states 2 to 6. */
    fun isReady(): Boolean = playerState in 2..6

    /**
     * onStateChanged runs before the field changes and dispatchState after, so listeners that read
     * getState see the new value.
     */
    private fun updateState(state: Int) {
        FLog.d(TAG, "updateVideoPlayerState status:$state")
        onStateChanged(state)
        this.playerState = state
        eventSender.dispatchState(state)
    }

    /**
     * Only playing state 3 counts as playing; every other state, preparing included, reports not
     * playing.
     */
    private fun onStateChanged(state: Int) {
        if (state == 3) {
            PlayerUtils.keepScreenOn(host.activity)
        } else {
            PlayerUtils.allowScreenOff(host.activity)
        }
    }

    val isPlaying: Boolean get() = mediaControl.isPlaying

    /**
     * True for states 2 to 6; idle, preparing and error are inactive.
     */
    fun isActive(): Boolean = playerState >= 2 && playerState != 7

    /**
     * setMutedVolume already stores the flag and sets the volume; the second setVolume supplies
     * the returned result.
     */
    fun setMuted(muted: Boolean): Boolean {
        setMutedVolume(muted)
        val volume = if (muted) 0F else 1F
        return mediaControl.setVolume(volume, volume)
    }

    /**
     * Ignored unless active. For a network source while offline, a target past the buffered part
     * is skipped. For example, with duration 100000 ms and bufferPercent 0.4, seeks beyond 40000
     * return early. Negative targets clamp to 0, and event 22 is sent even when reportSeek is
     * false.
     */
    fun seekTo(msec: Int, reportSeek: Boolean = true) {
        if (isActive()) {
            if (URLUtil.isNetworkUrl(options.src) &&
                    !NetworkUtils.isNetworkAvailable(host.activity) &&
                    bufferPercent > 0 && msec > duration * bufferPercent) {
                    FLog.d(TAG, "seekTo $msec returned")
                    return
            }

            this.reportSeek = reportSeek

            // Seek to the specified time position
            val position = msec.coerceAtLeast(0)
            mediaControl.seekTo(position)

            // Dispatch seek event
            eventSender.dispatch(22, position)
            FLog.d(TAG, "seekTo $position")
        }
    }

    fun getPageId(): Int = pageId

    fun getVideoWidth(): Int = videoWidth

    fun getVideoHeight(): Int = videoHeight

    /**
     * getOptions and getPlayerOptions return the same object.
     */
    fun getOptions(): PlayerOptions {
        return options
    }
    fun getPlayerOptions(): PlayerOptions {
        return options
    }

    fun getHost(): Host = host

    fun getVideoPlayer(): VideoPlayerView? = videoPlayer

    fun setVideoPlayer(videoPlayer: VideoPlayerView) {
        this.videoPlayer = videoPlayer
    }
}
