package com.ixbevo.remoteeye.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.Directories
import com.ixbevo.remoteeye.ErrorMessages
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.NetworkUtils
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.events.CallEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Send-files button. It offers photo, video or file upload and starts each with a fixed request
 * code (3 photo, 4 video and file) that the activity result handling must match.
 */
class BtnSendFiles(private val btnSendFile: TextView,
                   private val txtSendFiles: TextView,
                   val context: Context,
                   val mainActivity: MainActivity) {

    private var alert: AlertDialog? = null
    var mCurrentPhotoPath: String = ""

    init {
        EventBus.getDefault().register(this)
        btnSendFile.typeface = FontManager.getTypeface(context, "FontAwesome/FontAwesome.ttf")
        btnSendFile.setOnClickListener {

            val items = arrayOfNulls<CharSequence>(3)
            items[0] = mainActivity.resources.getString(R.string.photo)
            items[1] = mainActivity.resources.getString(R.string.video)
            items[2] = mainActivity.resources.getString(R.string.upload_file)

            val dialogSelectOption = AlertDialog.Builder(context)
            dialogSelectOption.setTitle(mainActivity.resources.getString(R.string.select_option))
            // The `which` index follows the order of `items`, so reordering the array means
            // updating these branches too.
            dialogSelectOption.setItems(items) { dialog, which ->
                when (which) {
                    0 -> openCamPhoto()

                    1 -> openCamVideo()

                    2 -> openSendFiles()

                    else -> {
                    }
                }
            }
            alert = dialogSelectOption.create()
            alert?.show()
        }

        // This hides the button at start when sending files is disabled. `setVisibility` checks
        // `sendFiles()` again, so a later `ShowMainScreenEvent` cannot reveal it or its label.
        if (!DeviceInformation.sendFiles()) {
            setVisibility(false)
        } else {
            showText()
        }
    }

    private fun showText() {
        // The label is only made visible on RealWear or Tellatec; on other devices it keeps its
        // layout visibility.
        if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec())
            txtSendFiles.visibility = View.VISIBLE
    }

    private fun hideText() {
        txtSendFiles.visibility = View.INVISIBLE
    }

    private fun openCamPhoto() {
        mainActivity.isSendFilesActivityOpen = true
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val photoFile: File = createFile()
        // The authority has to equal the FileProvider authority the app declares, otherwise
        // `getUriForFile` throws `IllegalArgumentException`.
        val photoUri: Uri = FileProvider.getUriForFile(mainActivity, context.packageName + ".provider", photoFile)

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)

        // request code 3: photo capture
        ActivityCompat.startActivityForResult(mainActivity, intent, 3, null)
    }


    private fun createFile(): File {
        val currentTime: Date = Calendar.getInstance().time
        // Whitespace is stripped from the app name, so "My App" gives
        // "MyAppPhoto_<yyyyMMdd_HHmmss>.jpg".
        val imageFileName = "${context.resources.getString(R.string.app_name).replace("\\s".toRegex(), "")}Photo_" + currentTime.toStringApiLevel("yyyyMMdd_HHmmss") + ".jpg"
        val photoFile = File(Directories.savePhotoPath(), imageFileName)
        // The path is kept because, with `EXTRA_OUTPUT` set, the camera writes to that file and
        // the result intent need not carry the image.
        mCurrentPhotoPath = photoFile.absolutePath
        return photoFile
    }


    private fun openCamVideo() {
        mainActivity.isSendFilesActivityOpen = true
        val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // The limit is 245 MiB = 245 * 1024 * 1024 = 256,901,120 bytes. `.toLong()` applies to the
        // last 1024, so the product is a Long, which `EXTRA_SIZE_LIMIT` expects.
        val maxSize = 245 * 1024 * 1024.toLong()
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxSize)

        // request code 4: video capture
        ActivityCompat.startActivityForResult(mainActivity, takeVideoIntent, 4, null)
    }


    private fun openSendFiles() {
        mainActivity.isSendFilesActivityOpen = true
        val i = Intent(context, SendFilesActivity::class.java)
        // With no connection the picker is not opened and only an error is shown, though
        // `isSendFilesActivityOpen` is already true.
        if (NetworkUtils.isConnected(context, i)) {
            // request code 4: files picked to send (1 is MainActivity's location settings check)
            ActivityCompat.startActivityForResult(mainActivity, i, 4, null)
        } else {
            ErrorMessages.noInternetConnection(mainActivity)
        }
    }

    /**
     * `act = true` shows the button only if `sendFiles()` allows it. The label follows `act`, and
     * showing it still needs RealWear or Tellatec.
     */
    private fun setVisibility(act: Boolean) {
        if (act && DeviceInformation.sendFiles())
            btnSendFile.visibility = View.VISIBLE
        else
            btnSendFile.visibility = View.INVISIBLE
        if (act && DeviceInformation.sendFiles()) showText() else hideText()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        setVisibility(showMainScreenEvent.isActive)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(callEvent: CallEvent) {
        // An incoming call closes the option dialog and any activity started with codes 3 or 4,
        // the file picker included.
        if (alert != null) {
            alert!!.dismiss()
        }
        mainActivity.finishActivity(3)
        mainActivity.finishActivity(4)
    }

    private fun Date.toStringApiLevel(format: String, locale: Locale = Locale.getDefault()): String {
        val formater = SimpleDateFormat(format, locale)
        return formater.format(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: OnHeadsetConnected) {
        // Headset events set the label directly, without the device-type check in `showText`.
        txtSendFiles.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: OnHeadsetDisconnected) {
        txtSendFiles.visibility = View.INVISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
