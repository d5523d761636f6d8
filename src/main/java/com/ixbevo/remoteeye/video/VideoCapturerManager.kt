/*
 * Chooses the video source for a call and routes picture, freeze, frame-rate and resolution
 * requests to it. Every method checks the sources in the same order: Tellatec device first, then
 * the OTG camera, then the built-in CustomVideoCapturer. Freezing is shared by a red-dot and a
 * green-dot countdown that run on one Handler. The frame stays frozen until both counters are
 * zero, and a countdown that expires reports its message to the hub. From construction until
 * OnDestroy the manager listens on the default EventBus, and it answers QR and meter read requests
 * by sending the latest frame to the hub as Base64 JPEG.
 */
package com.ixbevo.remoteeye.video

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Handler
import android.util.Base64
import android.util.Log

import com.opentok.android.BaseVideoCapturer
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.DevicePreferences
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.events.ReadMeterEvent
import com.ixbevo.remoteeye.events.ReadQRBarcodeEvent
import com.ixbevo.remoteeye.events.VideoResolutionChangeEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.image.ImageUtils
import com.ixbevo.remoteeye.integrations.PartnerIntegrator
import com.ixbevo.remoteeye.integrations.tellatec.TellatecCapturer
import com.ixbevo.remoteeye.integrations.otgCameras.OtgCameraCapturer

