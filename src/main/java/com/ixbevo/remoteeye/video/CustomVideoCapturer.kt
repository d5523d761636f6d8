package com.ixbevo.remoteeye.video

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.util.Log
import android.view.WindowManager
import com.opentok.android.BaseVideoCapturer
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.events.FlashlightEvent
import com.ixbevo.remoteeye.events.SwitchCameraEvent
import com.ixbevo.remoteeye.events.ZoomEvent
import com.ixbevo.remoteeye.picture.PictureHandler
import com.ixbevo.remoteeye.picture.PictureSender
import java.io.ByteArrayOutputStream
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Feeds the built-in camera's preview frames (NV21, at the call resolution) to the video service.
 * The camera is opened by startCapture and released by stopCapture. While frozen the frames are
 * not handed on, but the last one is always kept for pictures and QR/meter reading. Registers for
 * the zoom, flashlight and switch-camera events while it lives; destroy unregisters it.
 */
class CustomVideoCapturer(private val context: Context, private var callResolution: CallResolution) : BaseVideoCapturer(), Camera.PreviewCallback {

    private var camera: Camera? = null
    private var cameraId = 0
    private var isCapturing = false
    private var frameFrozen = false
    private var lastCapturedFrame: CapturedFrame? = null

    private var frameWidth = callResolution.width
    private var frameHeight = callResolution.height
    private var desiredFrameRate = 15
    private val expectedDelay = 0
    /**
     * Rotation of the frames: 180 while the device is upside down (as PictureSender sees it), else 0.
     */
    private var frameRotation = 0

    private var zoomLevel = 0
    private var torchOn = false

    /**
     * The preview frame rates the camera offers; known once the camera has been opened.
     */
    var supportedFrameRates: List<Int> = listOf(desiredFrameRate)
        private set

    init {
        EventBus.getDefault().register(this)
    }

    override fun init() {
    }

    override fun startCapture(): Int {
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        frameRotation = if (DeviceInformation.getRealOrientation(rotation) == 180) 180 else 0

        val newCamera = Camera.open(cameraId)
        supportedFrameRates = newCamera.parameters.supportedPreviewFrameRates
        newCamera.parameters = configure(newCamera.parameters)
        // A preview target is needed before the camera gives preview frames; the texture is not shown.
        newCamera.setPreviewTexture(SurfaceTexture(0))
        newCamera.setPreviewCallback(this)
        newCamera.startPreview()
        camera = newCamera
        isCapturing = true
        Log.i("CustomVideoCapturer", "Capturing ${frameWidth}x${frameHeight} at $desiredFrameRate fps from camera $cameraId")
        return 0
    }

    override fun stopCapture(): Int {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        isCapturing = false
        return 0
    }

    override fun destroy() {
        stopCapture()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun isCaptureStarted(): Boolean {
        return isCapturing
    }

    override fun getCaptureSettings(): CaptureSettings {
        val captureSettings = CaptureSettings()
        captureSettings.width = frameWidth
        captureSettings.height = frameHeight
        captureSettings.fps = desiredFrameRate
        captureSettings.format = BaseVideoCapturer.NV21
        captureSettings.expectedDelay = expectedDelay
        return captureSettings
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera?) {
        // Not handed on while a pointer freezes the picture, but still kept.
        if (!frameFrozen) {
            provideByteArrayFrame(data, BaseVideoCapturer.NV21, frameWidth, frameHeight, frameRotation, false)
        }
        lastCapturedFrame = CapturedFrame(data, frameWidth, frameHeight, frameRotation)
    }

    /**
     * Throws NullPointerException if no frame has arrived yet.
     */
    val lastFrame: CapturedFrame
        get() = lastCapturedFrame!!

    fun freezeFrame(status: Boolean) {
        frameFrozen = status
    }

    /**
     * Size and frame rate of the capture; a running capture is restarted with them.
     */
    fun setNewParameters(width: Int, height: Int, fps: Int) {
        frameWidth = width
        frameHeight = height
        desiredFrameRate = fps
        if (isCapturing) {
            stopCapture()
            startCapture()
        }
    }

    /**
     * The resolution is the frame height of a CallResolution (720, 480 or 240).
     */
    fun changeVideoResolution(resolution: Int) {
        callResolution = CallResolution.fromHeight(resolution)
        setNewParameters(callResolution.width, callResolution.height, desiredFrameRate)
    }

    /**
     * A regular picture: the last frame as a JPEG, sent with PictureSender. Does nothing until a
     * first frame arrives.
     */
    fun takePicture(hubManager: HubManager, activity: MainActivity) {
        lastCapturedFrame?.let {
            val outStream = ByteArrayOutputStream()
            YuvImage(it.frame, ImageFormat.NV21, it.frameWidth, it.frameHeight, null)
                .compressToJpeg(Rect(0, 0, it.frameWidth, it.frameHeight), 100, outStream)
            PictureSender.send(outStream.toByteArray(), hubManager, activity)
        }
    }

    /**
     * An HD picture: the camera takes a picture at its largest picture size, and PictureHandler sends
     * it.
     */
    fun takeHdPicture(hubManager: HubManager, activity: MainActivity) {
        val parameters = camera!!.parameters
        val largest = parameters.supportedPictureSizes.maxByOrNull { it.width * it.height }!!
        parameters.setPictureSize(largest.width, largest.height)
        camera!!.parameters = parameters
        camera!!.takePicture(null, null, PictureHandler(hubManager, this, activity))
    }

    /**
     * Level 0 is no zoom; the levels offered (DeviceInformation.getZoomNumberOfLevels) spread over
     * the camera's zoom range divided by DeviceInformation.getZoomAdaptation().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ZoomEvent) {
        zoomLevel = event.zoomLevel
        camera?.let { it.parameters = configure(it.parameters) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FlashlightEvent) {
        torchOn = !torchOn
        camera?.let { it.parameters = configure(it.parameters) }
    }

    /**
     * Moves to the next camera of the device, if it has more than one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SwitchCameraEvent) {
        val numberOfCameras = Camera.getNumberOfCameras()
        if (numberOfCameras < 2) {
            return
        }
        cameraId = (cameraId + 1) % numberOfCameras
        if (isCapturing) {
            stopCapture()
            startCapture()
        }
    }

    private fun configure(parameters: Camera.Parameters): Camera.Parameters {
        parameters.setPreviewSize(frameWidth, frameHeight)
        parameters.previewFormat = ImageFormat.NV21
        parameters.previewFrameRate = desiredFrameRate
        // A camera without a flash lists no flash modes.
        if (parameters.supportedFlashModes != null) {
            parameters.flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        }
        if (parameters.isZoomSupported) {
            val levels = DeviceInformation.getZoomNumberOfLevels(callResolution)
            parameters.zoom = Math.min(parameters.maxZoom,
                zoomLevel * parameters.maxZoom / levels / DeviceInformation.getZoomAdaptation())
        }
        return parameters
    }
}
