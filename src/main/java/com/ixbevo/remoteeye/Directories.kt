package com.ixbevo.remoteeye

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * The app's folders: downloaded documents in "PDF" under the app's external files folder, photos taken
 * with the camera app in Pictures/RemoteEye of the shared storage (so the media scanner finds them).
 * Both lie under the FileProvider's paths.
 */
object Directories {

    @JvmStatic
    fun createDirectories(context: Context) {
        File(getPDFFilePath(context)).mkdirs()
        File(savePhotoPath()).mkdirs()
    }

    @JvmStatic
    fun getPDFFilePath(context: Context): String {
        return File(context.getExternalFilesDir(null), "PDF").absolutePath
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun savePhotoPath(): String {
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RemoteEye").absolutePath
    }
}
