package com.ixbevo.remoteeye.integrations.tellatec

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected
import com.ixbevo.remoteeye.video.CallResolution
import com.tellatec.smartglass.core.Headset
import com.tellatec.smartglass.core.TellatecBinding
import com.tellatec.smartglass.core.TellatecConnection
import com.tellatec.smartglass.core.VoiceCommandDispatcher
import com.tellatec.smartglass.core.camera.CameraCharacteristics
import com.tellatec.smartglass.support.app.TellatecApp
import org.greenrobot.eventbus.EventBus

/**
 * The app's side of the Tellatec headset. Constructing it initialises TellatecApp (once per
 * process), listens for the headset (posting OnHeadsetConnected / OnHeadsetDisconnected on the
 * main thread) and starts the voice commands of the main screen: saying the caption a label
 * shows clicks the button beside it. The hub manager is not needed by the headset.
 */
class Tellatec(context: Context, private val activity: Activity, @Suppress("UNUSED_PARAMETER") hubManager: HubManager) {

    /**
     * Each label of the main screen and the button it captions; the captions are the strings the
     * labels show (two for the toggles, whose label names the next action).
     */
    private val captionedButtons = listOf(
        Triple(R.id.txtMakeCall, R.id.btnMakeCall, listOf(R.string.main_screen_call)),
        Triple(R.id.txtInverterLayout, R.id.btnInverterLayout, listOf(R.string.main_screen_temporary_expert)),
        Triple(R.id.txtSendFiles, R.id.btnSendFiles, listOf(R.string.send_files)),
        Triple(R.id.txtRemoteRecording, R.id.btnRemoteRecordingPreference,
            listOf(R.string.main_screen_enable_recording, R.string.main_screen_disable_recording)),
        Triple(R.id.txtUnlink, R.id.btnUnlink, listOf(R.string.unlink_glass_button)),
        Triple(R.id.txtChatLayout, R.id.btnChatLayout, listOf(R.string.main_screen_chat)),
        Triple(R.id.txtMuteMicrophone, R.id.btnMuteMicrophone,
            listOf(R.string.main_screen_microphone_mute, R.string.main_screen_microphone_unmute))
    )

    private val connectionListener = object : TellatecConnection {
        override fun onTellatecServiceInitialized(binding: TellatecBinding) {
            Log.i(TAG, "Tellatec service bound")
        }

        override fun onTellatecServiceError(error: Int) {
            Log.w(TAG, "Tellatec service error $error")
        }

        override fun onHeadsetConnected(headset: Headset) {
            Log.i(TAG, "Headset connected: ${headset.serialNumber}")
            EventBus.getDefault().post(OnHeadsetConnected(headset.serialNumber))
        }

        override fun onHeadsetDisconnected(headset: Headset) {
            Log.i(TAG, "Headset disconnected: ${headset.serialNumber}")
            EventBus.getDefault().post(OnHeadsetDisconnected(headset.serialNumber))
        }
    }

    private val voiceCommands: VoiceCommandDispatcher

    init {
        if (!TellatecApp.isInitialized())
            TellatecApp.init(context.applicationContext as Application)
        // Callbacks come on the main thread (null handler), so the events are posted from it.
        TellatecApp.registerConnectionListener(connectionListener, null)

        val builder = VoiceCommandDispatcher.Builder.create(activity)
        for ((labelId, buttonId, captionIds) in captionedButtons) {
            for (captionId in captionIds) {
                val caption = activity.getString(captionId)
                builder.add(caption) { clickIfCaptioned(labelId, buttonId, caption) }
            }
        }
        voiceCommands = builder.build()
        // Started now if a headset is connected, else as soon as one connects.
        TellatecApp.startVoice(voiceCommands)
    }

    /**
     * Clicks the button when its label shows this caption and the button is on screen.
     */
    private fun clickIfCaptioned(labelId: Int, buttonId: Int, caption: String) {
        val label = activity.findViewById<TextView>(labelId)
        val button = activity.findViewById<View>(buttonId)
        if (label != null && button != null && label.text.toString() == caption && button.isShown) {
            Log.i(TAG, "Voice command \"$caption\"")
            button.performClick()
        }
    }

    fun tellatecConnected(): Boolean {
        return TellatecApp.isInitialized() && TellatecApp.getHeadset() != null
    }

    val headset: Headset?
        get() = if (TellatecApp.isInitialized()) TellatecApp.getHeadset() else null

    /**
     * Zoom levels above 0 that the headset camera offers for frames of this call's size: it zooms
     * digitally by cropping its sensor, one more time per level, as long as the crop keeps the
     * frame's height (a 2160-line sensor gives 2 levels for HD, 3 for MEDIUM, 8 for LOW).
     */
    fun getZoomNumberOfLevels(callResolution: CallResolution): Int {
        val headset = headset ?: return 0
        val cameraId = headset.cameraIdList.firstOrNull() ?: return 0
        val sensorSize = headset.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_SIZE) ?: return 0
        return maxOf(0, sensorSize.height / callResolution.height - 1)
    }

    /**
     * Stops the voice commands and the listener; TellatecApp itself stays for the process.
     */
    fun destroy() {
        TellatecApp.stopVoice(voiceCommands)
        voiceCommands.release()
        TellatecApp.unregisterConnectionListener(connectionListener)
    }

    companion object {
        private const val TAG = "Tellatec"
    }
}
