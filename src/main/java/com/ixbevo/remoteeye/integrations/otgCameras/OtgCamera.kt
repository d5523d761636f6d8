/*
 * Watches USB devices through a USBMonitor and keeps the control block of the camera that
 * connects, for OtgCameraCapturer to open. On mobile devices the constructor registers the
 * monitor. Its listener requests permission for each attached device that passes isOTGDevice,
 * stores the control block on connect and shows toasts. If a passing device detaches while
 * callMadeWithOTG is set, an ErrorOnDevice event is posted on the default EventBus and the flag is
 * cleared.
 */
package com.ixbevo.remoteeye.integrations.otgCameras

import android.content.Context
import android.hardware.usb.UsbDevice
import android.view.SurfaceView
import android.widget.Toast
import com.serenegiant.usb.USBMonitor
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.events.ErrorOnDevice
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus

class OtgCamera(val context: Context, val mainActivity: MainActivity) {
    /**
     * Assigned only when DeviceInformation.isMobile() is true; reading it otherwise throws
     * IllegalStateException.
     */
    var mUSBMonitor: USBMonitor by Delegates.notNull()

    /**
     * Set only by onConnect, and nothing here resets it, so it keeps the last connected block.
     */
    var usbControlBlock: USBMonitor.UsbControlBlock? = null
        private set(value) {field=value}
        get() {return field}

    var isConnected: Boolean = false
        private set(value) {field=value}
        get() {return field}


    /**
     * Set true by OtgCameraCapturer's constructor, and set false by its stopCapture or by a detach
     * handled below.
     */
    var callMadeWithOTG: Boolean = false


    @get:JvmName("getUVCCameraView")
    var mUVCCameraView: SurfaceView = mainActivity.findViewById(R.id.otg_camera_surface_view)
        private set(value) {field=value}
        get() {return field}

    private val cameraAttached: String = context.getString(R.string.otgCameraAttached)
    private val cameraDetached: String = context.getString(R.string.otgCameraDetached)
    private val visionArGlassName: String = context.getString(R.string.visionArGlassName)

    private val mOnDeviceConnectListener: MyDeviceConnectListener

    init {
        mOnDeviceConnectListener = MyDeviceConnectListener()
        if(DeviceInformation.isMobile()) {
            mUSBMonitor = com.serenegiant.usb.USBMonitor(context, mOnDeviceConnectListener)
            mUSBMonitor.register()
        }
    }

    // Tellatec devices and the Vision AR glass are not treated as OTG cameras
    private fun isOTGDevice(device: UsbDevice): Boolean {
        if(device.manufacturerName != null) {
            if (device.manufacturerName!!.contains("Tellatec")) {
                return false
            }
        }

        if (device.productName == visionArGlassName){
            return false
        }

        return true
    }

    inner class MyDeviceConnectListener: USBMonitor.OnDeviceConnectListener {

        override fun onCancel(device: UsbDevice?) {
        }

        override fun onConnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock, createNew: Boolean) {
            usbControlBlock = ctrlBlock
            isConnected = true
            Toast.makeText(context, cameraAttached, Toast.LENGTH_SHORT).show()
        }

        override fun onDisconnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
        }

        override fun onAttach(device: UsbDevice) {
            // Below Lollipop the filter is skipped and every attached device gets a permission
            // request; UsbDevice exposes manufacturerName and productName only from API 21.
            if(!DeviceInformation.isVersionLollipopOrGreater() || isOTGDevice(device)) {
                mUSBMonitor.requestPermission(device)
            }
        }

        override fun onDettach(device: UsbDevice) {
            if(!DeviceInformation.isVersionLollipopOrGreater() || isOTGDevice(device)){
                // The detach toast shows only if onConnect ran since the last detach.
                if(isConnected) {
                 Toast.makeText(context, cameraDetached, Toast.LENGTH_SHORT).show()
                  isConnected = false
                }
                if(callMadeWithOTG) {
                    EventBus.getDefault().post(ErrorOnDevice(cameraDetached, 1))
                    callMadeWithOTG = false
                }
            }
        }
    }
}
