/*
 * Builds the main screen's controls when constructed and then lets the activity show or hide a few
 * of them. The constructor looks up views on MainActivity, wraps them in button and icon helpers,
 * picks the set of controls from DeviceInformation checks, and starts the battery and
 * network-status helpers. Only the helpers that later calls need are kept in fields; the rest are
 * built for their constructors' effect. The instance registers on the default EventBus last, so
 * mute and headset events only reach it once every field is set, and it unregisters when OnDestroy
 * is posted.
 */
package com.ixbevo.remoteeye.ui

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.DevicePreferences
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.events.MuteButtonClickedEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.ui.linkedexperts.LinkedExpertsManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Handles the UI of the main screen
 * - TextViews (version, expert will contact you)
 * - Buttons and icons of the main screen
 */
class MainScreenUI
/**
 * CONSTRUCTOR
 *
 * @param context            context used by the buttons and icons
 * @param mainActivity       the main activity holding the views
 * @param hubManager         HubManager used by chat, unlink and linked experts
 * @param devicePreferences  preferences used by remote recording and see-through buttons
 */
(context: Context,
 private val mainActivity: MainActivity, hubManager: HubManager, devicePreferences: DevicePreferences) {

    // Added to each bottom margin by addMarginTo. MarginLayoutParams margins are in pixels, so
    // this is 15 px and not 15 dp.
    private val realwearBottomMarginToAdd = 15

    private val textViewsUI: TextViewsUI
    private val btnRemoteRecording: BtnRemoteRecording
    // Null unless the device is a Moverio, Moverio BT40 or Vuzix Blade. moveSeeThroughModeIcon
    // then does nothing.
    private val btnSeeThrough: BtnSeeThrough?
    private val iconTakingHDPicture: IconTakingHDPicture
    private val iconMuteMicPicture: IconMuteMicrophone
    // Public and mutable, unlike the other helpers, so other code can reach the send-files helper.
    var sendFiles: BtnSendFiles
    // Stays null on Vuzix Blade, where the call button is hidden instead. linkedExpertsActive and
    // closeLinkedExperts handle that through safe calls.
    private var linkedExpertsManager: LinkedExpertsManager? = null

    init
    {
        // Runs before any helper is built and only needs the version TextView.
        showVersionNumber(mainActivity)

        textViewsUI = TextViewsUI(mainActivity)

        //InverterLayoutBtn
        val invertBtn = mainActivity.findViewById<ImageButton>(R.id.btnInverterLayout)
        // Neither this instance nor the BtnAddChat below is stored; only their constructors'
        // effect is relied on.
        BtnGuestExpert(invertBtn, R.mipmap.ic_inviteguest, context, mainActivity)

        //ChatBtn
        val chatBtn = mainActivity.findViewById<ImageButton>(R.id.btnChatLayout)
        BtnAddChat(chatBtn, mainActivity, context, hubManager)

        // The camera-switch helper is only created on a Moverio BT40.
        if (DeviceInformation.isMoverioBt40())
            BtnSwitchCamera(mainActivity)

        //RemoteRecordingPreferenceBtn
        btnRemoteRecording = BtnRemoteRecording(mainActivity, devicePreferences)

        //BtnSeeThroughMode
        btnSeeThrough = if (DeviceInformation.isMoverio() || DeviceInformation.isMoverioBt40() || DeviceInformation.isVuzixBlade()) BtnSeeThrough(mainActivity, devicePreferences) else null

        //TakingHDPictureIcon
        val takingHDPicTxtView = mainActivity.findViewById<TextView>(R.id.takingHDPicture)
        iconTakingHDPicture = IconTakingHDPicture(takingHDPicTxtView, context)

        //MuteMicIcon
        val muteMicTxtView = mainActivity.findViewById<TextView>(R.id.muteMicrophoneMulticall)
        iconMuteMicPicture = IconMuteMicrophone(muteMicTxtView, context)

        //MuteMicrophoneBtn (mobile)
        if (DeviceInformation.isMobile() || DeviceInformation.isRealWear())
        {
            val muteTxtView = mainActivity.findViewById<TextView>(R.id.btnMuteMicrophone)

            BtnMuteMic(muteTxtView, context)
        }

        //UnlinkBtn
        if (!DeviceInformation.isVuzix() && !DeviceInformation.isGoogleGlass())
        {
            val unlinkBtn = mainActivity.findViewById<TextView>(R.id.btnUnlink)
            BtnUnlink(unlinkBtn, context, hubManager)
        }

        //UploadFileBtn
        val btn = mainActivity.findViewById<TextView>(R.id.btnSendFiles)
        val txt = mainActivity.findViewById<TextView>(R.id.txtSendFiles)
        sendFiles = BtnSendFiles(btn, txt,  context, mainActivity)

        if (DeviceInformation.isVuzixBlade())
        {
            hideLinkedExpertsManager(mainActivity)
        }
        else
        {
            linkedExpertsManager = LinkedExpertsManager(mainActivity, hubManager)
            // showBtnLinkExpert lives in the companion, so a value set by an earlier instance
            // carries over. When it is null, the manager keeps whatever visibility it starts with.
            if (showBtnLinkExpert != null)
                linkedExpertsManager!!.setVisibility(showBtnLinkExpert!!)

            val btnLinkExpert = mainActivity.findViewById<TextView>(R.id.btnMakeCall)
            val btnInverter = mainActivity.findViewById<ImageButton>(R.id.btnInverterLayout)
            val call = mainActivity.resources.getString(R.string.main_screen_call)
            val temporalExpert = mainActivity.resources.getString(R.string.main_screen_temporary_expert)
            val uploadFileText = mainActivity.getString(R.string.upload_file)

            // On RealWear each content description gets the voice-command prefix, and the call,
            // recording and inverter buttons and their labels get extra bottom margin. Other
            // devices get the plain strings.
            if (DeviceInformation.isRealWear())
            {
                //RealWear voice command prefix for the content description
                val accPrefix = "hf_yes_number|hf_use_description|"
                btnLinkExpert.setContentDescription(accPrefix + call)
                btnInverter.setContentDescription(accPrefix + temporalExpert)
                btn.setContentDescription(accPrefix + uploadFileText)
                realwearAddMargin(mainActivity)
            }
            else
            {
                btnLinkExpert.setContentDescription(call)
                btnInverter.setContentDescription(temporalExpert)
                btn.setContentDescription(uploadFileText)
            }
        }

        //BatteryStatus
        BatteryStatus(mainActivity)
        // Starts the periodic speed check. That check keeps running after this constructor
        // returns, until OnDestroy is posted.
        NetworkStatusChecker(mainActivity)

        // Pairs with the unregister in the OnDestroy handler. Without that unregister, the bus
        // would keep this instance and its activity reachable.
        EventBus.getDefault().register(this)
    }

    // Adds the margin to three buttons and their three labels. Because addMarginTo adds to the
    // current value rather than setting it, running this twice on the same views gives 30 px
    // instead of 15.
    private fun realwearAddMargin(mainActivity : MainActivity)
    {
        //makeCall + txt
        var view : View = mainActivity.findViewById(R.id.btnMakeCall)
        addMarginTo(view)
        view = mainActivity.findViewById(R.id.txtMakeCall)
        addMarginTo(view)

        //RemoteRecording + txt
        view = mainActivity.findViewById(R.id.btnRemoteRecordingPreference)
        addMarginTo(view)
        view = mainActivity.findViewById(R.id.txtRemoteRecording)
        addMarginTo(view)

        //Inverter + txt
        view = mainActivity.findViewById(R.id.btnInverterLayout)
        addMarginTo(view)
        view = mainActivity.findViewById(R.id.txtInverterLayout)
        addMarginTo(view)
    }

    private fun addMarginTo(view : View)
    {
        // Requires the view's parent to give it margin-capable layout params. Otherwise the cast
        // throws ClassCastException.
        val layoutParams : ViewGroup.MarginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.bottomMargin += realwearBottomMarginToAdd
        // Assigning the params back makes the view request a new layout. Without it, the changed
        // margin may not show until some other layout pass.
        view.layoutParams = layoutParams
    }

    //#######################
    //region GETTERS AND SETTERS
    //#######################

    fun hideTakingHDPictureIcon()
    {
        iconTakingHDPicture.hide()
    }

    fun showMuteMicPictureIcon()
    {
        iconMuteMicPicture.show()
    }

    fun hideMuteMicPictureIcon()
    {
        iconMuteMicPicture.hide()
    }

    // Reports false when there is no manager, as on Vuzix Blade.
    fun linkedExpertsActive(): Boolean = linkedExpertsManager?.isActive() ?: false

    fun closeLinkedExperts()
    {
        linkedExpertsManager?.closeList()
    }

    // Hides the call button on Vuzix Blade. Setting it GONE removes it from layout, and turning
    // off focus and clicks stops it from being reached or triggered.
    private fun hideLinkedExpertsManager(mainActivity: MainActivity)
    {
        val btnLinkExpert = mainActivity.findViewById<TextView>(R.id.btnMakeCall)
        btnLinkExpert.setFocusable(false)
        btnLinkExpert.setClickable(false)
        btnLinkExpert.setVisibility(View.GONE)
    }


    fun showRemoteRecordingButton()
    {
        btnRemoteRecording.showRemoteRecordingPreferenceButton()
    }
    fun hideRemoteRecordingButton()
    {
        btnRemoteRecording.hideRemoteRecordingPreferenceButton()
    }

    // True puts the see-through icon in its main-screen position, false in its in-call position.
    // On devices without the see-through button, both branches do nothing.
    fun moveSeeThroughModeIcon(mainScreen: Boolean)
    {
        if (mainScreen)
            btnSeeThrough?.setSeeThroughModeIconToMainScreenPosition()
        else
                btnSeeThrough?.setSeeThroughModeIconToInCallPosition()
    }

    //#######################
    //endregion
    //#######################

    //#######################
    //region UI CONFIGURATION
    //#######################

    private fun showVersionNumber(mainActivity: MainActivity)
    {
        val versionText = mainActivity.findViewById<TextView>(R.id.versionInfo)
        //Assign fonts
        val typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")
        versionText.setTypeface(typeface)

        //Set version name, prefixed with the server in use when it is not production
        val baseUrl = "https://app.vendor.example"
        // The version resource is shown with a leading "v", for example "v" plus the version
        // string.
        var text = "v" + mainActivity.getString(R.string.version)
        if (baseUrl == "https://dev.app.vendor.example")
            text = "TEST SERVER: $text"
        else if (baseUrl == "http://192.168.1.42")
            text = "LOCALHOST: $text"
        else if (baseUrl == "https://preprod.app.vendor.example")
            text = "PREPROD: $text"

        versionText.text = text
    }

    //#######################
    //endregion
    //#######################

    //#######################
    //region EVENTBUS
    //#######################

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(muteButtonClickedEvent: MuteButtonClickedEvent)
    {
        // isMicActive true means the microphone is live, so the muted icon is hidden. False shows
        // it.
        if (muteButtonClickedEvent.isMicActive)
            hideMuteMicPictureIcon()
        else
            showMuteMicPictureIcon()
    }

    //#######################
    //endregion
    //#######################

    //#######################
    //region TELLATEC EVENT BUS
    //#######################

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetConnected: OnHeadsetConnected)
    {
        // All seven labels get the same white bold style.
        Log.i("#####", "Tellatec Headset Connected ($onHeadsetConnected) --> Changing labels to white and bold text.")

        // Each label is looked up by id on every event. setTellatecWhiteText keeps the current
        // typeface and adds bold, so a repeated headset event leaves the labels the same.
        val txtChatLayout = mainActivity.findViewById<TextView>(R.id.txtChatLayout)
        textViewsUI.setTellatecWhiteText(txtChatLayout)

        val txtMuteMicrophone = mainActivity.findViewById<TextView>(R.id.txtMuteMicrophone)
        textViewsUI.setTellatecWhiteText(txtMuteMicrophone)

        val txtInverterLayout = mainActivity.findViewById<TextView>(R.id.txtInverterLayout)
        textViewsUI.setTellatecWhiteText(txtInverterLayout)

        val txtRemoteRecording = mainActivity.findViewById<TextView>(R.id.txtRemoteRecording)
        textViewsUI.setTellatecWhiteText(txtRemoteRecording)

        val txtSendFiles = mainActivity.findViewById<TextView>(R.id.txtSendFiles)
        textViewsUI.setTellatecWhiteText(txtSendFiles)

        val txtMakeCall = mainActivity.findViewById<TextView>(R.id.txtMakeCall)
        textViewsUI.setTellatecWhiteText(txtMakeCall)

        val txtUnlink = mainActivity.findViewById<TextView>(R.id.txtUnlink)
        textViewsUI.setTellatecWhiteText(txtUnlink)
    }

    //#######################
    //endregion
    //#######################

    //#######################
    //region RETAIN DATA
    //#######################

    companion object
    {
        // Held in the companion, so the value is shared by every MainScreenUI and outlives a
        // single activity instance within the process. It starts as
        // DeviceInformation.canCallExperts() and is read only when an instance is constructed.
        var showBtnLinkExpert : Boolean? = DeviceInformation.canCallExperts()
    }

    //#######################
    //endregion
    //#######################

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
