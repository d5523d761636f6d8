/*
 * Feeds frames from a USB video camera into an OpenTok BaseVideoCapturer. startCapture opens a
 * UVCCamera on the control block OtgCamera got on connect, picks a preview size and draws the
 * preview on OtgCamera's surface view. It also registers mIFrameCallback, which copies each frame,
 * hands it to OpenTok unless frozen, and keeps it for takePicture and getLastFrame. stopCapture
 * and destroy close the camera under mSync. startCapture may change frameSize, so
 * getCaptureSettings gives the final size only after it runs.
 */
package com.ixbevo.remoteeye.integrations.otgCameras

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import com.opentok.android.BaseVideoCapturer
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.UVCCamera
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.image.ImageUtils
import com.ixbevo.remoteeye.picture.PictureSender
import com.ixbevo.remoteeye.video.CallResolution
import com.ixbevo.remoteeye.video.CapturedFrame
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class OtgCameraCapturer(private val otgCamera: OtgCamera, callResolution: CallResolution): BaseVideoCapturer(){

    private var mUVCCamera: UVCCamera? = null
    private val mSync = Any()

    private var isCapturing = false
    private var lastCapturedFrame: CapturedFrame? = null
    private var frameFrozen: Boolean = false


    /**
     * Only the height is matched against the camera's sizes; the final width comes from the
     * camera.
     */
    private var frameSize: Point = when (callResolution) {
        CallResolution.HD -> Point(1280,720)
        CallResolution.MEDIUM -> Point(640,480)
        else -> Point(320,240)
    }


    private val videoCaptureFormat = NV21
    private val cameraFrameFormat = 5
    private val pixelFormat = 4
    private val expectedDelay = 0
    private val desiredFrameRate = 30

    init
    {
        otgCamera.callMadeWithOTG = true
    }

    /**
     * clear() resets position and limit so the whole buffer is copied; OpenTok and
     * lastCapturedFrame receive the copy, not the buffer itself.
     */
    private val mIFrameCallback = IFrameCallback { frame: ByteBuffer ->
        frame.clear()
        val bytesArray = ByteArray(frame.remaining())
        frame.get(bytesArray)
        if(!frameFrozen)//stop sending frames to opentok while the frame is frozen
            this.provideByteArrayFrame(bytesArray, videoCaptureFormat, frameSize.x, frameSize.y, 0, false)
        // Stored even while frozen, so takePicture still gets the live image while OpenTok
        // receives nothing.
        lastCapturedFrame = CapturedFrame(bytesArray, frameSize.x, frameSize.y, 0)
        frame.clear()
    }


    /**
     * Same teardown as stopCapture, but it leaves callMadeWithOTG unchanged; it does nothing if
     * capture never started.
     */
    override fun destroy() {
        synchronized(mSync) {
            if (isCapturing) {
                mUVCCamera!!.stopCapture()
                mUVCCamera!!.stopPreview()
                mUVCCamera!!.close()
                isCapturing = false
            }
        }
    }

    override fun getCaptureSettings(): CaptureSettings {
        var captureSettings = CaptureSettings()
        captureSettings.fps = desiredFrameRate
        captureSettings.width = frameSize.x
        captureSettings.height = frameSize.y
        captureSettings.format = videoCaptureFormat
        captureSettings.expectedDelay = expectedDelay
        return captureSettings
    }

    override fun init() {
    }

    override fun isCaptureStarted(): Boolean {
        return this.isCapturing
    }

    @Override
    override fun onPause() {
    }

    @Override
    override fun onResume() {
    }

    /**
     * Needs otgCamera.usbControlBlock from an earlier onConnect, and always returns 0.
     */
    override fun startCapture(): Int {
        synchronized(mSync) {
            mUVCCamera = UVCCamera()
            mUVCCamera!!.open(otgCamera.usbControlBlock)
            // Set once the camera is open, so stopCapture and destroy close it even if a call below
            // throws.
            isCapturing = true

            Log.i("##########", "Possible Sizes:")
            for (i in 0 until mUVCCamera!!.supportedSizeList.size){
                Log.i("##########", "\t\t- ${mUVCCamera!!.supportedSizeList[i]}")
            }

            // Keeps the last size whose height matches. With height 480 and sizes 1280x720,
            // 640x480 and 800x480, index 2 wins and frameSize becomes 800x480.
            var desiredSizeIndex = -1
            for(i in 0 until mUVCCamera!!.supportedSizeList.size){
                if(mUVCCamera!!.supportedSizeList[i].height == frameSize.y){
                    desiredSizeIndex = i
                }
            }

            // When no height matches, for example HD on a camera without a 720-high size, the size
            // falls back to 640x480.
            if (desiredSizeIndex < 0) {
                frameSize = Point(640,480)
                Log.w("##########", "Changing to default preview resolution: ${frameSize.x}x${frameSize.y}")
            } else {
                val desiredSize = mUVCCamera!!.supportedSizeList[desiredSizeIndex]
                frameSize = Point(desiredSize.width,desiredSize.height)
                Log.w("##########", "Changing to maximum allowed resolution: ${frameSize.x}x${frameSize.y}")
            }
            // If the camera rejects the chosen size and format, it retries at 640x480 with format
            // 0, and the frames are then 640x480.
            try {
                mUVCCamera!!.setPreviewSize(frameSize.x, frameSize.y, cameraFrameFormat)
                Log.w("#####", "START CAPTURE SUCCESS!! --> ${frameSize.x}x${frameSize.y} (format = $cameraFrameFormat)")
            }catch(e: Exception){
                Log.w("#####", "GOING FOR THE CATCH!! --> 640x480 (format = 0)")
                frameSize = Point(640,480)
                mUVCCamera!!.setPreviewSize(640, 480, 0)
            }
            // Both preview and capture use the surface of otgCamera's view, so that view must be
            // in place when capture starts.
            mUVCCamera!!.setPreviewDisplay(otgCamera.mUVCCameraView.holder.surface)
            mUVCCamera!!.startPreview()
            mUVCCamera!!.setFrameCallback(mIFrameCallback, pixelFormat)
            mUVCCamera!!.startCapture(otgCamera.mUVCCameraView.holder.surface)

        }
        return 0
    }

    override fun stopCapture(): Int {
        synchronized(mSync) {
            if (isCapturing) {
                mUVCCamera!!.stopCapture()
                mUVCCamera!!.stopPreview()
                mUVCCamera!!.close()
                isCapturing = false
                // Clearing the flag here keeps a later detach from posting ErrorOnDevice.
                otgCamera.callMadeWithOTG = false
            }
        }
        return 0
    }

    /**
     * Does nothing before the first frame arrives. The stored frame is compressed as NV21 to JPEG
     * at quality 80 and decoded to a Bitmap. The Bitmap is turned 180 degrees when the display is
     * at ROTATION_270, then passed to PictureSender.
     */
    fun takePicture(hubManager: HubManager, activity: MainActivity) {
        lastCapturedFrame?.let {
            val yuvImage =  YuvImage(it.frame, ImageFormat.NV21, it.frameWidth, it.frameHeight, null)
            var outStream = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, it.frameWidth, it.frameHeight), 80,outStream)
            val jpegBytes = outStream.toByteArray()
            var bitmapPicture = BitmapFactory.decodeByteArray(jpegBytes,0,jpegBytes.count())

            val display = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).getDefaultDisplay()
            val displayRotation = display.getRotation()
            if (displayRotation == Surface.ROTATION_270){
                bitmapPicture = ImageUtils.rotate(bitmapPicture, 180)
            }

            PictureSender.send(bitmapPicture, hubManager, activity)
        }
    }

    /**
     * Frames keep arriving and updating lastCapturedFrame; only delivery to OpenTok stops.
     */
    fun freezeFrame(status: Boolean)
    {
        frameFrozen = status
        if(frameFrozen)
            Log.i("##########", "FRAME FROZEN")
        else
            Log.i("##########", "FRAME NOT FROZEN")
    }

    /**
     * Throws NullPointerException if no frame has arrived yet.
     */
    fun getLastFrame(): CapturedFrame
    {
        return lastCapturedFrame!!
    }
}
