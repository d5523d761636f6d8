/*
 * Image view that lets the local user draw freehand strokes over the displayed image and sends
 * each finished stroke through a SignalR hub. Touches are clamped to the rectangle that
 * onSizeChanged computes for the image, smoothed into quadratic segments, and recorded relative to
 * that rectangle's top-left corner. On release, a stroke is painted permanently onto an offscreen
 * layer and sent as JSON. draw shows the image first, then that layer, then any stroke in
 * progress, and removeAllObjects empties the layer.
 */
package com.ixbevo.remoteeye.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatImageView

import com.ixbevo.remoteeye.DeviceInformation

import java.util.ArrayList

import kotlin.math.abs
import kotlin.properties.Delegates

import microsoft.aspnet.signalr.client.hubs.HubProxy

import org.json.JSONArray
import org.json.JSONObject

class DrawingView : AppCompatImageView {

    companion object {
        /**
         * Minimum move in pixels on either axis before a new segment is added, so smaller jitters
         * are ignored.
         */
        private const val TOUCH_TOLERANCE = 4f
    }

    /**
     * Last accepted touch point in view coordinates. It serves as the next segment's control point
     * and as the stroke's end point.
     */
    private var lastX: Float = 0.toFloat()
    private var lastY: Float = 0.toFloat()

    /**
     * Reading any of these before it is assigned throws IllegalStateException. mBitmap, mCanvas
     * and drawingRect are set only in onSizeChanged, and the others only by the five-argument
     * constructor.
     */
    private var drawingAllowed: Boolean by Delegates.notNull()
    private var hub: HubProxy by Delegates.notNull()
    private var mBitmap: Bitmap by Delegates.notNull()
    private var mCanvas: Canvas by Delegates.notNull()
    private var mPaint: Paint by Delegates.notNull()
    private var mPath: Path by Delegates.notNull()
    /**
     * Each entry holds four floats relative to drawingRect's top-left corner. The first is the
     * start point followed by two zeros; each move adds a control point followed by a segment end.
     */
    private val pathPoints = ArrayList<Array<Float>>()
    private var bitmapWidth: Int by Delegates.notNull()
    private var bitmapHeight: Int by Delegates.notNull()
    private var drawingRect: RectF by Delegates.notNull()

    constructor(context: Context) : super(context)

    constructor(context: Context, drawingAllowed: Boolean, hub: HubProxy, bitmapWidth: Int, bitmapHeight: Int) : super(context) {
        this.drawingAllowed = drawingAllowed
        this.hub = hub
        this.bitmapWidth = bitmapWidth
        this.bitmapHeight = bitmapHeight
        mPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.MAGENTA
            strokeWidth = 6f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeMiter = 10f
        }

