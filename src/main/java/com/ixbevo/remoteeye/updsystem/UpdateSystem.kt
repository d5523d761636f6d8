package com.ixbevo.remoteeye.updsystem

import android.content.Context
import android.util.Log
import com.ixbevo.remoteeye.BuildConfig
import java.io.File

/**
 * The app's self-update check. This build has no updater: BuildConfig.AUTOUPDATE_ENABLED is false, so
 * checkForUpdates does nothing.
 */
class UpdateSystem(private val context: Context) {

    /**
     * Deletes update packages (.apk) left in the app's external files folder by an earlier update.
     */
    fun deleteDownloadedFiles(): UpdateSystem {
        context.getExternalFilesDir(null)?.listFiles { file -> file.extension == "apk" }?.forEach(File::delete)
        return this
    }

    fun checkForUpdates() {
        if (BuildConfig.AUTOUPDATE_ENABLED) Log.w("UpdateSystem", "Auto-update is enabled, but this build has no updater")
    }
}
