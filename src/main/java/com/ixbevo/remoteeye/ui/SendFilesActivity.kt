/*
 * Loads the user's linked experts from the server, shows them in a list, and sends an image or
 * video picked from the gallery to the chosen expert. onCreate registers with EventBus and sends
 * the list request. The "getLinkedExperts" response is parsed into three buckets, merged into
 * expertsList and bound to the adapter. openGallery stores currentExpert and starts a picker with
 * request code 2. onActivityResult then posts a base64 JPEG, or uploads a video on a worker
 * thread, and the "sendFiles" response or the upload result finishes the activity.
 */
package com.ixbevo.remoteeye.ui

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.exifinterface.media.ExifInterface

import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.ErrorMessages
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.image.ImageUtils
import com.ixbevo.remoteeye.ui.linkedexperts.LinkedExpert
import com.ixbevo.remoteeye.ui.linkedexperts.LinkedExpertsListAdapter

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.properties.Delegates

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * The fields below carry state from the list response and openGallery into onActivityResult and
 * the event handlers, so those callbacks depend on that order.
 */
class SendFilesActivity : Activity() {

    /**
     * Reading this before openGallery has assigned it throws IllegalStateException from
     * Delegates.notNull, and both success toasts read it.
     */
    internal var currentExpert: LinkedExpert by Delegates.notNull()
        private set
    private var linkedExpertsView: View by Delegates.notNull()
    private var listView: ListView by Delegates.notNull()
    /**
     * expertsList backs the adapter; the other three lists hold one response's experts by category
     * and are concatenated into it.
     */
    private var expertsList: ArrayList<LinkedExpert> by Delegates.notNull()
    private var connectedExperts: ArrayList<LinkedExpert> by Delegates.notNull()
    private var offlineExpertsWithNotifications: ArrayList<LinkedExpert> by Delegates.notNull()
    private var offlineExperts: ArrayList<LinkedExpert> by Delegates.notNull()
    /**
     * JPEG quality on the 0–100 scale, used only by getStringImage.
     */
    private val imageQuality = 75
    private var dialog: ProgressDialog by Delegates.notNull()
    private var adapter: LinkedExpertsListAdapter by Delegates.notNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // requestWindowFeature must run before setContentView, which is why it precedes the layout
        // call.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Server responses and call events reach the @Subscribe handlers only while registered;
        // onDestroy undoes this.
        EventBus.getDefault().register(this)

        setContentView(R.layout.linked_experts_list)

        // The lists are created before the request is sent, so the response handler never touches
        // an unassigned delegate.
        expertsList = ArrayList()
        connectedExperts = ArrayList()
        offlineExpertsWithNotifications = ArrayList()
        offlineExperts = ArrayList()

        // The answer comes back as a ServerResponseEvent whose className is "getLinkedExperts".
        sendRequestGetLinkedExperts()

