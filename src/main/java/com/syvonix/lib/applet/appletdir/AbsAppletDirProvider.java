/*
 * A directory of one applet under the app's files dir, and the mapping of the applet's virtual
 * finfile:// paths onto it.
 */
package com.syvonix.lib.applet.appletdir;

import android.content.Context;

import com.syvonix.lib.applet.client.AppConfig;

import java.io.File;

public abstract class AbsAppletDirProvider {
    public static final String FIN_FILE_SCHEME = "finfile://";

    protected final File dir;

    protected AbsAppletDirProvider(File dir) {
        this.dir = dir;
    }

    /** The directory, created if missing. */
    public File getDirForWrite() {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** finfile://name becomes the path of name in the applet's temp dir; other paths stay. */
    public static String convertFinFilePath(Context context, AppConfig appConfig, String path) {
        if (path == null || !path.startsWith(FIN_FILE_SCHEME)) {
            return path;
        }
        File tempDir = AppletTempDirProvider.createByAppConfig(context, appConfig).dir;
        return new File(tempDir, path.substring(FIN_FILE_SCHEME.length())).getAbsolutePath();
    }
}
