/*
 * The applet API service of the host app, here answered in-process (no real IPC).
 */
package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;
import android.os.RemoteException;

public interface IAppletApiService {

    void getUserInfo(IAppletApiCallback callback) throws RemoteException;

    void onRegisteredMoreMenuItemClicked(String appId, String path, String menuId, String params,
                                         Bitmap icon, IAppletApiCallback callback) throws RemoteException;
}
