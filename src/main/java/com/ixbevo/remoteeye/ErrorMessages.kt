/*
 * Turns each error case into a message from the app's string resources and passes it to one
 * private helper that shows it. Every public method is marked @JvmStatic, so Java code calls it on
 * the class directly rather than through INSTANCE.
 */
package com.ixbevo.remoteeye

import android.content.Context
import android.widget.Toast

/**
 * The error messages shown to the worker, each as a long toast.
 */
object ErrorMessages {

    @JvmStatic
    fun noInternetConnection(context: Context) = show(context, context.getString(R.string.error_no_internet_connection))

    @JvmStatic
    fun remoteUserCancelledCall(context: Context) = show(context, context.getString(R.string.error_remote_user_cancelled_call))

    @JvmStatic
    fun receivedTwoCalls(context: Context) = show(context, context.getString(R.string.error_received_two_calls))

    @JvmStatic
    fun tokBoxError(context: Context) = show(context, context.getString(R.string.error_video_service))

    @JvmStatic
    fun uploadImageFail(context: Context) = show(context, context.getString(R.string.error_upload_image_fail))

    @JvmStatic
    fun storeMediaNotPossible(context: Context) = show(context, context.getString(R.string.error_store_media_not_possible))

    @JvmStatic
    fun videoUploadError(context: Context) = show(context, context.getString(R.string.error_video_upload))

    @JvmStatic
    fun uploadVideoExceedLimit(context: Context) = show(context, context.getString(R.string.error_upload_video_exceed_limit))

    /**
     * The mimeType goes in as the format argument of the string resource, so it shows up only
     * where that string has a placeholder for it.
     */
    @JvmStatic
    fun uploadFileWrongFilepath(context: Context, mimeType: String) =
        show(context, context.getString(R.string.error_upload_file_wrong_filepath, mimeType))

    private fun show(context: Context, message: String) {
        // Toast.makeText needs a thread with a Looper, normally the main thread, so callers on
        // worker threads must post to it first.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
