/*
 * Turns a picture into a Base64 JPEG string and sends it through the hub, with a hub message
 * before and after. Both send overloads first invoke the processing message under the device UID
 * and then share process. It turns the bitmap by 180 degrees when the real orientation is upside
 * down and compresses it at the configured quality. It then invokes pictureResponse, then the
 * receiving message, and last hides the HD picture icon.
 */
package com.ixbevo.remoteeye.picture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.image.ImageUtils
import java.io.ByteArrayOutputStream

object PictureSender {
    fun send(data: ByteArray, hubManager: HubManager, mainActivity: MainActivity) {
        hubManager.invoke("messagePictureResponseProcessing", DeviceInformation.UID)
        val bitmapPicture = BitmapFactory.decodeByteArray(data, 0, data.size)
        process(bitmapPicture, hubManager, mainActivity)
    }

    fun send(bitmap: Bitmap, hubManager: HubManager, mainActivity: MainActivity) {
        hubManager.invoke("messagePictureResponseProcessing", DeviceInformation.UID)
        process(bitmap, hubManager, mainActivity)
    }

    private fun process(bitmapPicture: Bitmap, hubManager: HubManager, mainActivity: MainActivity) {
        // The parameter is shadowed by a var so the rotated copy can replace it before
        // compression.
        var bitmapPicture = bitmapPicture

        /** Rotating the image if device is upside down */
        val wm = mainActivity.windowManager
        val rotation = wm.defaultDisplay.rotation

        if (DeviceInformation.getRealOrientation(rotation) == 180) {
            bitmapPicture = ImageUtils.rotate(bitmapPicture, 180)
        }

        val baos = ByteArrayOutputStream()
        bitmapPicture.compress(Bitmap.CompressFormat.JPEG, DeviceInformation.getCameraPictureQuality(), baos)
        // Base64.DEFAULT puts line breaks in the encoded string.
        val imageEncoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)

        hubManager.invoke("pictureResponse", DeviceInformation.UID, imageEncoded)
        hubManager.invoke("messagePictureResponseReceiving", DeviceInformation.UID)
        mainActivity.hideTakingHDPictureIcon()
    }
}
