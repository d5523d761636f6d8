/*
 * Keeps the mute toggle in step with the microphone state. A click posts MuteButtonClickedEvent,
 * false when muting and true when unmuting, and then redraws the view, while an incoming
 * MuteMicrophoneEvent only redraws it. Each redraw sets the icon, start margin, typeface, caption
 * and a click listener for the opposite action, so after any redraw the view offers the reverse of
 * its state. ShowMainScreenEvent either hides the views or resets them to unmuted, and OnDestroy
 * unregisters from EventBus.
 */
package com.ixbevo.remoteeye.ui

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.events.MuteButtonClickedEvent
import com.ixbevo.remoteeye.events.MuteMicrophoneEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BtnMuteMic(private val muteMicTextView: TextView, context: Context) {

    private val font: Typeface
    private val marginStartMuted: Int
    private val marginStartNormal: Int
    private val micIconActive: String
    private val micIconMuted: String
    private val txtMuteMicrophone: TextView

    private val realWearVoiceCommandPrefix = "hf_yes_number|hf_use_description|"
    private val voiceCommandMute: String
    private val voiceCommandUnmute: String

    init {
        this.font = FontManager.getTypeface(context, "FontAwesome/FontAwesome.ttf")
        // The margins are given in dp and converted to pixels. For example, at density 2.0 the
        // muted start margin is 50 px and the normal one is 70 px.
        marginStartMuted = (25 * context.resources.displayMetrics.density).toInt()
        marginStartNormal = (35 * context.resources.displayMetrics.density).toInt()

        micIconActive = context.getString(R.string.ic_unMuteMicrophone)
        micIconMuted = context.getString(R.string.ic_muteMicrophone)

        // The context must be a MainActivity; any other context throws ClassCastException here.
        val mainActivity = context as MainActivity
        txtMuteMicrophone = mainActivity.findViewById(R.id.txtMuteMicrophone)

        // The mute phrase is the caption while the mic is live, and the unmute phrase is the
        // caption while it is muted.
        voiceCommandMute = context.getResources().getString(R.string.main_screen_microphone_mute);
        voiceCommandUnmute = context.getResources().getString(R.string.main_screen_microphone_unmute);


        EventBus.getDefault().register(this)
    }

    private fun muteMic() {
        // The icon is redrawn locally right after posting, without waiting for any
        // MuteMicrophoneEvent in reply.
        EventBus.getDefault().post(MuteButtonClickedEvent(false))
        setMicIconMuted()
    }

    private fun unMuteMic() {
        EventBus.getDefault().post(MuteButtonClickedEvent(true))
        setMicIconActive()
    }

    private fun setMicIconActive() {

        Log.w("#####", "Restoring Audio!")

        // The cast needs margin-capable layout params from the parent. The params are assigned
        // back so that the new margin is applied.
        val params = muteMicTextView.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = marginStartNormal
        muteMicTextView.layoutParams = params

        muteMicTextView.text = micIconActive
        muteMicTextView.typeface = font

        muteMicTextView.setOnClickListener { this.muteMic() }

        setMicText(voiceCommandMute);
    }

    private fun setMicIconMuted() {

        Log.w("#####", "Device Muted!")

        val params = muteMicTextView.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = marginStartMuted
        muteMicTextView.layoutParams = params

        muteMicTextView.text = micIconMuted
        muteMicTextView.typeface = font
        muteMicTextView.setOnClickListener { this.unMuteMic() }

        setMicText(voiceCommandUnmute);
    }

    private fun setMicText(voiceCommand: String) {

        muteMicTextView.contentDescription = if (DeviceInformation.isRealWear()) realWearVoiceCommandPrefix + voiceCommand else voiceCommand;
        txtMuteMicrophone.text = voiceCommand;

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(muteMicrophoneEvent: MuteMicrophoneEvent) {
        // The state arrives as a string. Only exactly "false" counts as muted; any other value
        // shows the active icon.
        if (muteMicrophoneEvent.getMuteMicrophone() == "false") {
            setMicIconMuted()
        } else {
            setMicIconActive()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        if (showMainScreenEvent.isActive) {

            muteMicTextView.visibility = View.GONE
            txtMuteMicrophone.visibility = View.GONE

        } else {
            // Returning to the normal screen resets the view to the unmuted icon and listener,
            // without posting any event.
            setMicIconActive()
            muteMicTextView.visibility = View.VISIBLE

            // The caption is shown only on RealWear and Tellatec.
            if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) {
                txtMuteMicrophone.visibility = View.VISIBLE
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
