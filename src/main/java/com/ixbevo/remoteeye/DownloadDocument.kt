/*
 * Downloads a document named by a bus event and opens it in an external viewer. Each instance
 * registers with the default EventBus when built and unregisters on OnDestroy. On a background
 * thread, saveDocument reads the URL fully into memory and writes it into the PDF directory. Then,
 * on the UI thread, the handler finds the MIME type, notifies the hub and builds a FileProvider
 * view intent. It may set the screen rotation or ask for write-settings permission before
 * launching; deleteDocuments later clears PDF files from that directory.
 */
package com.ixbevo.remoteeye

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.provider.Settings
import android.view.Surface
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.ixbevo.remoteeye.events.DownloadDocumentEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds the activity used for UI, files and settings. Every launch path below casts it to
 * MainActivity, so it must be one.
 */
@Suppress("DEPRECATION")
class DownloadDocument(private var mainAct: Activity, private val hubManager: HubManager) {

    init {
        // Registration happens per instance, so two live instances would each handle every
        // download event until each receives OnDestroy.
        EventBus.getDefault().register(this)
    }

    // The download runs off the main thread; what it shows runs on the main thread.
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEventAsync(event: DownloadDocumentEvent) {
        // Any RuntimeException from saveDocument ends the handler with an error toast, including
        // wrapped IOExceptions and an empty URL. For example, "" splits to no segments, so
        // urlParts[-1] throws.
        val documentName = try {
            saveDocument(event.getDocumentUrl())
        } catch (e: RuntimeException) {
            mainAct.runOnUiThread { Toast.makeText(mainAct, R.string.error_unable_open_document, Toast.LENGTH_SHORT).show() }
            return
        }
        mainAct.runOnUiThread {
            val alertText = mainAct.getString(R.string.download_document) + documentName
            Toast.makeText(mainAct, alertText, Toast.LENGTH_LONG).show()

            // The path is rebuilt exactly as saveDocument built it, so documentFile points at the
            // file just written only if Directories.getPDFFilePath returns the same path both
            // times.
            val pathPDFFile = Directories.getPDFFilePath(mainAct)
            val directory = File(pathPDFFile)
            val documentFile = File(directory, documentName)
            val mimeMap = MimeTypeMap.getSingleton()
            // The extension is read from the file path, e.g. ".../manual.pdf" gives "pdf". If no
            // MIME type is known for it, nothing opens, the hub is not told and no message is
            // shown.
            val ext = MimeTypeMap.getFileExtensionFromUrl(documentFile.toString())
            val mimeType = mimeMap.getMimeTypeFromExtension(ext)
            if (mimeType != null) {
                // The hub is only told about documents that have a known MIME type, before any
                // permission dialog or viewer launch.
                hubManager.invoke("deviceLoadsDocument", DeviceInformation.UID, false)
                try {
                    // The authority must match a FileProvider declared for this app; the content
                    // URI replaces a file URI for the viewer.
                    val uri: Uri =
                        FileProvider.getUriForFile(mainAct, "com.ixbevo.danobat.provider", documentFile)
                    // NO_HISTORY keeps the viewer off the back stack; GRANT_READ_URI_PERMISSION
                    // lets it read the content URI.
                    val pdfIntent = Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setDataAndType(uri, mimeType)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // With write-settings permission, the user rotation is set to ROTATION_90
                    // before the viewer starts.
                    if (checkWriteSettingsPermission()) {
                        Settings.System.putInt(mainAct.contentResolver, Settings.System.USER_ROTATION, Surface.ROTATION_90)
                        ActivityCompat.startActivity(mainAct, pdfIntent, null)
                    } else if (DevicePreferences(mainAct.applicationContext, mainAct as MainActivity).requestPermission()) {
                        // This is a three-way choice. Yes leads to the settings prompt, No shows
                        // the auto-rotate explanation, and Never records the choice and opens the
                        // document.
                        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> {
                                    val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // This path opens the system write-settings screen for
                                            // this package and does not launch the viewer.
                                            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                            intent.data = Uri.parse("package:" + mainAct.packageName)
                                            mainAct.startActivity(intent)
                                        } else {
                                            ActivityCompat.startActivity(mainAct, pdfIntent, null)
                                        }
                                    }
                                    Utils.showSimpleMessage(mainAct, null, mainAct.resources.getString(R.string.open_write_settings_screen), dialogClickListener, mainAct.resources.getString(R.string.ok), mainAct.resources.getString(R.string.cancel), false)
                                }
                                DialogInterface.BUTTON_NEGATIVE -> {
                                    val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // Only the positive button of the explanation dialog
                                            // opens the document; any other choice opens nothing.
                                            ActivityCompat.startActivity(mainAct, pdfIntent, null)
                                        }
                                    }
                                    Utils.showCustomViewMessage(mainAct, mainAct.getString(R.string.auto_rotate_explaining), R.drawable.auto_rotation, dialogClickListener, false)
                                }
                                DialogInterface.BUTTON_NEUTRAL -> {
                                    DevicePreferences(mainAct.applicationContext, mainAct as MainActivity).setRequestPermission(false)
                                    ActivityCompat.startActivity(mainAct, pdfIntent, null)
                                }
                            }
                        }
                        Utils.showSimpleMessage(mainAct,
                            mainAct.getString(R.string.ask_permission_orientation),
                            mainAct.getString(R.string.write_settings_explaining),
                            dialogClickListener,
                            mainAct.getString(R.string.permission_request_yes),
                            mainAct.getString(R.string.permission_request_no),
                            mainAct.getString(R.string.permission_request_no_never),
                            false
                        )
                    } else {
                        ActivityCompat.startActivity(mainAct, pdfIntent, null)
                    }
                } catch (e: ActivityNotFoundException) {
                    // This catch covers only launches made directly in the try block. Launches
                    // from dialog callbacks run later, outside it.
                    Toast.makeText(mainAct, R.string.error_unable_open_document, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Below API 23 there is no canWrite, so the check always returns false. It also calls
     * setRequestPermission(false) on each such call.
     */
    private fun checkWriteSettingsPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.System.canWrite(mainAct.applicationContext)
        } else {
            DevicePreferences(mainAct.applicationContext, mainAct as MainActivity).setRequestPermission(false)
            false
        }
    }

    private fun saveDocument(urlServerFile: String): String {
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()

        val pathPDFFile = Directories.getPDFFilePath(mainAct)
        val directory: File = File(pathPDFFile)
        if (!directory.exists()) {
            // Creates the directory and any missing parents the first time a document is saved.
            directory.mkdirs()
        }
        try {
            val policy: StrictMode.ThreadPolicy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            // The permit-all thread policy applies to the calling thread, which here is the
            // EventBus async thread.
            StrictMode.setThreadPolicy(policy)
            // The document name is the last non-empty path segment of the URL
            val urlParts = urlServerFile.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val documentName = urlParts[urlParts.size - 1]
            val inputStream = URL(urlServerFile).openStream()
            val documentFile = File(directory, documentName)
            val input = BufferedInputStream(inputStream)
            val output = ByteArrayOutputStream()

            // The bytes are read one at a time; the buffer keeps each read from reaching the
            // network stream. use closes the buffered stream and the stream beneath it.
            input.use {
                var data = input.read()
                while (data != -1) {
                    output.write(data)
                    data = input.read()
                }
            }

            // The whole downloaded body is held in memory and written in one call.
            FileOutputStream(documentFile).use { fos ->
                fos.write(output.toByteArray())
                fos.flush()
                fos.close()
            }

            return documentName
        } catch (e: IOException) {
            // IOExceptions, including a malformed URL, are rethrown unchecked for onEventAsync to
            // catch.
            throw RuntimeException(e)
        }
    }

    /**
     * Walks the directory and its subdirectories and deletes files whose extension contains "pdf".
     * That matches "a.pdf" and also "a.pdfa"; files of other types stay.
     */
    fun deleteDocuments() {
        try {
            val pathPDFFile = Directories.getPDFFilePath(mainAct)
            val directory: File = File(pathPDFFile)
            if (directory.exists()) {
                directory.walkTopDown().filter { it.extension.contains("pdf") }.forEach {
                    it.delete()
                }
            }
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        // After unregistering, this instance receives no further download events.
        EventBus.getDefault().unregister(this)
    }
}
