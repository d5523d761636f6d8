package com.ixbevo.remoteeye.integrations.tellatec

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.events.AutoFocusEvent
import com.ixbevo.remoteeye.events.FlashlightEvent
import com.ixbevo.remoteeye.events.ZoomEvent
import com.ixbevo.remoteeye.picture.PictureSender
import com.ixbevo.remoteeye.video.CallResolution
import com.ixbevo.remoteeye.video.CapturedFrame
import com.opentok.android.BaseVideoCapturer
import com.tellatec.smartglass.core.camera.CameraDevice
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.ByteArrayOutputStream

/**
 * Feeds the Tellatec headset camera's frames (NV21) to the video service. startCapture opens the
 * headset's first camera and asks for frames of the call's size (the headset may send another
 * size, which each frame states); stopCapture closes it. Frames arrive on a thread of their own.
 * While frozen the frames are not handed on, but the last one is always kept for pictures and
 * QR/meter reading. Registers for the zoom, flashlight and autofocus events while it lives;
 * destroy unregisters it.
 */
class TellatecCapturer(private val tellatec: Tellatec, private val callResolution: CallResolution) : BaseVideoCapturer() {

    private val frameThread = HandlerThread("TellatecCapturer").apply { start() }
    private val frameHandler = Handler(frameThread.looper)
    private val sync = Any()

    private var camera: CameraDevice? = null
    private var isCapturing = false
    @Volatile
    private var frameFrozen = false
    @Volatile
    private var lastCapturedFrame: CapturedFrame? = null
    private var torchOn = false

    private val desiredFrameRate = 15
    private val expectedDelay = 0

    private val cameraListener = object : CameraDevice.Listener {
        override fun onOpened(camera: CameraDevice) {
            synchronized(sync) {
                // Capture was stopped before the camera finished opening.
                if (!isCapturing) {
                    camera.close()
                    return
                }
                this@TellatecCapturer.camera = camera
            }
            camera.startFrames(callResolution.width, callResolution.height)
        }

        override fun onClosed(camera: CameraDevice) {
            Log.i(TAG, "Headset camera closed")
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Log.w(TAG, "Headset camera error $error")
            synchronized(sync) {
                this@TellatecCapturer.camera = null
            }
        }

        override fun onFrame(camera: CameraDevice, data: ByteArray, width: Int, height: Int, format: Int) {
            // Stop sending frames to the video service while the frame is frozen.
            if (!frameFrozen)
                provideByteArrayFrame(data, NV21, width, height, 0, false)
            // Stored even while frozen, so takePicture and lastFrame see the latest image.
            lastCapturedFrame = CapturedFrame(data, width, height, 0)
        }
    }

    init {
        EventBus.getDefault().register(this)
    }

    override fun init() {
    }

    override fun startCapture(): Int {
        val headset = tellatec.headset ?: return -1
        val cameraId = headset.cameraIdList.firstOrNull() ?: return -1
        synchronized(sync) {
            isCapturing = true
        }
        headset.openCamera(cameraId, cameraListener, frameHandler)
        Log.i(TAG, "Capturing ${callResolution.width}x${callResolution.height} from headset camera $cameraId")
        return 0
    }

    override fun stopCapture(): Int {
        val openCamera: CameraDevice?
        synchronized(sync) {
            openCamera = camera
            camera = null
            isCapturing = false
        }
        openCamera?.let {
            it.stopFrames()
            it.close()
        }
        return 0
    }

    override fun destroy() {
        stopCapture()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        frameThread.quitSafely()
    }

    override fun isCaptureStarted(): Boolean {
        return isCapturing
    }

    override fun getCaptureSettings(): CaptureSettings {
        val captureSettings = CaptureSettings()
        captureSettings.fps = desiredFrameRate
        captureSettings.width = callResolution.width
        captureSettings.height = callResolution.height
        captureSettings.format = NV21
        captureSettings.expectedDelay = expectedDelay
        return captureSettings
    }

    /**
     * Sends the last frame as a JPEG picture; does nothing until a first frame has arrived.
     */
    fun takePicture(hubManager: HubManager, activity: MainActivity) {
        lastCapturedFrame?.let {
            val yuvImage = YuvImage(it.frame, ImageFormat.NV21, it.frameWidth, it.frameHeight, null)
            val outStream = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, it.frameWidth, it.frameHeight), 100, outStream)
            PictureSender.send(outStream.toByteArray(), hubManager, activity)
        }
    }

    fun freezeFrame(status: Boolean) {
        // Only stops forwarding to the video service; frames are still received and stored.
        frameFrozen = status
        Log.i(TAG, if (frameFrozen) "FRAME FROZEN" else "FRAME NOT FROZEN")
    }

    /**
     * The last frame received; throws NullPointerException if none has arrived yet.
     */
    val lastFrame: CapturedFrame
        get() = lastCapturedFrame!!

    private fun currentCamera(): CameraDevice? = synchronized(sync) { camera }

    /**
     * Level 0 is no zoom; Tellatec.getZoomNumberOfLevels gives the highest level.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ZoomEvent) {
        currentCamera()?.setZoom(event.zoomLevel)
    }

    /**
     * Each "flashlight" toggles the headset camera's torch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FlashlightEvent) {
        currentCamera()?.let {
            torchOn = !torchOn
            it.setTorchMode(torchOn)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AutoFocusEvent) {
        currentCamera()?.autoFocus()
    }

    companion object {
        private const val TAG = "TellatecCapturer"
    }
}
