/*
 * Native layer of one page: a FrameLayout over the page's web view that holds the page's native
 * video players. It owns the page's VideoPlayerManager, answers the bridge calls that insert,
 * update, operate and remove players, publishes player events to the web view, and passes page
 * events (show, push, pop, minimize, close) on to its PageListeners.
 */
package com.syvonix.lib.applet.pagecore

import android.annotation.SuppressLint
import android.webkit.WebView
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.model.PlayerOperation
import com.syvonix.lib.applet.page.Page
import com.syvonix.lib.applet.videomanager.VideoPlayerManager
import com.google.gson.Gson
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class PageCore(val host: Host, val page: Page) : FrameLayout(host.activity) {

    val pageCoreId: Int = nextId++

    val activity get() = host.activity

    /** The web view showing the page; events are published into it. */
    var pageWebView: WebView? = null

    val videoPlayerManager: VideoPlayerManager

    /** The page core is itself the container of its video players. */
    val videoPlayerContainer: PageCore get() = this

    val embeddedManager = EmbeddedManager()

    /** True while a same-layer video of this page is shown fullscreen. */
    var videoEmbeddedFullScreen = false

    private val pageListeners = mutableListOf<PageListener>()

    private var inBackground = false

    init {
        pageCores[pageCoreId] = this
        videoPlayerManager = VideoPlayerManager(this)
    }

    fun addPageListener(listener: PageListener) {
        if (!pageListeners.contains(listener)) pageListeners.add(listener)
    }

    fun removePageListener(listener: PageListener) {
        pageListeners.remove(listener)
    }

    /** True once another page covers this one or the applet is minimized, until shown again. */
    fun isInBackground(): Boolean = inBackground

    fun onShow(openType: String) {
        inBackground = false
        videoPlayerManager.stopAll()
        pageListeners.toList().forEach { it.onShow(openType) }
    }

    fun onPush() {
        inBackground = true
        videoPlayerManager.unbindAll()
        pageListeners.toList().forEach { it.onPush() }
    }

    fun onPop() {
        inBackground = true
        videoPlayerManager.unbindAll()
        pageListeners.toList().forEach { it.onPop() }
    }

    fun onMinimize() {
        inBackground = true
        pageListeners.toList().forEach { it.onMinimize() }
    }

    /** Tells the listeners, then releases the players and forgets this page core. */
    fun onClose(closeType: String) {
        pageListeners.toList().forEach { it.onClose(closeType) }
        pageListeners.clear()
        videoPlayerManager.releaseAll()
        pageCores.remove(pageCoreId)
    }

    /**
     * Sends an event with a JSON payload to the page's script, tagged with this page core's id.
     */
    fun publishEvent(event: String, params: String) {
        val webView = pageWebView ?: return
        val data = if (params.isEmpty()) "{}" else params
        val script = "window.subscribeHandler && window.subscribeHandler(" +
            "${JSONObject.quote(event)}, $data, $pageCoreId)"
        webView.post { webView.evaluateJavascript(script, null) }
    }

    /**
     * A native call from the page's script. The player calls are answered here and their result
     * is published back as the callback's event when a callbackId is given; other names give
     * null. The players are placed in this page core.
     */
    fun bridge(webView: WebView?, name: String, params: String, callbackId: String?): String? {
        val ok = when (name) {
            "insertVideoPlayer" -> videoPlayerManager.insertVideoPlayer(host, params, this)
            "updateVideoPlayer" -> videoPlayerManager.updateVideoPlayer(host, params)
            "removeVideoPlayer" -> videoPlayerManager.deleteVideoPlayer(params)
            "operateVideoPlayer" -> {
                val json = JSONObject(params)
                val operation = gson.fromJson(params, PlayerOperation::class.java)
                videoPlayerManager.operateVideoPlayer(json.optString("videoPlayerId"), operation)
            }
            else -> return null
        }
        val result = JSONObject().put("errMsg", "$name:" + if (ok) "ok" else "fail").toString()
        if (callbackId != null) publishEvent(callbackId, result)
        return result
    }

    companion object {
        private val gson = Gson()
        private var nextId = 1
        private val pageCores = mutableMapOf<Int, PageCore>()

        /** The live page core with this id, or null once it is closed. */
        fun find(pageCoreId: Int): PageCore? = pageCores[pageCoreId]
    }
}
