package com.ixbevo.remoteeye.integrations

import android.content.Context
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.integrations.otgCameras.OtgCamera
import com.ixbevo.remoteeye.integrations.tellatec.Tellatec

/**
 * Holds the attachable cameras: the Tellatec headset and the USB OTG camera. MainActivity calls
 * initialize in onCreate, after setContentView and before anything asks DeviceInformation for the
 * device type, so both members are set before they are read.
 */
object PartnerIntegrator {

    lateinit var tellatec: Tellatec
        private set

    lateinit var otgCamera: OtgCamera
        private set

    fun initialize(context: Context, activity: MainActivity, hubManager: HubManager) {
        tellatec = Tellatec(context, activity, hubManager)
        otgCamera = OtgCamera(context, activity)
    }

    /**
     * The USB monitor exists only where OtgCamera created it (on a mobile device).
     */
    fun destroy() {
        tellatec.destroy()
        if (DeviceInformation.isMobile()) {
            otgCamera.mUSBMonitor.unregister()
        }
    }
}
