/*
 * Shares a video controller client and tells a registered listener when a non-null client is
 * assigned.
 */
package com.syvonix.lib.applet.video.embedded

class VideoEmbeddedClients {

    interface ControllerAvailableListener {

        fun onControllerAvailable(videoControllerClient: VideoControllerClient)
    }

    var widget: VideoPlayerEmbeddedWidget? = null

    var callback: ControllerAvailableListener? = null

    var controllerClient: VideoControllerClient? = null
        set(value) {
            // The listener runs before the field is stored, so inside it controllerClient still
            // holds the old value.
            if (value != null) {
                callback?.onControllerAvailable(value)
            }
            field = value
        }

}
