/*
 * Shows and toggles the stored remote-recording permission, and draws the on-screen recording
 * frame and blinking dot while a recording runs. The constructor reads DevicePreferences to pick
 * the starting icon, text and margin, wires the click and focus behaviour for each device family,
 * hides the frame, and registers with the default EventBus. The bus then drives the UI on the main
 * thread: RemoteRecordingEvent shows or hides the frame, headset events toggle the text label, and
 * OnDestroy unregisters the instance. A click flips the preference first and then redraws the
 * button to match.
 */
package com.ixbevo.remoteeye.ui

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.DevicePreferences
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.events.RemoteRecordingEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Provides means to control the "remote recording permission" ("Allow remote recording"/"Deactivate remote recording").
 * Also handles the remote recording GUI.
 */
class BtnRemoteRecording(private val mainActivity: MainActivity, private val devicePreferences: DevicePreferences) {
    private val remoteRecordingBox = mainActivity.findViewById<TextView>(R.id.remoteRecordingBox)
    private val remoteRecordingBlinkingDot = mainActivity.findViewById<ImageView>(R.id.remoteRecordingBlinkingDot)
    private val btnPreference = mainActivity.findViewById<TextView>(R.id.btnRemoteRecordingPreference)
    private val allowedRecordingIcon = mainActivity.getString(R.string.ic_remote_recording_allowed)
    private val deactivatedRecordingIcon = mainActivity.getString(R.string.ic_remote_recording_deactivated)

    private val txtRemoteRecording = mainActivity.findViewById<TextView>(R.id.txtRemoteRecording)

    /**
     * Margins are set in dp and converted to pixels by display density, with toInt truncating. For
     * example, at density 1.5 the allowed margin is 70 px (70.5) and the deactivated margin is 67
     * px (67.5).
     */
    private val allowedRecordingIconStartMargin = (47 * mainActivity.resources.displayMetrics.density).toInt()
    private val deactivatedRecordingIconStartMargin = (45 * mainActivity.resources.displayMetrics.density).toInt()

    init {

        // The button is rendered from the stored preference before the click listener exists, so
        // the first frame already matches the saved state.
        if (devicePreferences.isRemoteRecordingAllowed()) {
            enableRemoteRecording()
        } else {
            disableRemoteRecording()
        }

        btnPreference.setOnClickListener { changeRemoteRecordingPreference() }
        btnPreference.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")

        // Only RealWear and Tellatec force the label visible here; on other devices it keeps
        // whatever visibility the layout gives it.
        if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) {
            // Initially we don't know if the user is using head-set or not. When head-set is connected,
            // then receive a proper _EVENT_ to set the appropriate state.
            txtRemoteRecording.visibility = TextView.VISIBLE
        }


