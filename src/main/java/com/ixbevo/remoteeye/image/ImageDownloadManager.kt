package com.ixbevo.remoteeye.image

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView

import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.ServerMessages
import com.ixbevo.remoteeye.TokboxManager
import com.ixbevo.remoteeye.events.DownloadImageEvent
import com.ixbevo.remoteeye.events.EditImageEvent
import com.ixbevo.remoteeye.events.HideImageEvent
import com.ixbevo.remoteeye.events.android.OnDestroy

import java.net.URL

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows the images the expert shares: "showImage" shows it, "showImageRealtimeEdit" also lets the
 * worker draw on it. The image is downloaded off the main thread and shown full screen in a
 * DrawingView, with a DrawingManager drawing the expert's shapes over it. "hideImage" closes it;
 * the worker closing it (back or the close button) tells the hub.
 */
class ImageDownloadManager(
    private val mainActivity: MainActivity,
    private val hubManager: HubManager,
    private val tokboxManager: TokboxManager
) {

    companion object {
        /**
         * The download, and the image it shows, of the last image received; null when none.
         */
        private var loadImageTask: LoadImageTask? = null

        /**
         * Stops a running download and closes the image it shows, without telling the hub.
         */
        fun destroyLoadImageTask() {
            loadImageTask?.cancel()
            loadImageTask = null
        }
    }

    init {
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DownloadImageEvent) {
        loadImage(event.imageUrl, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EditImageEvent) {
        loadImage(event.imageUrl, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: HideImageEvent) {
        destroyLoadImageTask()
    }

    /**
     * A new image replaces the one shown.
     */
    private fun loadImage(imageUrl: String, editMode: Boolean) {
        destroyLoadImageTask()
        val task = LoadImageTask(imageUrl, editMode)
        loadImageTask = task
        Thread(task).start()
    }

    /**
     * Downloads on its own thread; the result is handled on the main thread unless the task was
     * cancelled first. A failed download sends "errorDownloadingImage".
     */
    private inner class LoadImageTask(private val imageUrl: String, private val editMode: Boolean) : Runnable {

        @Volatile
        private var cancelled = false
        private var dialog: Dialog? = null

        override fun run() {
            val bitmap: Bitmap? = try {
                URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            Handler(Looper.getMainLooper()).post {
                if (!cancelled) {
                    if (bitmap != null) {
                        showImage(bitmap)
                    } else {
                        if (loadImageTask === this) loadImageTask = null
                        hubManager.invoke(ServerMessages.ERROR_DOWNLOADING_IMAGE, DeviceInformation.getUidParams())
                    }
                }
            }
        }

        private fun showImage(bitmap: Bitmap) {
            // Drawing is allowed only for "showImageRealtimeEdit"; strokes go out through the hub proxy.
            val drawingView = DrawingView(mainActivity, editMode, hubManager.hub, bitmap.width, bitmap.height)
            // The manager registers itself on EventBus and is unregistered when the image closes.
            val drawingManager = DrawingManager(mainActivity, bitmap, drawingView, tokboxManager)

            val imageDialog = Dialog(mainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            imageDialog.setCancelable(true)
            // Back or the close button cancels the dialog: the worker closed it, so the hub is told.
            imageDialog.setOnCancelListener {
                hubManager.invoke(ServerMessages.HIDE_IMAGE, DeviceInformation.getUidParams())
            }
            imageDialog.setOnDismissListener {
                EventBus.getDefault().unregister(drawingManager)
                if (loadImageTask === this) loadImageTask = null
            }

            val layout = FrameLayout(mainActivity)
            layout.addView(drawingView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            val btnClose = TextView(mainActivity)
            btnClose.setText(R.string.closeCaps)
            btnClose.setTextColor(Color.WHITE)
            btnClose.setBackgroundColor(Color.argb(128, 0, 0, 0))
            btnClose.textSize = 18f
            btnClose.setPadding(24, 16, 24, 16)
            btnClose.setOnClickListener { imageDialog.cancel() }
            layout.addView(btnClose, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))

            imageDialog.setContentView(layout)
            dialog = imageDialog
            imageDialog.show()
        }

        fun cancel() {
            cancelled = true
            dialog?.dismiss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
