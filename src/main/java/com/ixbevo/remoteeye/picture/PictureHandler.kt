/*
 * Receives the bytes of a picture taken through the android.hardware.Camera callback and hands
 * them to PictureSender. The video capturer is stopped first and started again once send returns.
 */
package com.ixbevo.remoteeye.picture

import android.hardware.Camera
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.video.CustomVideoCapturer

class PictureHandler(private val hubManager: HubManager, private val customVideoCapturer: CustomVideoCapturer, private val mainActivity: MainActivity) : Camera.PictureCallback {
    override fun onPictureTaken(data: ByteArray, camera: Camera) {
        customVideoCapturer.stopCapture()
        PictureSender.send(data, hubManager, mainActivity)
        customVideoCapturer.startCapture()
    }
}
