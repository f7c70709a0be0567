// Tells whether an object's class overrides a method of its base class.
package com.syvonix.lib.applet.utils

object MethodOverrideChecker {
    /** True when a class below the declaring base declares a method of this name. */
    fun isOverridden(obj: Any?, methodName: String): Boolean {
        if (obj == null) return false
        var cls: Class<*>? = obj.javaClass
        while (cls != null) {
            val declares = cls.declaredMethods.any { it.name == methodName }
            val parentHasIt = cls.superclass?.let { p -> generateSequence(p) { it.superclass }.any { c -> c.declaredMethods.any { it.name == methodName } } } ?: false
            if (declares) return parentHasIt
            cls = cls.superclass
        }
        return false
    }
}
