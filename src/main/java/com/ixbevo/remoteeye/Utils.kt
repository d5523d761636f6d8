package com.ixbevo.remoteeye

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.util.Patterns
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

class Utils {

    /**
     * The file system path of a picked file: the path of a file: uri, else the DATA column the content
     * provider gives for it. Throws when the provider has none.
     */
    fun getFilePath(context: Context, uri: Uri): String {
        if (uri.scheme == "file") return uri.path!!
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
            it.moveToFirst()
            return it.getString(0)
        }
    }

    /**
     * Uploads the video at uri as a multipart/form-data POST to VIDEO_UPLOAD_URL: the form fields
     * "uidApi" (the device uid), "userId" (the expert id) and "appName", then the file as "file" with
     * fileName. Runs on the calling thread (not the main one); true when the server answers HTTP 200.
     */
    fun uploadVideoFile(fileName: String, uri: Uri, uid: String?, expertId: Int, context: Context, activity: Activity): Boolean {
        return try {
            val boundary = "RemoteEyeBoundary" + System.currentTimeMillis()
            val connection = URL(VIDEO_UPLOAD_URL).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setChunkedStreamingMode(0)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { out ->
                fun write(text: String) = out.write(text.toByteArray(Charsets.UTF_8))
                fun field(name: String, value: String?) =
                    write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n${value ?: ""}\r\n")
                field("uidApi", uid)
                field("userId", expertId.toString())
                field("appName", getAppName(context))
                write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n" +
                        "Content-Type: ${getMimeType(fileName).ifEmpty { "application/octet-stream" }}\r\n\r\n")
                activity.contentResolver.openInputStream(uri)!!.use { it.copyTo(out) }
                write("\r\n--$boundary--\r\n")
            }
            val code = connection.responseCode
            connection.disconnect()
            code == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            Log.e("Utils", "Video upload failed: " + e.message)
            false
        }
    }

    companion object {

        const val VIDEO_UPLOAD_URL = "https://app.service.example/ExternalApps/SendVideoToServer"

        /**
         * A message with an OK button that only closes it.
         */
        @JvmStatic
        fun showSimpleMessage(context: Context, title: String?, message: String, cancelable: Boolean): AlertDialog {
            return show(AlertDialog.Builder(context).setPositiveButton(R.string.ok, null), title, message, cancelable)
        }

        /**
         * With withCancelButton the buttons are Yes and No, otherwise OK alone; the listener gets them.
         */
        @JvmStatic
        fun showSimpleMessage(context: Context, title: String?, message: String, listener: DialogInterface.OnClickListener,
                              withCancelButton: Boolean, cancelable: Boolean): AlertDialog {
            val builder = AlertDialog.Builder(context)
            if (withCancelButton) {
                builder.setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener)
            } else {
                builder.setPositiveButton(R.string.ok, listener)
            }
            return show(builder, title, message, cancelable)
        }

        @JvmStatic
        fun showSimpleMessage(context: Context, title: String?, message: String, listener: DialogInterface.OnClickListener,
                              positiveText: String, negativeText: String, cancelable: Boolean): AlertDialog {
            val builder = AlertDialog.Builder(context).setPositiveButton(positiveText, listener).setNegativeButton(negativeText, listener)
            return show(builder, title, message, cancelable)
        }

        @JvmStatic
        fun showSimpleMessage(context: Context, title: String?, message: String, listener: DialogInterface.OnClickListener,
                              positiveText: String, negativeText: String, neutralText: String, cancelable: Boolean): AlertDialog {
            val builder = AlertDialog.Builder(context).setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, listener).setNeutralButton(neutralText, listener)
            return show(builder, title, message, cancelable)
        }

        /**
         * The message under an image of the given drawable, with an OK button that the listener gets.
         */
        @JvmStatic
        fun showCustomViewMessage(context: Context, message: String, drawable: Int, listener: DialogInterface.OnClickListener,
                                  cancelable: Boolean): AlertDialog {
            val padding = (16 * context.resources.displayMetrics.density).toInt()
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            layout.setPadding(padding, padding, padding, padding)
            val image = ImageView(context)
            image.setImageResource(drawable)
            layout.addView(image)
            val text = TextView(context)
            text.text = message
            layout.addView(text)
            val builder = AlertDialog.Builder(context).setView(layout).setPositiveButton(R.string.ok, listener)
            return show(builder, null, null, cancelable)
        }

        private fun show(builder: AlertDialog.Builder, title: String?, message: String?, cancelable: Boolean): AlertDialog {
            if (!title.isNullOrEmpty()) builder.setTitle(title)
            if (message != null) builder.setMessage(message)
            val dialog = builder.setCancelable(cancelable).create()
            dialog.setCanceledOnTouchOutside(cancelable)
            dialog.show()
            return dialog
        }

        /**
         * A message whose only way out is OK, which closes the app.
         */
        @JvmStatic
        fun showAlertDialogExitApk(context: Context, message: String) {
            val builder = AlertDialog.Builder(context).setPositiveButton(R.string.ok) { _, _ -> exit() }
            show(builder, null, message, false)
        }

        /**
         * Ends the app's process, as MainActivity's closeApp does.
         */
        @JvmStatic
        fun exit() {
            System.exit(0)
        }

        @JvmStatic
        fun validateEmail(email: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        @JvmStatic
        fun getAppName(context: Context): String {
            return context.applicationInfo.loadLabel(context.packageManager).toString()
        }

        /**
         * Size in bytes of the file at uri (file: or content:), 0 when the provider does not tell it.
         */
        @JvmStatic
        fun getFileSize(context: Context, uri: Uri): Long {
            if (uri.scheme == "file") return File(uri.path!!).length()
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst()) return it.getLong(0)
            }
            return 0
        }

        /**
         * Whole megabytes (MiB), rounded down.
         */
        @JvmStatic
        fun getFileMegabytes(bytes: Long): Long {
            return bytes / (1024 * 1024)
        }

        /**
         * The MIME type the file name's extension gives ("image/jpeg", "video/mp4"...), "" when unknown.
         */
        @JvmStatic
        fun getMimeType(path: String): String {
            return URLConnection.guessContentTypeFromName(path) ?: ""
        }
    }
}
