// Common answers to an applet API callback.
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** Fails the call because the user denied the scope it needs. */
fun authDeny(callback: ICallback, event: String) {
    callback.onFail(JSONObject().put("errMsg", "$event:fail auth deny"))
}
