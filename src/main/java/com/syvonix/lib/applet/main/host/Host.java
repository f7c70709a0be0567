/*
 * The applet host: the activity an applet runs in, with the applet's config, pages and the host
 * app's API service.
 */
package com.syvonix.lib.applet.main.host;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

import com.syvonix.lib.applet.client.AppConfig;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.container.PageContainer;
import com.syvonix.lib.applet.ipc.IAppletApiService;
import com.syvonix.lib.applet.page.Page;
import com.syvonix.lib.applet.page.PageManager;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public interface Host {

    Activity getActivity();

    String getAppId();

    AppConfig getAppConfig();

    FinAppConfig getFinAppConfig();

    FinAppInfo getFinAppInfo();

    /** The container of the current page, or null before one is shown. */
    PageContainer getPageContainer();

    default PageContainer pageContainer() {
        return getPageContainer();
    }

    PageManager getPageManager();

    default Page currentPage() {
        PageManager manager = getPageManager();
        return manager == null ? null : manager.currentPage();
    }

    /** The host app's own info, passed to the applet as is. */
    JSONObject getHostInfo();

    /** Brings the host's task back to the front. */
    void moveTaskToFront();

    /** Runs block with the host app's API service; name says which call it makes. */
    void callAppletApiService(String name, Function1<? super IAppletApiService, ?> block);

    Lifecycle getLifecycleRegistry();
}
