/*
 * Turns each MessageEvent into plain text and shows it, in a full-screen dialog on smart glasses
 * and in an indefinite Snackbar elsewhere, with a notification sound. HideMessageEvent closes the
 * message, and the instance registers with EventBus when it is built and unregisters on OnDestroy.
 * The dialog is built once and reused. The snackbar is updated while it is on screen and rebuilt
 * otherwise. Only a user cancel of the dialog or a tap on the snackbar action calls
 * hubManager.invoke with "hideMessageFromDevice". dismissChatDialogs and HideMessageEvent close
 * the message without that call.
 */
package com.ixbevo.remoteeye

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.ixbevo.remoteeye.DeviceInformation.isSmartglass
import com.ixbevo.remoteeye.DeviceInformation.isVuzixBlade
import com.ixbevo.remoteeye.DeviceInformation.getUidParams
import com.ixbevo.remoteeye.events.HideMessageEvent
import com.ixbevo.remoteeye.events.MessageEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatManager(private val mainActivity: MainActivity, private val hubManager: HubManager) {

    private var chatDialog: Dialog? = null
    private var chatDialogSnackbar: Snackbar? = null

    /**
     * Registering in init lets messages arrive as soon as the object exists.
     */
    init {
        //EventBus to receive chat messages.
        EventBus.getDefault().register(this)
    }

    fun dismissChatDialogs() {
        // Does nothing when neither view was created or neither is on screen.
        if (chatDialog != null)
            if (chatDialog!!.isShowing)
                chatDialog!!.dismiss()
        if (chatDialogSnackbar != null)
            if (chatDialogSnackbar!!.isShown)
                chatDialogSnackbar!!.dismiss()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageEvent) {
        Log.w("onEventMainThread", "Message Event Received")

        // Uses FROM_HTML_MODE_LEGACY on API 24 and later and the older overload below that.
        // toString drops the styling, so only the text of the tags is kept.
        val msg = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Html.fromHtml(event.message, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(event.message).toString()
        }

        if (isSmartglass())
            createMessageSmartGlasses(msg)
        else
            createMessageMobile(msg)

    }

    private fun createMessageSmartGlasses(message: String) {
        // Built only for the first message. Cancelling by back or an outside touch notifies the
        // hub, but a plain dismiss() does not.
        if (chatDialog == null) {
            chatDialog = Dialog(mainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            chatDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            chatDialog!!.setCancelable(true)
            chatDialog!!.setOnCancelListener {
                hubManager.invoke("hideMessageFromDevice", getUidParams())
            }
            chatDialog!!.setContentView(R.layout.mensaje)
            val background = ColorDrawable(Color.BLACK)
            // An alpha of 192 out of 255 leaves the black about 75% opaque.
            background.alpha = 192
            chatDialog!!.window!!.setBackgroundDrawable(background)
        }
        val tvMsg: TextView = chatDialog!!.findViewById(R.id.tvmsg)
        // The size is set only on Vuzix Blade. Because the dialog is reused, the size stays set
        // for later messages.
        if (isVuzixBlade()) tvMsg.textSize = 24f
        tvMsg.text = message
        // Plays on every message, even when the dialog is already showing.
        playRingTone()
        chatDialog!!.show()
    }

    private fun createMessageMobile(message: String) {
        // When a snackbar is visible, only its text is replaced, with no new sound and no new
        // snackbar.
        if (chatDialogSnackbar?.isShown == true) {
            chatDialogSnackbar?.setText(message)
        }else {
            val rootView = mainActivity.findViewById<View>(R.id.rootView)
            chatDialogSnackbar = Snackbar.make(
                rootView,
                message,
                Snackbar.LENGTH_INDEFINITE
            )
            chatDialogSnackbar!!.setAction(R.string.closeCaps) {
                chatDialogSnackbar!!.dismiss()
                hubManager.invoke("hideMessageFromDevice", getUidParams())
            }
            chatDialogSnackbar!!.setActionTextColor(mainActivity.resources.getColor(R.color.DODGERBLUE))
            val fontSize: Float = mainActivity.resources.getDimension(R.dimen.snackbar_text_size)
            // The cast gives access to the library's own snackbar_text and snackbar_action views.
            val snackbarLayout = chatDialogSnackbar?.view as Snackbar.SnackbarLayout
            val snackbarAction = snackbarLayout.findViewById<TextView>(R.id.snackbar_action)
            snackbarAction.contentDescription = mainActivity.resources.getString(R.string.closeCaps)
            val textView = snackbarLayout.findViewById<TextView>(R.id.snackbar_text)
            // getDimension already returns pixels, so the PX unit keeps the size from being scaled
            // a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            playRingTone()
            chatDialogSnackbar!!.show()
        }
    }


    private fun playRingTone(){
        val notification: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val ringtone = RingtoneManager.getRingtone(
                mainActivity,
                notification
        )
        ringtone.play()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: HideMessageEvent) {
        // Chooses the same branch as the one used to show the message. It returns before restoring
        // immersive mode if nothing was ever created.
        if  (isSmartglass()){
            val dialog = chatDialog ?: return
            dialog.dismiss()
        }else{
            val snackbar =chatDialogSnackbar ?: return
            snackbar.dismiss()
        }
        mainActivity.setImmersiveMode()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }



}