import java.io.ByteArrayOutputStream

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VideoCapturerManager(val hubManager: HubManager, private val devicePreferences: DevicePreferences) {

    /**
     * One instance per source kind. createVideoCapturer replaces only the instance of the kind it
     * picks, so the others may still hold capturers from earlier calls.
     */
    private var customVideoCapturer: CustomVideoCapturer? = null
    private var tellatecCapturer: TellatecCapturer? = null
    private var otgCameraCapturer: OtgCameraCapturer? = null

    /**
     * Set when a freeze starts. It is cleared only when both dot counters have reached zero.
     */
    private var frameFrozen = false
    /**
     * Stays null until createVideoCapturer has run once.
     */
    var callResolution: CallResolution? = null
    /**
     * Milliseconds between countdown ticks.
     */
    private val freezeDurationTick: Long = 100
    /**
     * Milliseconds left on the red-dot countdown. Zero means it is not running, and freezeFrame
     * relies on that to decide whether to post a new chain.
     */
    private var freezeCountdownRedDot: Long = 0
    private var freezeCountdownGreenDot: Long = 0
    /**
     * At 100 ms per tick this is 30 decrements, so a countdown lasts about three seconds.
     */
    private val freezeDuration: Long = 3000

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs it, so both
     * countdown runnables run on that thread.
     */
    private val countdownHandler: Handler = Handler()
    /**
     * Each tick subtracts 100 and reposts itself. Starting from 3000, the counter reaches 0 at
     * about 2900 ms, and the tick at about 3000 ms ends the freeze.
     */
    private val countdownRunnableRedDot = object : Runnable {
        override fun run() {
            // If the freeze was cleared elsewhere, the chain stops without reposting.
            if (!frameFrozen) {
                return
            }
            if (freezeCountdownRedDot <= 0) {
                Log.w("#####", "\t\t Pointer RedDot countdown... DONE!!")
                // countdownEnded=true makes the stop path send "hidePointer" to the hub.
                freezeFrame(false, true, "hidePointer")
            } else {
                Log.i("#####", "\t\t Pointer RedDot countdown... $freezeCountdownRedDot")
                freezeCountdownRedDot -= freezeDurationTick
                countdownHandler.postDelayed(this, freezeDurationTick)
            }
        }
    }
    /**
     * Mirror of the red-dot runnable, driving freezeCountdownGreenDot and ending with
     * "hideGreenPointer".
     */
    private val countdownRunnableGreenDot = object : Runnable {
        override fun run() {
            if (!frameFrozen) {
                return
            }
            if (freezeCountdownGreenDot <= 0) {
                Log.w("#####", "\t\t Pointer GreenDot countdown... DONE!!")
                freezeFrame(false, true, "hideGreenPointer")
            } else {
                Log.i("#####", "\t\t Pointer GreenDot countdown... $freezeCountdownGreenDot")
                freezeCountdownGreenDot -= freezeDurationTick
                countdownHandler.postDelayed(this, freezeDurationTick)
            }
        }
    }

    init {
        // Registration lasts until an OnDestroy event arrives.
        EventBus.getDefault().register(this)
    }

    /**
     * Priority is Tellatec, then OTG camera, then the built-in camera. Only the previous capturer
     * of the chosen kind is destroyed; the other kinds keep their instances.
     */
    fun createVideoCapturer(context: Context, callResolution: CallResolution): BaseVideoCapturer {
        this.callResolution = callResolution
        return if (PartnerIntegrator.tellatec.tellatecConnected()) {
            if (tellatecCapturer != null) {
                // Destroys the old capturer of the same kind before it is replaced.
                tellatecCapturer!!.destroy()
            }
            tellatecCapturer = TellatecCapturer(PartnerIntegrator.tellatec, callResolution)
            tellatecCapturer as BaseVideoCapturer
        } else if (PartnerIntegrator.otgCamera.isConnected) {
            if (otgCameraCapturer != null) {
                otgCameraCapturer!!.destroy()
            }
            otgCameraCapturer = OtgCameraCapturer(PartnerIntegrator.otgCamera, callResolution)
            otgCameraCapturer as BaseVideoCapturer
        } else {
            if (customVideoCapturer != null) {
                customVideoCapturer!!.destroy()
            }
            customVideoCapturer = CustomVideoCapturer(context, callResolution)
            customVideoCapturer as BaseVideoCapturer
        }
    }

    /**
     * Requires that createVideoCapturer has built a capturer of the kind that is connected now,
     * because each branch uses !!.
     */
    fun takeRegularPicture(activity: MainActivity, hubManager: HubManager) {
        when {
            PartnerIntegrator.tellatec.tellatecConnected() -> tellatecCapturer!!.takePicture(hubManager, activity)
            PartnerIntegrator.otgCamera.isConnected -> otgCameraCapturer!!.takePicture(hubManager, activity)
            else -> customVideoCapturer!!.takePicture(hubManager, activity)
        }
    }

    /**
     * Only the built-in capturer has a separate HD path. The external sources fall back to their
     * normal takePicture.
     */
    fun takeHdPicture(activity: MainActivity, hubManager: HubManager) {
        when {
            PartnerIntegrator.tellatec.tellatecConnected() -> tellatecCapturer!!.takePicture(hubManager, activity)
            PartnerIntegrator.otgCamera.isConnected -> otgCameraCapturer!!.takePicture(hubManager, activity)
            else -> customVideoCapturer!!.takeHdPicture(hubManager, activity)
        }
    }

    /**
     * With freezeFrame=true the call starts a freeze or extends one. With false it stops the
     * countdown named by message. Only "hidePointer" and "hideGreenPointer" arm or stop a
     * countdown.
     */
    fun freezeFrame(freezeFrame: Boolean, countdownEnded: Boolean, message: String) {
        var countdownAlreadyRunning: Boolean
        if (freezeFrame) {
            Log.w("#####", "Clicked PointerDot --> Freeze Time! -> $message")
            // Start freeze
            if (!frameFrozen) {
                // Locks the see-through mode button while the frame is frozen. The stop path
                // unlocks it once both dots are done.
                devicePreferences.seeThroughModeButtonLock(true)
                Log.i("#####", "\tStarting frame freeze.")
                frameFrozen = true
                // Any other message freezes the frame without starting a countdown.
                if (message == "hidePointer") {
                    freezeCountdownRedDot = freezeDuration
                    countdownHandler.post(countdownRunnableRedDot)
                } else if (message == "hideGreenPointer") {
                    freezeCountdownGreenDot = freezeDuration
                    countdownHandler.post(countdownRunnableGreenDot)
                }

                // Trigger event on actual capturer
                when {
                    // The freeze goes only to the source that is connected now, and only if a
                    // capturer for it exists.
                    PartnerIntegrator.tellatec.tellatecConnected() -> if (tellatecCapturer != null) {
                        tellatecCapturer!!.freezeFrame(true)
                    }
                    PartnerIntegrator.otgCamera.isConnected -> if (otgCameraCapturer != null) {
                        otgCameraCapturer!!.freezeFrame(true)
                    }
                    else -> if (customVideoCapturer != null) {
                        customVideoCapturer!!.freezeFrame(true)
                    }
                }
            } else {
                Log.i("#####", "\tFrame was already frozen.")
                if (message == "hidePointer") {
                    // Re-clicking a dot restarts its countdown at 3000. A new chain is posted only
                    // if none is running, which keeps two chains from draining the same counter.
                    // For example, red at 1200 resets to 3000 and the existing chain continues. If
                    // red is at 0 while green runs, a fresh red chain is posted.
                    countdownAlreadyRunning = freezeCountdownRedDot > 0
                    freezeCountdownRedDot = freezeDuration
                    if (!countdownAlreadyRunning) {
                        countdownHandler.post(countdownRunnableRedDot)
                    }
                } else if (message == "hideGreenPointer") {
                    countdownAlreadyRunning = freezeCountdownGreenDot > 0
                    freezeCountdownGreenDot = freezeDuration
                    if (!countdownAlreadyRunning) {
                        countdownHandler.post(countdownRunnableGreenDot)
                    }
                }
            }
        } else {
            // Stop freeze
            if (countdownEnded) {
                // Only the runnables pass countdownEnded=true, so the hub hears about expiries. A
                // manual stop does not reach it.
                hubManager.invoke(message, DeviceInformation.getUidParams())
            }
            if (frameFrozen) {
                if (message == "hidePointer") {
                    // Cancels any pending tick and zeroes the counter. The frame unfreezes only if
                    // the other dot is also idle. For example, red ending while green has 1500
                    // left keeps the frame frozen.
                    countdownHandler.removeCallbacks(countdownRunnableRedDot)
                    freezeCountdownRedDot = 0
                    if (freezeCountdownGreenDot == (0).toLong()) {
                        frameFrozen = false
                    }
                } else if (message == "hideGreenPointer") {
                    countdownHandler.removeCallbacks(countdownRunnableGreenDot)
                    freezeCountdownGreenDot = 0
                    if (freezeCountdownRedDot == (0).toLong()) {
                        frameFrozen = false
                    }
                }

                // Both countdowns are finished, so the capturer is unfrozen and the button is
                // unlocked.
                if (!frameFrozen) {
                    Log.w("#####", "Hiding PointerDot! -> $message")
                    // Trigger event on actual capturer
                    when {
                        PartnerIntegrator.tellatec.tellatecConnected() -> if (tellatecCapturer != null) {
                            tellatecCapturer!!.freezeFrame(false)
                        }
                        PartnerIntegrator.otgCamera.isConnected -> if (otgCameraCapturer != null) {
                            otgCameraCapturer!!.freezeFrame(false)
                        }
                        else -> if (customVideoCapturer != null) {
                            customVideoCapturer!!.freezeFrame(false)
                        }
                    }

                    devicePreferences.seeThroughModeButtonUnlock()
                }
            }
        }
    }

    val supportedFrameRates: List<Int>
        get() {
            // Tellatec and OTG capturers report these fixed rates. Only the built-in capturer is
            // asked for its own list.
            var fps: List<Int> = listOf(7, 15, 30)
            // The built-in capturer is asked only when neither external source is connected. It
            // must already exist because of the !!.
            if (!PartnerIntegrator.tellatec.tellatecConnected() && !PartnerIntegrator.otgCamera.isConnected) {
                fps = customVideoCapturer!!.supportedFrameRates
            }
            return fps
        }

    fun setNewParameters(width: Int, height: Int, fps: Int) {
        // Ignored while an external source is connected.
        if (!PartnerIntegrator.tellatec.tellatecConnected() && !PartnerIntegrator.otgCamera.isConnected) {
            customVideoCapturer!!.setNewParameters(width, height, fps)
        }
    }

    fun changeVideoParameters(event: VideoResolutionChangeEvent) {
        // Resolution changes likewise reach only the built-in capturer.
        if (!PartnerIntegrator.tellatec.tellatecConnected() && !PartnerIntegrator.otgCamera.isConnected) {
            customVideoCapturer!!.changeVideoResolution(event.resolution)
        }
    }

    /**
     * Getting the last captured frame from current capturer.
     * @return CapturedFrame
     */
    private val lastFrame: CapturedFrame
        get() {
            val capturedFrame: CapturedFrame
            // Uses the same source order as the other methods. The chosen capturer must exist,
            // because each branch uses !!.
            if (PartnerIntegrator.tellatec.tellatecConnected()) {
                capturedFrame = tellatecCapturer!!.lastFrame
            } else if (PartnerIntegrator.otgCamera.isConnected) {
                capturedFrame = otgCameraCapturer!!.getLastFrame()
            } else {
                capturedFrame = customVideoCapturer!!.lastFrame
            }
            return capturedFrame
        }


    /**
     * Converting CapturedFrame to JPG image encoded in Base64 string.
     * @param capturedFrame
     * @return String JPG image encoded in Base64
     */
    private fun encodeFrameToString(capturedFrame: CapturedFrame): String {
        // The bytes are read as NV21 at the frame's width and height. A null strides argument lets
        // YuvImage compute default strides.
        val yuvImage = YuvImage(capturedFrame.frame, ImageFormat.NV21, capturedFrame.frameWidth, capturedFrame.frameHeight, null)
        val outputStream = ByteArrayOutputStream()
        // Compresses the whole frame, from (0,0) to its full size, at JPEG quality 80.
        yuvImage.compressToJpeg(Rect(0, 0, capturedFrame.frameWidth, capturedFrame.frameHeight), 80, outputStream)
        // Base64.DEFAULT inserts line breaks into the output string.
        val data = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        return data
    }

    /**
     * Runs on the main thread. The current frame goes through ImageUtils.prepareMLFrame, is
     * encoded, and is sent as "responseQRImage" with the device uid params.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ReadQRBarcodeEvent) {
        val capturedFrame = lastFrame
        val capturedFrameResized = ImageUtils.prepareMLFrame(capturedFrame)
        val data = encodeFrameToString(capturedFrameResized)
        hubManager.invoke("responseQRImage", DeviceInformation.getUidParams(), data)
    }

    /**
     * Same pipeline as the QR handler, replying with "responseMeterImage".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ReadMeterEvent) {
        val captureFrame = lastFrame
        val capturedFrameResized = ImageUtils.prepareMLFrame(captureFrame)
        val data = encodeFrameToString(capturedFrameResized)
        hubManager.invoke("responseMeterImage", DeviceInformation.getUidParams(), data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        // After this the manager gets no more bus events, and nothing in this class registers it
        // again.
        EventBus.getDefault().unregister(this)
    }
}
