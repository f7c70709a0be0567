/*
 * The applet's FileProvider, which hands out content URIs for files the applet writes. Its paths
 * are in res/xml/fin_applet_file_paths.xml and its authority is the package name plus
 * ".applet.fileprovider", as declared in the manifest.
 */
package com.syvonix.lib.applet.modules.provider

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

class FinAppletFileProvider : FileProvider() {

    companion object {

        fun getFileUri(context: Context, file: File): Uri =
            getUriForFile(context, context.packageName + ".applet.fileprovider", file)
    }
}
