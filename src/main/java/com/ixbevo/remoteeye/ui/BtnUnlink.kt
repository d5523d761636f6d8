/*
 * Drives the unlink button. A click asks for confirmation, and a positive answer invokes
 * "unlinkdevice" on the hub with the uid parameters and serial number, then shows a
 * non-cancellable wait dialog. The UnlinkResponseEvent closes that dialog. It then either hides
 * the button and offers a dialog whose button restarts the hub connection, or reports the failure.
 * Main-screen, validation and invitation events show or hide the button and its label, headset
 * events toggle only the label, and OnDestroy unregisters from the EventBus.
 */
package com.ixbevo.remoteeye.ui

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.InvitationEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.UnlinkResponseEvent
import com.ixbevo.remoteeye.events.ValidationEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BtnUnlink(private val btnUnlink: TextView,
                private val context: Context, private val hubManager: HubManager) {
    private val font: Typeface
    private val txtUnlink: TextView

    private val realWearVoiceCommandPrefix: String
    private val voiceCommand: String

    /**
     * One dialog instance is built in init and reused, so each unlink attempt shows it again and
     * the response handler dismisses it.
     */
    private val progressDialog: ProgressDialog

    /**
     * Only the positive button starts the unlink; any other button does nothing here and the
     * device stays linked.
     */
    private val unlinkButtonListener = DialogInterface.OnClickListener { dialog, which ->
        if (which == DialogInterface.BUTTON_POSITIVE) {
            hubManager.invoke("unlinkdevice", DeviceInformation.getUidParams(), DeviceInformation.SERIAL_NUMBER)
            dialog.dismiss()
            createWaitingDialog()
        }
    }

    init {

        font = FontManager.getTypeface(context, "FontAwesome/FontAwesome.ttf")
        // The context must be a MainActivity, or this cast throws ClassCastException during
        // construction.
        txtUnlink = (context as MainActivity).findViewById(R.id.txtUnlink)

        // On RealWear the content description gets this prefix before the voice command text;
        // other devices use the text alone.
        realWearVoiceCommandPrefix = "hf_yes_number|hf_use_description|"
        voiceCommand = context.getResources().getString(R.string.unlink_glass_button)
        progressDialog = ProgressDialog(context)

        btnUnlink.setTypeface(font)
        btnUnlink.setContentDescription(if (DeviceInformation.isRealWear()) realWearVoiceCommandPrefix + voiceCommand else voiceCommand)
        btnUnlink.setOnClickListener({ unlinkDevice() })
        btnUnlink.setVisibility(View.VISIBLE)

        if (DeviceInformation.isRealWear())
            txtUnlink.setVisibility(View.VISIBLE)

        // On Google Glass, change the button background when it gains or loses focus
        if (DeviceInformation.isGoogleGlass()) {
            btnUnlink.setOnFocusChangeListener { v, hasFocus -> GlassEE2Button.focusChangeListener(v, hasFocus) }
        }
        // Registered after every field is set, so no handler can run against uninitialised fields.
        EventBus.getDefault().register(this)
    }

    private fun unlinkDevice() {
        Utils.showSimpleMessage(context,
                context.getString(R.string.unlink_dialog_confirmation_title),
                context.getString(R.string.unlink_dialog_confirmation_message),
                unlinkButtonListener, true, true)
    }

    private fun createWaitingDialog() {
        progressDialog.setMessage(context.getString(R.string.please_wait))
        progressDialog.setCancelable(false)
        progressDialog.show()
    }

    private fun showUnlinkButton() {
        btnUnlink.visibility = View.VISIBLE
        // The label is shown only on RealWear or Tellatec, but hiding clears it on every device.
        if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec())
            txtUnlink.setVisibility(View.VISIBLE)
    }

    private fun hideUnlinkButton() {
        btnUnlink.visibility = View.INVISIBLE
        txtUnlink.setVisibility(View.INVISIBLE)
    }



    /**
     * Restarts the hub connection with the activity, relying on the same MainActivity cast as
     * init.
     */
    private val beginAgainListener = DialogInterface.OnClickListener { _, _ -> hubManager.initConnection(context as MainActivity) }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(unlinkResponseEvent: UnlinkResponseEvent) {
        progressDialog.dismiss()
        // On success the button and label are hidden before the dialog appears, and pressing the
        // dialog's button calls initConnection. On failure the message is formatted with the uid
        // parameters.
        if (unlinkResponseEvent.success) {
            hideUnlinkButton()
            Utils.showSimpleMessage(context,
                    context.getString(R.string.unlink_dialog_success_title),
                    context.getString(R.string.unlink_dialog_success_message),
                    beginAgainListener, false, false)
        } else {
            Utils.showSimpleMessage(context,
                    context.getString(R.string.unlink_dialog_fail_title),
                    context.getString(R.string.unlink_dialog_fail_message, DeviceInformation.getUidParams()), false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        if (showMainScreenEvent.isActive)
            showUnlinkButton()
        else
            hideUnlinkButton()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(validationEvent: ValidationEvent) {
        // A ValidationEvent shows the button unconditionally, whatever the last main-screen state
        // was.
        showUnlinkButton()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(invitationEvent: InvitationEvent) {
        hideUnlinkButton()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: OnHeadsetConnected) {
        // Headset events set only the label; the button's visibility is left as it is.
        txtUnlink.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: OnHeadsetDisconnected) {
        txtUnlink.visibility = View.INVISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
