// The applet's permission scopes: asks the user once and remembers allow or deny per app id.
package com.syvonix.lib.applet.modules.applet_scope

import android.app.AlertDialog
import android.content.Context
import com.syvonix.lib.applet.main.host.Host

class AppletScopeManager(context: Context, appId: String?) {

    private val prefs = context.getSharedPreferences("applet_scope_$appId", Context.MODE_PRIVATE)

    /**
     * Answers true when every scope is allowed. A remembered answer is used as is, except that an
     * always-request asks again after a denial; otherwise the user is asked in a dialog.
     */
    fun requestScope(host: Host, request: ScopeRequest, callback: (Boolean) -> Unit) {
        val pending = request.scopes.filter { scope ->
            when {
                !prefs.contains(scope) -> true
                prefs.getBoolean(scope, false) -> false
                else -> request.isAlwaysRequest
            }
        }
        if (pending.isEmpty()) {
            callback(request.scopes.all { prefs.getBoolean(it, false) })
            return
        }
        val activity = host.activity
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setMessage(pending.joinToString("\n"))
                .setPositiveButton(android.R.string.ok) { _, _ -> callback(true) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback(false) }
                .setCancelable(false)
                .show()
        }
    }

    /** Remembers the user's answer for the scope. */
    fun authResultCallback(scope: String, allow: Boolean) {
        prefs.edit().putBoolean(scope, allow).apply()
    }
}