        mPath = Path()
    }

    /**
     * Fits a bitmapWidth by bitmapHeight image into the view, keeping its aspect ratio, and
     * centres it. For a 1000 by 500 view and a 400 by 400 image, scaleX 2.5 exceeds scaleY 1.25,
     * so the width becomes 400 * 1.25 = 500 and the rect spans 250..750 across and 0..500 down.
     * The stroke layer is recreated at view size, so strokes drawn before a size change are lost.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        val scaleX = w.toFloat() * 1f / bitmapWidth
        val scaleY = 1f * h.toFloat() / bitmapHeight

        var drawingWidth = w.toFloat()
        var drawingHeight = h.toFloat()

        if(scaleX > scaleY) {
            drawingWidth = bitmapWidth * scaleY
        } else {
            drawingHeight = bitmapHeight * scaleX
        }

        val drawingLeft = (w - drawingWidth) / 2
        val drawingTop = (h - drawingHeight) / 2

        drawingRect = RectF(drawingLeft, drawingTop, drawingLeft + drawingWidth, drawingTop + drawingHeight)

        mCanvas = Canvas(mBitmap)
    }

    /**
     * The order sets the layering: the image from super, then committed strokes from mBitmap, then
     * the live mPath on top.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
            canvas.drawBitmap(mBitmap, 0f, 0f, mPaint)
            canvas.drawPath(mPath, mPaint)
    }

    private fun touchStart(x: Float, y: Float) {
        mPath.moveTo(x, y)

        pathPoints.add(arrayOf(x - drawingRect.left, y - drawingRect.top, 0f, 0f))

        lastX = x
        lastY = y
    }

    /**
     * Each segment curves with the previous point as its control and ends at the midpoint to the
     * new point, which gives smooth joins between moves.
     */
    private fun touchMove(x: Float, y: Float) {
        val dx = abs(x - lastX)
        val dy = abs(y - lastY)
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)

            pathPoints.add(arrayOf(lastX - drawingRect.left, lastY - drawingRect.top, (lastX + x) / 2 - drawingRect.left, (lastY + y) / 2 - drawingRect.top))

            lastX = x
            lastY = y
        }
    }

    private fun touchUp() {
        // Finishes the stroke with a straight line to the last point, because the last quadTo
        // stopped at a midpoint.
        mPath.lineTo(lastX, lastY)

        // Painting onto mCanvas keeps the stroke visible after mPath is reset below.
        mCanvas.drawPath(mPath, mPaint)

        sendPathToExpert()

        mPath.reset()
        pathPoints.clear()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the events for other handlers.
        if(!drawingAllowed) {
            return false
        }

        var x = event.x
        var y = event.y

        // Clamping keeps every recorded point inside the image area, so relative coordinates stay
        // between zero and the rect's size.
        if(x < drawingRect.left) {
            x = drawingRect.left
        } else if(x > drawingRect.right) {
            x = drawingRect.right
        }

        if(y < drawingRect.top) {
            y = drawingRect.top
        } else if(y > drawingRect.bottom) {
            y = drawingRect.bottom
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStart(x, y)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                touchMove(x, y)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                touchUp()
                invalidate()
            }
            // A stroke taken over by a parent is dropped, neither drawn nor sent.
            MotionEvent.ACTION_CANCEL -> {
                mPath.reset()
                pathPoints.clear()
                invalidate()
            }
        }

        return true
    }

    /**
     * Sends the stroke as {width, path}, where path holds an M for the first point, a Q for each
     * middle point and a final L to the last touch. With four recorded points, entries 1 and 2
     * become Q and index 3 is the L, so the last recorded control point is not sent. An empty
     * point list makes pathPoints[0] throw, which the catch swallows, so nothing is sent.
     */
    private fun sendPathToExpert() {
        try {
            val obj = JSONObject()

            val path = JSONArray()

            val lastPointIndex = pathPoints.size - 1

            var pathPoint = pathPoints[0]
            val tmpCommand = JSONArray()
            tmpCommand.put(0, "M")
            tmpCommand.put(1, pathPoint[0])
            tmpCommand.put(2, pathPoint[1])
            path.put(0, tmpCommand)

            var pathPointIdx = 1
            if(pathPointIdx < lastPointIndex) {
                do {
                    pathPoint = pathPoints[pathPointIdx]
                    val tmpQuadCommand = JSONArray()
                    tmpQuadCommand.put(0, "Q")
                    tmpQuadCommand.put(1, pathPoint[0])
                    tmpQuadCommand.put(2, pathPoint[1])
                    tmpQuadCommand.put(3, pathPoint[2])
                    tmpQuadCommand.put(4, pathPoint[3])
                    path.put(pathPointIdx, tmpQuadCommand)
                } while (++pathPointIdx < lastPointIndex)
            }

            val tmpEndCommand = JSONArray()
            tmpEndCommand.put(0, "L")
            tmpEndCommand.put(1, lastX - drawingRect.left)
            tmpEndCommand.put(2, lastY - drawingRect.top)
            path.put(pathPoints.size - 1, tmpEndCommand)

            // Width of the image rectangle in view pixels, the same unit as every coordinate in
            // path.
            obj.put("width", drawingRect.width())
            obj.put("path", path)

            val json = obj.toString()

            hub.invoke("SendPathObject", DeviceInformation.getUidParams(), json)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Replaces the stroke layer with a blank transparent bitmap of the same size and starts a new
     * live path.
     */
    fun removeAllObjects() {
        mPath = Path()

        this.mBitmap = Bitmap.createBitmap(this.mBitmap.width, this.mBitmap.height, Bitmap.Config.ARGB_8888)

        mCanvas = Canvas(this.mBitmap)
    }
}