        if (DeviceInformation.isGoogleGlass())
            btnPreference.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> GlassEE2Button.focusChangeListener(v, hasFocus) }

        // This links focus both ways between this button and btnMakeCall, so that left, forward
        // and right navigation move between the two on these Vuzix models.
        if (DeviceInformation.isVuzix() && !DeviceInformation.isVuzixM400M4000()) {
            btnPreference.nextFocusLeftId = R.id.btnMakeCall
            btnPreference.nextFocusForwardId = R.id.btnMakeCall

            val btnMakeCall = mainActivity.findViewById<View>(R.id.btnMakeCall)
            btnMakeCall.nextFocusRightId = btnPreference.id
        }

        // The frame starts hidden so nothing suggests a recording until a RemoteRecordingEvent
        // with isRecording arrives. Registration comes last, after all views are set up.
        hideRecordingOutline()
        EventBus.getDefault().register(this)
    }


    /**
     * The stored preference is written before the UI is redrawn, so the icon always reflects the
     * value just saved.
     */
    private fun changeRemoteRecordingPreference() {
        if (devicePreferences.isRemoteRecordingAllowed()) {
            devicePreferences.disableRemoteRecording()
            disableRemoteRecording()
        } else {
            devicePreferences.allowRemoteRecording()
            enableRemoteRecording()
        }
    }

    /**
     * In the allowed state the button and label carry the "disable" string, because they describe
     * the action a press will perform.
     */
    private fun enableRemoteRecording() {
        Log.i("#####", "Enabling remote recording...")
        var contentDescription: String = mainActivity.getString(R.string.main_screen_disable_recording)
        if (DeviceInformation.isRealWear())
            // On RealWear this fixed prefix goes only into the content description; the visible
            // label gets the plain string.
            contentDescription = "hf_yes_number|hf_use_description|" + contentDescription
        btnPreference.contentDescription = contentDescription
        btnPreference.text = allowedRecordingIcon
        // The layout params are assigned back after editing so the view requests a new layout with
        // the changed margin.
        val layoutParams = btnPreference.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginStart = allowedRecordingIconStartMargin
        btnPreference.layoutParams = layoutParams
        txtRemoteRecording.text = mainActivity.getString(R.string.main_screen_disable_recording)
    }

    /**
     * This mirrors enableRemoteRecording: it sets the "enable" string, the deactivated icon and
     * the smaller start margin.
     */
    private fun disableRemoteRecording() {
        Log.i("#####", "Disabling remote recording...")
        var contentDescription: String = mainActivity.getString(R.string.main_screen_enable_recording)
        if (DeviceInformation.isRealWear())
            contentDescription = "hf_yes_number|hf_use_description|" + contentDescription
        btnPreference.contentDescription = contentDescription
        btnPreference.text = deactivatedRecordingIcon
        val layoutParams = btnPreference.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginStart = deactivatedRecordingIconStartMargin
        btnPreference.layoutParams = layoutParams
        txtRemoteRecording.text = mainActivity.getString(R.string.main_screen_enable_recording)
    }

    /**
     * Focus is requested whenever the button is shown, so the button becomes the focused control.
     */
    fun showRemoteRecordingPreferenceButton() {
        btnPreference.visibility = TextView.VISIBLE
        btnPreference.requestFocus()

        if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec())
            txtRemoteRecording.visibility = TextView.VISIBLE

    }

    /**
     * The label is hidden on every device, even though showRemoteRecordingPreferenceButton shows
     * it only on RealWear and Tellatec.
     */
    fun hideRemoteRecordingPreferenceButton() {
        btnPreference.visibility = TextView.INVISIBLE
        txtRemoteRecording.visibility = TextView.INVISIBLE
    }


    /**
     * The frame and dot are brought to the front so they draw above sibling views that may have
     * been added or raised since.
     */
    private fun showRecordingOutline() {
        remoteRecordingBox.visibility = TextView.VISIBLE
        remoteRecordingBox.bringToFront()

        remoteRecordingBlinkingDot.visibility = ImageView.VISIBLE
        remoteRecordingBlinkingDot.bringToFront()
        // The alpha goes from 1 to 0 over 1000 ms and then reverses without end, so the dot fades
        // out and back in every 2 seconds. A new animation replaces any running one.
        val animation = AlphaAnimation(1.0f, 0.0f)
        animation.duration = 1000
        animation.interpolator = LinearInterpolator()
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.REVERSE
        remoteRecordingBlinkingDot.startAnimation(animation)
    }

    private fun hideRecordingOutline() {
        remoteRecordingBox.visibility = TextView.INVISIBLE
        // The animation is cleared before hiding, so the infinite animation does not keep running
        // on an invisible view.
        remoteRecordingBlinkingDot.clearAnimation()
        remoteRecordingBlinkingDot.visibility = ImageView.INVISIBLE
    }

    // ################################### EVENT HANDLERS ###################################

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RemoteRecordingEvent) {
        if (event.isRecording) {
            showRecordingOutline()
        } else {
            hideRecordingOutline()
        }
    }

    /**
     * Only an active main screen hides the frame; an inactive event leaves it as it was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ShowMainScreenEvent) {
        if (event.isActive) {
            hideRecordingOutline()
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: OnHeadsetConnected) {
        txtRemoteRecording.visibility = TextView.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: OnHeadsetDisconnected) {
        txtRemoteRecording.visibility = TextView.INVISIBLE
    }

    /**
     * After this the instance gets no further events. Creating a new instance registers it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
