/*
 * Wires the chat button: a click opens a dialog where a message is typed, then sent to the hub
 * with the device UID, and a toast follows. The close button, the send button and the main-screen
 * handler all share one dialog reference, and the handler dismisses the dialog when the main
 * screen becomes active. ShowMainScreenEvent also switches the button and caption visibility by
 * device type, and OnDestroy unregisters from EventBus.
 */
package com.ixbevo.remoteeye.ui

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BtnAddChat(private val btnAddChat: ImageButton, private val mainActivity: MainActivity, private val context: Context, private val hubManager: HubManager) {

    private val txtChatLayout: TextView
    /**
     * Holds the most recently created dialog. Each click builds a new one and overwrites this
     * field, so only the latest dialog can be dismissed through it.
     */
    private var alertDialogWithChat: AlertDialog? = null


    private fun showRequestChatLayout() {
        val li = mainActivity.layoutInflater
        val inflatedChatView = li.inflate(R.layout.request_chat, null) as LinearLayout
        val btnCloseChat = inflatedChatView.findViewById<ImageButton>(R.id.btnCloseChat)
        btnCloseChat.setOnClickListener {
            alertDialogWithChat?.dismiss()
        }

        val text = inflatedChatView.findViewById<EditText>(R.id.etChat)

        // On Tellatec the hint shows the spoken phrase, which matches the contentDescription set
        // below.
        if (DeviceInformation.isTellatec()) {
            text.hint = "Say 'Write Message' (" + mainActivity.getString(R.string.maxOneHundredChars) + ")"
        } else {
            text.hint = mainActivity.getString(R.string.maxOneHundredChars)
        }

        text.contentDescription = "Write Message"

        val btnSendChat = inflatedChatView.findViewById<ImageButton>(R.id.btnSendChat)
        btnSendChat.setOnClickListener {
            // Empty input does nothing and leaves the dialog open. Otherwise the dialog is
            // dismissed before the text is handed to sendText.
            if (text.text.length > 0) {
                try {
                    alertDialogWithChat?.dismiss()
                    sendText(text.text.toString())
                } catch (e: Exception) {
                    e.toString()
                }

            }
        }
        val alertDialogBuilder = AlertDialog.Builder(context).setView(inflatedChatView)
                .setIcon(R.drawable.logor).setCancelable(true)
        alertDialogWithChat = alertDialogBuilder.create()
        alertDialogWithChat?.setCanceledOnTouchOutside(true)
        alertDialogWithChat?.show()
    }

    init {
        txtChatLayout = mainActivity.findViewById(R.id.txtChatLayout)
        var btnChatTxt = mainActivity.resources.getString(R.string.main_screen_chat)

        if (DeviceInformation.isRealWear()) {
            // On RealWear the caption gets the same hf_ prefix that BtnMuteMic uses; other devices
            // keep the plain string.
            btnChatTxt = "hf_yes_number|hf_use_description|$btnChatTxt"
        }

        btnAddChat.contentDescription = btnChatTxt
        btnAddChat.setOnClickListener { this.showRequestChatLayout() }
        EventBus.getDefault().register(this)
    }

    private fun sendText(text: String) {
        hubManager.invoke("sendTextMessage", DeviceInformation.UID, text)
                .done {
                    try {
                        // The callback thread has no looper, so the Toast is shown from the main
                        // thread.
                        mainActivity.runOnUiThread {
                            Toast.makeText(context, context.resources.getString(R.string.messageSentOk), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.toString()
                    }
                }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        // When isActive is true, the button and caption are hidden and an open dialog is closed.
        // When it is false, they are shown only on the device types listed below.
        if (showMainScreenEvent.isActive) {
            btnAddChat.visibility = View.INVISIBLE
            txtChatLayout.visibility = View.INVISIBLE
            // The isShowing check is made first, so dismiss is called only on a dialog that is
            // still on screen.
            if (alertDialogWithChat != null && alertDialogWithChat!!.isShowing) {

                alertDialogWithChat?.dismiss()

            }
        }
        else {

            // Other device types keep the button hidden. The caption text appears only on RealWear
            // and Tellatec.
            if (DeviceInformation.isMobile() || DeviceInformation.isMoverio() || DeviceInformation.isMoverioBt40() || DeviceInformation.isTellatec() || DeviceInformation.isRealWear()) {
                btnAddChat.visibility = View.VISIBLE
                if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) {
                    txtChatLayout.visibility = View.VISIBLE
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        // Only the EventBus registration is undone here; the dialog is left as it is.
        EventBus.getDefault().unregister(this)
    }
}
