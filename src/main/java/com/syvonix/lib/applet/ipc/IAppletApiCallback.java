/*
 * Answer of one applet API service call. Stub is the base an answer is written on.
 */
package com.syvonix.lib.applet.ipc;

public interface IAppletApiCallback {

    void onSuccess(String result);

    void onFailure(int code, String msg);

    void onCancel();

    abstract class Stub implements IAppletApiCallback {
    }
}
