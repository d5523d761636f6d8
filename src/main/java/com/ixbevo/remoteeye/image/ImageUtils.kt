package com.ixbevo.remoteeye.image

import android.graphics.Bitmap
import android.graphics.Matrix
import com.ixbevo.remoteeye.video.CapturedFrame

object ImageUtils {
    /**
     * Longest side, in pixels, of the frame sent for QR and meter reading.
     */
    private const val ML_FRAME_MAX_SIDE = 640

    /**
     * Returns the bitmap turned clockwise by the given degrees.
     */
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Turns a captured NV21 frame into the one read for QR and meter reading: shrunk by a whole
     * factor until its longest side is at most 640 px (by taking every n-th pixel), and turned
     * upright by its rotation (0, 90, 180 or 270, clockwise). The result is NV21 with rotation 0.
     */
    fun prepareMLFrame(capturedFrame: CapturedFrame): CapturedFrame {
        val width = capturedFrame.frameWidth
        val height = capturedFrame.frameHeight
        var factor = 1
        while (Math.max(width, height) / factor > ML_FRAME_MAX_SIDE) {
            factor++
        }
        // Scaled size before turning, kept even for the 2x2 chroma blocks of NV21.
        val scaledWidth = (width / factor) and 1.inv()
        val scaledHeight = (height / factor) and 1.inv()
        val rotation = ((capturedFrame.rotation % 360) + 360) % 360
        val turned = rotation == 90 || rotation == 270
        val outWidth = if (turned) scaledHeight else scaledWidth
        val outHeight = if (turned) scaledWidth else scaledHeight

        val source = capturedFrame.frame
        val out = ByteArray(outWidth * outHeight * 3 / 2)

        // Luma plane
        for (y in 0 until outHeight) {
            for (x in 0 until outWidth) {
                val (sx, sy) = sourcePoint(x, y, scaledWidth, scaledHeight, rotation)
                out[y * outWidth + x] = source[sy * factor * width + sx * factor]
            }
        }
        // Interleaved V/U plane, one pair for each 2x2 block
        val chromaStart = width * height
        val outChromaStart = outWidth * outHeight
        for (y in 0 until outHeight / 2) {
            for (x in 0 until outWidth / 2) {
                val (sx, sy) = sourcePoint(x, y, scaledWidth / 2, scaledHeight / 2, rotation)
                val from = chromaStart + sy * factor * width + sx * factor * 2
                val to = outChromaStart + y * outWidth + x * 2
                out[to] = source[from]
                out[to + 1] = source[from + 1]
            }
        }
        return CapturedFrame(out, outWidth, outHeight, 0)
    }

    /**
     * The point of a width x height image that lands on (x, y) once the image is turned clockwise
     * by rotation.
     */
    private fun sourcePoint(x: Int, y: Int, width: Int, height: Int, rotation: Int): Pair<Int, Int> {
        return when (rotation) {
            90 -> Pair(y, height - 1 - x)
            180 -> Pair(width - 1 - x, height - 1 - y)
            270 -> Pair(width - 1 - y, x)
            else -> Pair(x, y)
        }
    }
}
