/*
 * Saves a bitmap as a JPEG into a shared media folder, <directory>/<subFolder>/<fileName>, and
 * returns its content URI, or null when nothing was inserted.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

fun Bitmap.saveToGallery(context: Context, fileName: String, directory: String, subFolder: String): Uri? {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From Android 10 the file goes through MediaStore, hidden until it is fully written.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, directory + File.separator + subFolder)
        values.put(MediaStore.Images.Media.IS_PENDING, 1)
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        resolver.openOutputStream(uri)?.use { compress(Bitmap.CompressFormat.JPEG, 100, it) }
        resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        return uri
    }
    // Below Android 10 the file is written directly and then registered with MediaStore.
    @Suppress("DEPRECATION")
    val dir = File(Environment.getExternalStoragePublicDirectory(directory), subFolder)
    if (!dir.isDirectory) dir.mkdirs()
    val file = File(dir, fileName)
    FileOutputStream(file).use { compress(Bitmap.CompressFormat.JPEG, 100, it) }
    @Suppress("DEPRECATION")
    values.put(MediaStore.Images.Media.DATA, file.absolutePath)
    return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
}
