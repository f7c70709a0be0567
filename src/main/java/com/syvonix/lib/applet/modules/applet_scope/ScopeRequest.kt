// The scopes one API call needs, e.g. scope.userInfo.
package com.syvonix.lib.applet.modules.applet_scope

class ScopeRequest {
    val scopes = mutableListOf<String>()

    /** Ask the user again even when a denial is remembered (Java: setAlwaysRequest). */
    var isAlwaysRequest = false

    fun addScope(scope: String) {
        if (!scopes.contains(scope)) scopes.add(scope)
    }
}
