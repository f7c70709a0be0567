/*
 * JSON parsing helper that returns null instead of throwing for missing or malformed text.
 */
package com.syvonix.lib.applet.modules.ext

import org.json.JSONException
import org.json.JSONObject

object JsonUtils {

    fun parseJsonObject(json: String?): JSONObject? {
        if (json.isNullOrEmpty()) return null
        return try {
            JSONObject(json)
        } catch (e: JSONException) {
            null
        }
    }
}