        dialog = ProgressDialog(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun sendRequestGetLinkedExperts() {
        val jsObject = JSONObject()
        try {
            jsObject.put("uidApi", DeviceInformation.getUidParams())
        } catch (e: JSONException) {
            // A failed put is only logged, and the request is still sent without uidApi.
            e.printStackTrace()
        }

        //Create and send request
        com.ixbevo.remoteeye.ServerRequest.sendWithoutDialogs(
            this,
            "https://app.service.example/ExternalApps/GetLinkedExperts",
            "getLinkedExperts",
            jsObject
        )
    }

    /**
     * Emptying every list first stops a repeated response from duplicating experts.
     */
    private fun clearLists() {
        expertsList.clear()
        connectedExperts.clear()
        offlineExpertsWithNotifications.clear()
        offlineExperts.clear()
    }

    private fun updateExpertsList() {
        val titleExpertsList = findViewById<TextView>(R.id.linked_experts_list_title)
        titleExpertsList.text = resources
            .getString(R.string.send_files_to_expert)

        val btnCloseLinkedExperts = findViewById<TextView>(R.id.btnCloseLinkedExperts)
        btnCloseLinkedExperts.visibility = View.GONE

        listView = findViewById(R.id.linked_experts_list)
        // A new adapter is built over expertsList for each response; it receives this activity
        // twice, once as its first argument and once as its third.
        adapter = LinkedExpertsListAdapter(this, null, this, expertsList)
        listView.adapter = adapter

        val linkedExpertsLinear = findViewById<LinearLayout>(R.id.linked_experts_linear)
        // The new params have WRAP_CONTENT width and MATCH_PARENT height, and all four margins are
        // then set to zero.
        linkedExpertsLinear.layoutParams =
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                    .LayoutParams.MATCH_PARENT
            )
        val params = linkedExpertsLinear
            .layoutParams as RelativeLayout.LayoutParams
        params.bottomMargin = 0
        params.topMargin = 0
        params.marginStart = 0
        params.marginEnd = 0
        linkedExpertsLinear.layoutParams = params

        linkedExpertsView = findViewById(R.id.linkedExpertsView)
        // The experts panel becomes visible only after the list has been filled.
        linkedExpertsView.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(responseEvent: com.ixbevo.remoteeye.events.ServerResponseEvent) {
        // Both event kinds come through this one handler and are told apart by a case-insensitive
        // className.
        if (responseEvent.className.equals("getLinkedExperts", ignoreCase = true)) {
            clearLists()
            // Drops the first and last character of the message. A message shorter than two
            // characters makes substring throw.
            val content = responseEvent.message.substring(
                1,
                responseEvent
                    .message.length - 1
            )

            // Trailing empty strings are dropped. For "[]", content is "", split gives [""], and
            // the result is empty, so no experts are shown.
            val expertsArray = content.split(",")
                .dropLastWhile { it.isEmpty() }.toTypedArray()

            // each entry is wrapped in one character on both sides and holds colon-separated fields
            for (expert in expertsArray) {
                val temp = expert.substring(
                    1,
                    expert.length - 1
                )
                // Each entry needs at least five fields after trailing empty ones are removed, or
                // the indexing throws. parseBoolean yields false for anything other than "true" in
                // any case, and parseInt throws on a non-number.
                val fields = temp.split(":")
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                val le = LinkedExpert(
                    fields[0],
                    java.lang.Boolean.parseBoolean(
                        fields[1]
                    ),
                    Integer.parseInt(
                        fields[2]
                    ),
                    java.lang.Boolean.parseBoolean(
                        fields[3]
                    ),
                    java.lang.Boolean.parseBoolean(
                        fields[4]
                    )
                )
                // Priority: connected first; otherwise SMS or email permission puts the expert in
                // the notification bucket; everyone else goes to plain offline.
                if (le.isConnected)
                    connectedExperts.add(le)
                else if (le.allowSms() || le.allowEmail())
                    offlineExpertsWithNotifications.add(le)
                else
                    offlineExperts.add(le)
            }
            // Display order is connected, then offline with notifications, then offline; server
            // order is kept within each group.
            expertsList.addAll(connectedExperts)
            expertsList.addAll(offlineExpertsWithNotifications)
            expertsList.addAll(offlineExperts)

            updateExpertsList()
        }

        if (responseEvent.className.equals("sendFiles", ignoreCase = true)) {
            val answer = responseEvent.message
            // Only the exact, case-sensitive "OK" counts as success. The activity finishes in
            // either case.
            if (answer == "OK") {
                Toast.makeText(
                    this,
                    resources.getString(R.string.image_was_send_ok) +
                            currentExpert.name + ".",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                ErrorMessages.uploadImageFail(
                    this
                )
            }
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 2 matches both gallery openers and finishActivity(2) in the call handler.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && null != data) {
            if (data.data == null) {
                postToMainThread {
                    ErrorMessages.storeMediaNotPossible(this@SendFilesActivity)
                }
                return
            }
            val selectedFileUri = data.data
            val expertId = currentExpert.expertId

            // Uri.getPath gives the URI's path part, which need not be a real file path. The File
            // is used only for its name and path string.
            val filePath = selectedFileUri!!.path!!
            val selectedFile = File(filePath)

            val mimeType = getMimeTypeForRecordedFiles(selectedFile, selectedFileUri)

            // Substring checks pick the branch, so "image/jpeg" goes to the image path and
            // "video/mp4" to the video path.
            if (mimeType.contains("image")) {
                val bitmapImage = MediaStore.Images.Media.getBitmap(contentResolver, selectedFileUri)
                var rotatedImage: Bitmap? = bitmapImage
                // EXIF is read from a second stream on the same URI, because getBitmap consumed
                // its own stream.
                val input = contentResolver.openInputStream(selectedFileUri)
                val ei = ExifInterface(input!!)
                input.close()

                // getAttribute returns null when the tag is absent, and the !! then throws.
                val orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION)!!.toInt()

                // Only the 90, 180 and 270 orientations rotate the bitmap; any other value, flips
                // included, leaves it unchanged.
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotatedImage = ImageUtils.rotate(bitmapImage!!, 90)
                    ExifInterface.ORIENTATION_ROTATE_180 ->  rotatedImage = ImageUtils.rotate(bitmapImage!!, 180)
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotatedImage = ImageUtils.rotate(bitmapImage!!, 270)
                    ExifInterface.ORIENTATION_NORMAL -> {
                    }
                }

                // The JPEG is sent inline as base64 in the JSON body of the "sendFiles" request.
                val imgAsString = getStringImage(rotatedImage!!)
                sendParameters(imgAsString, expertId)
            } else if (mimeType.contains("video")) {
                var videoExtension = ""
                val type = mimeType.split("/")
                val ext = type[type.size - 1]
                // An extension is appended only when the name has no dot. With "video/mp4", "clip"
                // becomes "clip.mp4", while "clip.mov" is kept as it is.
                if (ext != "") {
                    if (!selectedFile.name.contains("."))
                        videoExtension = ".$ext"
                }
                val sizeInMegabytes = Utils.getFileMegabytes(Utils.getFileSize(this, selectedFileUri))
                val expectedMegabytesLimit: Long = 250

                // The limit is inclusive: a 250 MB file is uploaded, anything above it shows an
                // error.
                if (sizeInMegabytes <= expectedMegabytesLimit) {
                    // uploadVideoFile returns a boolean result, and it is called on this worker
                    // thread. The toast or error is posted to the main thread, and finish runs
                    // after that whatever the outcome.
                    Thread {
                        val answer =
                            Utils().uploadVideoFile(
                                selectedFile.name + videoExtension,
                                selectedFileUri,
                                DeviceInformation.getUidParams(),
                                expertId,
                                this@SendFilesActivity,
                                this@SendFilesActivity
                            )
                        if (answer) {
                            postToMainThread {
                                Toast.makeText(
                                    this@SendFilesActivity,
                                    resources.getString(R.string.video_was_send_ok) +
                                            currentExpert.name + "."
                                    , Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            postToMainThread {
                                ErrorMessages.videoUploadError(this@SendFilesActivity)
                            }
                        }
                        finish()
                    }.start()
                } else
                    postToMainThread {
                        ErrorMessages.uploadVideoExceedLimit(this@SendFilesActivity)
                    }
            } else
                postToMainThread {
                    ErrorMessages.uploadFileWrongFilepath(this@SendFilesActivity, mimeType)
                }
        }
    }

    /**
     * A new main-looper Handler is used per call, so the lambda always runs later on the UI
     * thread, even when called from it.
     */
    private fun postToMainThread(lambda: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            lambda()
        }
    }

    /**
     * userId receives the expert id chosen in openGallery.
     */
    private fun sendParameters(image: String, userId: Int) {
        val jsObject = JSONObject()
        jsObject.put("uidApi", DeviceInformation.getUidParams())
        jsObject.put("file", image)
        jsObject.put("userId", userId)
        jsObject.put("appName", Utils.getAppName(this))

        //Create and send request
        com.ixbevo.remoteeye.ServerRequest.send(
            this, "https://app.service.example/ExternalApps/SendFileToServer",
            resources.getString(R.string.sending_image), null, "sendFiles",
            jsObject
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(callEvent: com.ixbevo.remoteeye.events.CallEvent) {
        // An incoming call closes this activity and any picker it started with request code 2.
        finish()
        finishActivity(2)
    }

    // used to encode bitmap to base64 String
    private fun getStringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, imageQuality, baos)
        val imageBytes = baos.toByteArray()
        // Base64.DEFAULT inserts line breaks into the encoded string.
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    // get the proper mime type selected files from gallery
    private fun getMimeTypeForRecordedFiles(selectedFile: File, selectedFileUri: Uri): String {
        var mimeTypeDownload = Utils.getMimeType(selectedFile.path)

        // when the path alone gives neither an image nor a video type, retry with the resolved file path
        if (!(mimeTypeDownload.contains("image") || mimeTypeDownload.contains("video"))) {
            try {
                val selectedFilePath = Utils().getFilePath(applicationContext, selectedFileUri)
                mimeTypeDownload = Utils.getMimeType(selectedFilePath)
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the exception message, or an empty string, stands in as the type, and
                // onActivityResult passes it to the wrong-file-path error.
                mimeTypeDownload = e.message.orEmpty()
            }
        }
        return mimeTypeDownload
    }

    /**
     * currentExpert must be set before the picker starts, because onActivityResult and the toasts
     * read it.
     */
    fun openGallery(expert: LinkedExpert) {
        currentExpert = expert

        // On isRealWear devices GET_CONTENT is used directly. Elsewhere PICK is tried first, and
        // GET_CONTENT is the fallback when no activity handles PICK.
        if(DeviceInformation.isRealWear())
            openGalleryWithGet()
        else {
            try{
                openGalleryWithPick()
            }
            catch (e: ActivityNotFoundException){
                openGalleryWithGet()
            }
        }
    }

    private fun openGalleryWithPick() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        ActivityCompat.startActivityForResult(this, intent, 2, null)
    }

    private fun openGalleryWithGet() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*")
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        ActivityCompat.startActivityForResult(
            this,
            Intent.createChooser(intent, "Select Picture"),
            2,
            null
        )
    }

    fun vuzixMSeriesKeyEvent() {
        // INVALID_POSITION is -1, so nothing happens without a selection. listView must already be
        // assigned by updateExpertsList.
        if(listView.selectedItemPosition >= 0) {
            val v = listView.selectedView
            // A focusable selected row takes focus; otherwise the first row is selected and the
            // list itself takes focus.
            if(v.isFocusable)
                v.requestFocus()
            else {
                listView.setSelection(0)
                listView.requestFocus()
            }
        }
    }
}
