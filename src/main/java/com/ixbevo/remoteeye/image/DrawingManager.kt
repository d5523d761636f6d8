/*
 * Keeps an editable copy of a source image, paints onto it the shapes that arrive as
 * CanvasObjectEvent messages on the default EventBus, and shows that copy in a DrawingView. The
 * constructor builds the copy and registers for events, so drawing can start as soon as the object
 * exists. In this file, the OnDestroy event is the only place it unregisters. Each ADD event goes
 * by its type to one of three private drawing methods, which all paint onto the shared canvas
 * field, and then the view is invalidated. A RemoveAllObjectsOnCanvasEvent replaces that canvas
 * with a fresh copy of the source image and clears the view's own stroke layer.
 */
package com.ixbevo.remoteeye.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable

import com.ixbevo.remoteeye.TokboxManager
import com.ixbevo.remoteeye.events.CanvasObjectEvent
import com.ixbevo.remoteeye.events.RemoveAllObjectsOnCanvasEvent
import com.ixbevo.remoteeye.events.android.OnDestroy

import java.math.BigDecimal

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DrawingManager(
    private val context: Context,
    private val originalBitmap: Bitmap,
    private val imageView: DrawingView,
    tokboxManager: TokboxManager
) {

    /**
     * Canvas over the bitmap currently shown in imageView. Every draw method writes here, and the
     * whole canvas is replaced when objects are cleared.
     */
    private var canvas: Canvas

    init {
        // RGB_565 has no alpha channel and uses 16 bits per pixel, so the copy is opaque and
        // starts as the source image at reduced colour depth.
        val bitmap = Bitmap.createBitmap(originalBitmap.width, originalBitmap.height, Bitmap.Config.RGB_565)
        this.canvas = Canvas(bitmap)
        this.canvas.drawBitmap(originalBitmap, 0f, 0f, null)

        // The view displays this bitmap itself, so shapes painted onto canvas later show in it
        // once the view is invalidated.
        val drawable = BitmapDrawable(context.resources, bitmap)
        imageView.setImageDrawable(drawable)

        // Registering subscribes the three onEventMainThread handlers, and they stay subscribed
        // until an OnDestroy event arrives.
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CanvasObjectEvent) {
        // Only ADD is handled; any other action leaves the image untouched. An unknown type draws
        // nothing but still invalidates. A missing type key throws JSONException, which is caught
        // so that one bad event doesn't escape the subscriber.
        if (event.action == "ADD") {
            try {
                when (event.params.getString("type")) {
                    "path" -> drawPath(event.params)
                    "rect" -> drawRect(event.params)
                    "i-text" -> drawText(event.params)
                }

                imageView.invalidate()
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RemoveAllObjectsOnCanvasEvent) {
        // Drawing the source again onto a new bitmap discards every shape painted so far, because
        // the old bitmap is dropped together with its drawable.
        val bitmap = Bitmap.createBitmap(originalBitmap.width, originalBitmap.height, Bitmap.Config.RGB_565)
        this.canvas = Canvas(bitmap)
        this.canvas.drawBitmap(originalBitmap, 0f, 0f, null)

        val drawable = BitmapDrawable(context.resources, bitmap)
        imageView.setImageDrawable(drawable)

        // Also clears the strokes the local user drew on the view, so both layers are emptied
        // together.
        imageView.removeAllObjects()
    }

    /**
     * Draws an outlined rectangle whose position and size are given in the sender's canvas units,
     * scaled to this bitmap. An unrecognised strokeLineCap falls back to SQUARE and an
     * unrecognised strokeLineJoin to ROUND. Any missing key throws JSONException before drawing,
     * so the rectangle is skipped entirely.
     */
    private fun drawRect(params: JSONObject) {
        try {
            val rectPaint = Paint()
            rectPaint.style = Paint.Style.STROKE
            rectPaint.color = Color.parseColor(params.getString("stroke"))
            rectPaint.strokeWidth = params.getInt("strokeWidth").toFloat()

            rectPaint.strokeCap = when (params.getString("strokeLineCap")) {
                "butt" -> Paint.Cap.BUTT
                "round" -> Paint.Cap.ROUND
                else -> Paint.Cap.SQUARE
            }

            rectPaint.strokeJoin = when (params.getString("strokeLineJoin")) {
                "bevel" -> Paint.Join.BEVEL
                "miter" -> Paint.Join.MITER
                else -> Paint.Join.ROUND
            }

            rectPaint.strokeMiter = params.getInt("strokeMiterLimit").toFloat()

            // Ratio of this bitmap to the sender's canvas on each axis. For example, a
            // 1280-pixel-wide bitmap and a canvasWidth of 640 give scaleX 2.
            val scaleX = this.canvas.width / BigDecimal.valueOf(params.getDouble("canvasWidth")).toFloat()
            val scaleY = this.canvas.height / BigDecimal.valueOf(params.getDouble("canvasHeight")).toFloat()

            // With scaleX 2, left 10 and width 100 become left 20 and right 20 + 200 = 220. Right
            // and bottom are built from width and height, not read directly.
            val left = params.getInt("left") * scaleX
            val top = params.getInt("top") * scaleY
            val right = params.getInt("width") * scaleX + left
            val bottom = params.getInt("height") * scaleY + top

            this.canvas.drawRect(left, top, right, bottom, rectPaint)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    /**
     * Draws filled text with left and top used as given, in pixels of this bitmap, and fontSize as
     * the text size. Canvas.drawText treats y as the text baseline, so the glyphs sit above top.
     */
    private fun drawText(params: JSONObject) {
        try {
            val fillPaint = Paint()
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Color.parseColor(params.getString("fill"))
            // Stroke width, cap, join and miter get the same fallbacks as in drawRect, but with
            // the FILL style the glyphs are drawn without an outline.
            fillPaint.strokeWidth = params.getInt("strokeWidth").toFloat()
            fillPaint.strokeCap = when (params.getString("strokeLineCap")) {
                "butt" -> Paint.Cap.BUTT
                "round" -> Paint.Cap.ROUND
                else -> Paint.Cap.SQUARE
            }
            fillPaint.strokeJoin = when (params.getString("strokeLineJoin")) {
                "bevel" -> Paint.Join.BEVEL
                "miter" -> Paint.Join.MITER
                else -> Paint.Join.ROUND
            }
            fillPaint.strokeMiter = params.getInt("strokeMiterLimit").toFloat()
            fillPaint.textSize = params.getInt("fontSize").toFloat()

            val x = (params.getInt("left")).toFloat()
            val y = (params.getInt("top")).toFloat()

            this.canvas.drawText(params.getString("text"), x, y, fillPaint)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    /**
     * Rebuilds a path from an array of command entries and strokes it with the given style. Each
     * entry is an array whose first item is M, L, Z, C or Q, followed by coordinates in the
     * sender's canvas units. Coordinates are scaled as in drawRect, and any other command is
     * skipped.
     */
    private fun drawPath(params: JSONObject) {
        try {
            val strokePaint = Paint().apply {
                style = Paint.Style.STROKE
                color = Color.parseColor(params.getString("stroke"))
                strokeWidth = params.getInt("strokeWidth").toFloat()
                strokeCap = when (params.getString("strokeLineCap")) {
                    "butt" -> Paint.Cap.BUTT
                    "round" -> Paint.Cap.ROUND
                    else -> Paint.Cap.SQUARE
                }
                strokeJoin = when (params.getString("strokeLineJoin")) {
                    "bevel" -> Paint.Join.BEVEL
                    "miter" -> Paint.Join.MITER
                    else -> Paint.Join.ROUND
                }
                strokeMiter = params.getInt("strokeMiterLimit").toFloat()
            }

            val scaleX = this.canvas.width / BigDecimal.valueOf(params.getDouble("canvasWidth")).toFloat()
            val scaleY = this.canvas.height / BigDecimal.valueOf(params.getDouble("canvasHeight")).toFloat()

            val path = Path().apply {
                val pathOffset = params.getJSONObject("pathOffset")
                offset(BigDecimal.valueOf(pathOffset.getDouble("x")).toFloat(), BigDecimal.valueOf(pathOffset.getDouble("y")).toFloat())
            }

            val jPath = params.getJSONArray("path")
            val jPathLen = jPath.length()
            // The guard keeps the do-while from reading index 0 of an empty array. In that case an
            // empty path is stroked.
            if (jPathLen > 0) {
                var jPathIdx = 0
                do {
                    val jPathParam = jPath.getJSONArray(jPathIdx)
                    // Every entry, Z included, must hold numbers at indices 1 and 2, because they
                    // are read before the command is checked. A missing one throws JSONException,
                    // and then none of the path is drawn.
                    val x = BigDecimal.valueOf(jPathParam.getDouble(1)).toFloat() * scaleX
                    val y = BigDecimal.valueOf(jPathParam.getDouble(2)).toFloat() * scaleY

                    // C reads two more points (indices 3 to 6) and Q reads one more (indices 3 and
                    // 4), with x and y as the first control point in both. For example, ["Q", 10,
                    // 20, 30, 40] with scale 2 becomes quadTo(20, 40, 60, 80).
                    when (jPathParam.getString(0)) {
                        "M" -> path.moveTo(x, y)
                        "L" -> path.lineTo(x, y)
                        "Z" -> path.close()
                        "C" -> path.cubicTo(
                            x,
                            y,
                            BigDecimal.valueOf(jPathParam.getDouble(3)).toFloat() * scaleX,
                            BigDecimal.valueOf(jPathParam.getDouble(4)).toFloat() * scaleY,
                            BigDecimal.valueOf(jPathParam.getDouble(5)).toFloat() * scaleX,
                            BigDecimal.valueOf(jPathParam.getDouble(6)).toFloat() * scaleY
                        )
                        "Q" -> path.quadTo(
                            x,
                            y,
                            BigDecimal.valueOf(jPathParam.getDouble(3)).toFloat() * scaleX,
                            BigDecimal.valueOf(jPathParam.getDouble(4)).toFloat() * scaleY
                        )
                    }
                } while (++jPathIdx < jPathLen)
            }

            // The stroke goes onto the shared canvas, and the ADD handler invalidates the view
            // afterwards.
            this.canvas.drawPath(path, strokePaint)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        // After this no events reach this instance, so ADD or clear events posted later are
        // ignored.
        EventBus.getDefault().unregister(this)
    }
}
