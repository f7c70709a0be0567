// The applet process's link to the host app's handlers and the user data it serves.
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.sdk.api.CapsuleHandler

object FinAppProcessClient {
    /** The host app's more-menu handler, if it set one. */
    var capsuleHandler: CapsuleHandler? = null

    /** The user info JSON the host app serves to getUserInfo; null when no user is known. */
    var userInfo: String? = null
}
