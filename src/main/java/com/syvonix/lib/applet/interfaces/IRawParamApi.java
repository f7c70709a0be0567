/*
 * An API that can take its parameters as the raw JSON text, so it may parse only the part it needs.
 */
package com.syvonix.lib.applet.interfaces;

public interface IRawParamApi {

    void invokeWithRawParam(String event, String rawParamStr, ICallback callback);
}
