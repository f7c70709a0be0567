/*
 * A view that shows danmaku through a controller, which is null while it has no surface.
 */
package com.syvonix.lib.applet.danmaku

import com.syvonix.lib.applet.player.video.gesture.danmaku.controller.DanmakuController

interface DanmakuView {
    val controller: DanmakuController?
}
