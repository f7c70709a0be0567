/*
 * The shared Gson instance for converting options to and from JSON.
 */
package com.syvonix.lib.applet.modules.common

import com.google.gson.Gson

val gson: Gson = Gson()
