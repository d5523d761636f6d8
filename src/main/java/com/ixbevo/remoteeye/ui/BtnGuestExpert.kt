/*
 * Runs an invite-a-remote-helper button on the main screen. Server replies decide whether the
 * button is shown and whether an email option is offered. A tap leads through confirmation dialogs
 * to either a short-code request or an email invitation. The instance registers on the EventBus
 * when built and unregisters only on OnDestroy, so lifecycle, validation and reply events all
 * arrive as main-thread subscriber calls. Outgoing requests are tagged with the class's simple
 * name, and the ServerResponseEvent handler drops replies with any other tag before switching on
 * the reply text.
 */
package com.ixbevo.remoteeye.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.ServerRequest
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.InvitationEvent
import com.ixbevo.remoteeye.events.ServerResponseEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.UnlinkResponseEvent
import com.ixbevo.remoteeye.events.ValidationEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.events.android.OnResume
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * ic_inviteGuest is a drawable resource applied once in init. txtAddExpert is looked up in
 * mainActivity during construction, so the activity's layout must already be set when this is
 * built.
 */
class BtnGuestExpert(
    private val btnAddExpert: ImageButton,
    ic_inviteGuest: Int,
    val context: Context,
    val mainActivity: MainActivity
) {
    /**
     * Holds the last "0"/"1" reply, so ShowMainScreenEvent and OnHeadsetConnected can restore
     * visibility without asking the server again.
     */
    private var showInvertedButton = false
    private val className: String = javaClass.simpleName
    private val txtAddExpert: TextView = mainActivity.findViewById(R.id.txtInverterLayout)
    private lateinit var btnCloseInvertedOptions: ImageButton
    private lateinit var btnEmailOption: Button
    private lateinit var btnShortCodeOption: Button
    /**
     * The dialogs are built only on demand, so each is null until first shown; every dismiss goes
     * through ?. and does nothing before that.
     */
    private var alertDialogInvertedOptions: AlertDialog? = null
    private lateinit var lytRequestInvertedOptions: LinearLayout
    /**
     * Set to true only by a "SHOWEMAILBUTTON" reply, and nothing here resets it, so once seen the
     * email option stays offered for this instance's lifetime.
     */
    private var showOptionEmailButtonForInverted = false
    private lateinit var etEmail: EditText
    private lateinit var btnClose: ImageButton
    private lateinit var btnSendEmail: ImageButton
    private lateinit var lytRequestEmail: LinearLayout
    private var alertDialogWithEmail: AlertDialog? = null
    /**
     * Filled on a valid send tap, then read by listenerSendEmail and by the params getter once the
     * user confirms.
     */
    private var email = ""
    /**
     * Only calls that assign here are tracked, and only the newest, so an inactive
     * ShowMainScreenEvent can close that one dialog.
     */
    private var lastOpenedAlertDialogWithMessage: AlertDialog? = null

    init {
        btnAddExpert.setImageResource(ic_inviteGuest)
        // The click handler reads listenerActivateInverter only when tapped, after construction
        // has finished, so that property is already initialized even though it is declared below
        // this init block.
        btnAddExpert.setOnClickListener {
            lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(context, null,
                context.resources.getString(R.string.create_remote_expert_for_getsupport), listenerActivateInverter, true, false)
        }
        // On this device type, focus changes go to GlassEE2Button's shared focus handler.
        if (DeviceInformation.isGoogleGlass()) {
            btnAddExpert.onFocusChangeListener =
                View.OnFocusChangeListener { v, hasFocus -> GlassEE2Button.focusChangeListener(v, hasFocus) }
        }
        // Must happen before any event is expected; the matching unregister is in the OnDestroy
        // handler.
        EventBus.getDefault().register(this)
    }

    /**
     * Both requests use paramsDevices with checkMode true. Their replies come back asynchronously
     * as ServerResponseEvents tagged with className.
     */
    private fun sendRequestShowButtonInverted() {
        ServerRequest.send(context, "https://app.vendor.example/ExternalApps/ShowButtonInvertedAndroid", null, null, className, paramsDevices)
        sendRequestGetEmailFromInverted()
    }

    private fun sendRequestGetEmailFromInverted() {
        ServerRequest.send(context, "https://app.vendor.example/ExternalApps/GetEmailAddressInverted", null, null, className, paramsDevices)
    }

    private fun showInvertedOptionsLayout() {
        // On this device type the chooser layout is skipped and the short-code confirmation opens
        // directly.
        if (DeviceInformation.isGoogleGlass()) {
            Utils.showSimpleMessage(context, null,
                context.resources.getString(R.string.codeForACall), listenerSendShortCode, true, false)
            return
        }

        if (DeviceInformation.isVuzixBlade()) {
            // Each layout variant must contain btnEmail, btnShortCode and btnCloseInverted,
            // because the lookups below assign them to non-null lateinit fields.
            lytRequestInvertedOptions = mainActivity.layoutInflater.inflate(R.layout.request_invertedoptions_vblade, null) as LinearLayout
        } else {
            lytRequestInvertedOptions = mainActivity.layoutInflater.inflate(R.layout.request_invertedoptions, null) as LinearLayout
        }
        btnEmailOption = lytRequestInvertedOptions.findViewById<Button>(R.id.btnEmail)
        btnShortCodeOption = lytRequestInvertedOptions.findViewById<Button>(R.id.btnShortCode)
        btnCloseInvertedOptions = lytRequestInvertedOptions.findViewById<ImageButton>(R.id.btnCloseInverted)
        btnCloseInvertedOptions.setOnClickListener { alertDialogInvertedOptions?.dismiss() }
        btnEmailOption.setOnClickListener {
            alertDialogInvertedOptions?.dismiss()
            showRequestEmailLayout()
        }
        btnShortCodeOption.setOnClickListener {
            Utils.showSimpleMessage(context, null,
                context.resources.getString(R.string.codeForACall), listenerSendShortCode, true, false)
        }

        // Making it focusable in touch mode lets requestFocus succeed even when the device is in
        // touch mode, so the short-code option starts focused.
        btnShortCodeOption.isFocusableInTouchMode= true
        btnShortCodeOption.requestFocus()
        // The email button is changed only when the server flag is set; otherwise its visibility
        // stays as the layout defines it.
        if (showOptionEmailButtonForInverted) {
            btnEmailOption.visibility = View.VISIBLE
        }
        // Neither back nor an outside touch can cancel it, so it closes only through the close
        // button or the email option.
        alertDialogInvertedOptions = AlertDialog.Builder(context).setView(lytRequestInvertedOptions).setIcon(R.drawable.logor).setCancelable(false).create()
        alertDialogInvertedOptions?.let {
            it.setCanceledOnTouchOutside(false)
            it.show()
        }
    }

    private fun showRequestEmailLayout() {
        // Rebuilt on every call, so the lateinit views and alertDialogWithEmail always refer to
        // the newest email dialog.
        if (DeviceInformation.isVuzixBlade()) {
            lytRequestEmail = mainActivity.layoutInflater.inflate(R.layout.request_email_vblade, null) as LinearLayout
        } else {
            lytRequestEmail = mainActivity.layoutInflater.inflate(R.layout.request_email, null) as LinearLayout
        }
        btnClose = lytRequestEmail.findViewById<ImageButton>(R.id.btnClose)
        btnClose.setOnClickListener { alertDialogWithEmail?.dismiss() }
        etEmail = lytRequestEmail.findViewById<EditText>(R.id.etEmail)
        etEmail.requestFocus()
        btnSendEmail = lytRequestEmail.findViewById<ImageButton>(R.id.btnSendEmail)
        btnSendEmail.setOnClickListener {
            // Invalid input only shows a message and leaves the stored email as it was.
            if (!Utils.validateEmail(etEmail.text.toString())) {
                lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(context, null,
                    context.resources.getString(R.string.invalid_email), false)
            } else {
                email = etEmail.text.toString()
                lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(context, null,
                    context.resources.getString(R.string.do_you_want_to_invite) + " (" + etEmail.text + ")", listenerSendEmail, true, false)
            }
        }
        alertDialogWithEmail = AlertDialog.Builder(context).setView(lytRequestEmail).setIcon(R.drawable.logor).setCancelable(false).create()
        alertDialogWithEmail?.let {
            it.setCanceledOnTouchOutside(false)
            it.show()
        }
    }

    /**
     * Each access builds a fresh object. A JSONException is printed and the object is returned
     * with whatever keys were added before it.
     */
    private val paramsShortCode: JSONObject
        get() {
            val obj = JSONObject()
            try {
                obj.put("uid", DeviceInformation.UID)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return obj
        }
    /**
     * Reads email at call time, so the invite carries the address stored by the last valid send
     * tap.
     */
    private val params: JSONObject
        get() {
            val obj = JSONObject()
            try {
                obj.put("uidApi", DeviceInformation.getUidParams())
                obj.put("userName", email)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return obj
        }
    private val paramsDevices: JSONObject
        get() {
            val obj = JSONObject()
            try {
                obj.put("uidApi", DeviceInformation.getUidParams())
                obj.put("checkMode", true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return obj
        }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(validationEvent: ValidationEvent) {
        // A validation event triggers the same visibility and email-option check as a resume.
        sendRequestShowButtonInverted()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(invitationEvent: InvitationEvent) {
        btnAddExpert.visibility = View.INVISIBLE
        txtAddExpert.visibility = View.INVISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onResumeEvent: OnResume) {
        // The check is skipped while mainActivity reports streaming, so an ongoing stream does not
        // trigger these requests.
        if (!mainActivity.isStreaming) {
            sendRequestShowButtonInverted()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(responseEvent: ServerResponseEvent) {
        // The tag comparison ignores case; replies meant for other classes stop here.
        if (!responseEvent.className.equals(className, ignoreCase = true)) return
        responseEvent.message?.let {
            // Each matched reply returns, so only unmatched text reaches the short-code branch
            // below.
            when (responseEvent.message) {
                "0" -> {
                    showInvertedButton = false
                    btnAddExpert.visibility = View.INVISIBLE
                    txtAddExpert.visibility = View.INVISIBLE
                    return
                }
                "1" -> {
                    showInvertedButton = true
                    btnAddExpert.visibility = View.VISIBLE
                    // The text label is shown only on RealWear or Tellatec devices.
                    if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) txtAddExpert.visibility = View.VISIBLE
                    return
                }
                "SHOWEMAILBUTTON" -> {
                    showOptionEmailButtonForInverted = true
                    return
                }
                "USER_EXISTS" -> {
                    lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(context, null,
                        context.resources.getString(R.string.user_exist_other_device_inverter), false)
                    return
                }
                "SENDEMAILOK" -> {
                    lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(context, null,
                        context.resources.getString(R.string.inverted_email_sent_ok), false)
                    return
                }
                "SENDEMAILFAIL" -> {
                    lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(context, null,
                        context.resources.getString(R.string.email_failed_contact_administrator), false)
                    return
                }
            }
        }
        // Any other reply of the form "url|code" carries the short-code data
        if (responseEvent.message.contains("|")) {
            // For "X|Y" the split gives ["X","Y"], and dropLastWhile removes trailing empty
            // pieces, so "X|Y|" gives the same result. The first piece follows the URL text and
            // the second follows the button label.
            val shortCodeData = responseEvent.message.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var message = context.resources.getString(R.string.shortCodeUrlTextExpert) +
                          "\n\n${shortCodeData[0]} \n\n" +
                          "${context.resources.getString(R.string.shortCodeButton)}:\n ${shortCodeData[1]}"
            lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(context, null, message, false)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        // Becoming active restores the button only if the last reply was "1"; becoming inactive
        // hides it and closes every tracked dialog still showing.
        if (showMainScreenEvent.isActive) {
            if (showInvertedButton) {
                btnAddExpert.visibility = View.VISIBLE
                if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) txtAddExpert.visibility = View.VISIBLE
            }
        } else {
            btnAddExpert.visibility = View.INVISIBLE
            txtAddExpert.visibility = View.INVISIBLE
            alertDialogWithEmail?.let {
                if (it.isShowing) it.dismiss()
            }
            alertDialogInvertedOptions?.let {
                if (it.isShowing) it.dismiss()
            }
            lastOpenedAlertDialogWithMessage?.let {
                if (it.isShowing) it.dismiss()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetConnected: OnHeadsetConnected) {
        // The label reappears whenever the button is enabled, without the device-type check used
        // elsewhere.
        if (showInvertedButton) txtAddExpert.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetDisconnected: OnHeadsetDisconnected) {
        txtAddExpert.visibility = View.INVISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(unlinkResponseEvent: UnlinkResponseEvent) {
        // Only the views are hidden here; showInvertedButton keeps its value, so a later active
        // ShowMainScreenEvent shows the button again.
        if (unlinkResponseEvent.success) {
            btnAddExpert.visibility = View.INVISIBLE
            txtAddExpert.visibility = View.INVISIBLE
        }
    }

    /**
     * Only the positive button acts; any other choice just lets the message dialog close.
     */
    private val listenerActivateInverter = DialogInterface.OnClickListener { _, which ->
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                if (showOptionEmailButtonForInverted) {
                    showInvertedOptionsLayout()
                } else {
                    //Just send short code request
                    Utils.showSimpleMessage(context, null,
                        context.resources.getString(R.string.codeForACall), listenerSendShortCode, true, false)
                }
            }
        }
    }

    /**
     * When the email option exists, the chooser is closed for any button. The positive button then
     * sends the short-code request with a please-wait message and paramsShortCode.
     */
    private val listenerSendShortCode = DialogInterface.OnClickListener { _, which ->
        if (showOptionEmailButtonForInverted) alertDialogInvertedOptions?.dismiss()
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> ServerRequest.send(context, "https://app.vendor.example/PartnerAccount/ConnectWithGuestCode", context.resources.getString(R.string.please_wait), null, className, paramsShortCode)
        }
    }

    /**
     * The email dialog closes for any button. On positive, the confirmed address is copied to
     * DeviceInformation.EMAIL before the invite request is sent.
     */
    private val listenerSendEmail = DialogInterface.OnClickListener { _, which ->
        alertDialogWithEmail?.dismiss()
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                DeviceInformation.EMAIL = email
                ServerRequest.send(context, "https://app.vendor.example/PartnerAccount/InviteInverted", context.resources.getString(R.string.please_wait), null, className, params)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        // The pair to the register in init; after this, no subscriber above receives events.
        EventBus.getDefault().unregister(this)
    }
}
