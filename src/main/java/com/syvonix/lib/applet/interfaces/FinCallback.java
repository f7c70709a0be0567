/*
 * Result of an asynchronous step: a value on success, or a code and message on error.
 */
package com.syvonix.lib.applet.interfaces;

public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String error);
}
