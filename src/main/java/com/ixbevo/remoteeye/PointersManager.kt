/*
 * Moves the green and red pointer markers over the video surface in response to bus events that
 * carry positions relative to the surface size. Each handler first stores its marker view in the
 * shared pointer field, then calls setPointerPosition. That method turns the relative position
 * into a centred pixel offset and remaps it for isVuzixBlade devices. It then moves the marker
 * from its last stored position and reports to VideoCapturerManager whether the marker's centre
 * lies at or right of the left edge. All handlers run on the main thread, so they never interleave
 * over the shared field.
 */
package com.ixbevo.remoteeye

import android.os.Build
import android.util.Log
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixbevo.remoteeye.events.PointerGreenEvent
import com.ixbevo.remoteeye.events.PointerRedEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.video.CallResolution
import com.ixbevo.remoteeye.video.VideoCapturerManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PointersManager(private val mainActivity: MainActivity, private val mSurfaceView: RelativeLayout, private val videoCapturerManager: VideoCapturerManager) {

        /**
         * This is the view the current handler works on; it stays null until the first event. The
         * later !! uses throw if findViewById finds no such view.
         */
        private var pointer: ImageView? = null
        /**
         * Keyed by pointerType, so each marker animates from its own last position; a marker's
         * first move starts from 0,0.
         */
        private val lastPointerX = HashMap<String, Float>()
        private val lastPointerY = HashMap<String, Float>()

        init {
            EventBus.getDefault().register(this)
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEventMainThread(event: PointerGreenEvent) {
            pointer = mainActivity.findViewById(R.id.greenDot)
            setPointerPosition(event.relativeX, event.relativeY, videoCapturerManager, "hideGreenPointer")
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEventMainThread(event: PointerRedEvent) {
            pointer = mainActivity.findViewById(R.id.redDot)
            setPointerPosition(event.relativeX, event.relativeY, videoCapturerManager, "hidePointer")
        }

        private fun setPointerPosition(relativeX: Float, relativeY: Float, videoCapturerManager: VideoCapturerManager, pointerType: String) {
            // For example, a surface width of 1000, relativeX 0.5 and a pointer width of 40 give x
            // = 500 - 20 = 480.
            var x = (mSurfaceView.width * relativeX) - pointer!!.width / 2.0f
            var y = (mSurfaceView.height * relativeY) - pointer!!.height / 2.0f

            if (DeviceInformation.isVuzixBlade()) {
                val resolution = videoCapturerManager.callResolution.toString()
                // A hidden pointer keeps the unmapped x and y; a negative x then makes freezeFrame
                // receive false.
                if (isPointerHidden(relativeX)) {
                    when (pointerType) {
                        "hidePointer" -> Log.w("POINTER", "\tRed Pointer is hidden")
                        "hideGreenPointer" -> Log.w("POINTER", "\tGreen Pointer is hidden")
                    }
                } else {
                    Log.w("VIDEO TYPE", "\tVideo type '${resolution}' active")
                    when (videoCapturerManager.callResolution) {
                        CallResolution.MEDIUM, CallResolution.LOW -> {
                            // Values below 0.125 or above 0.875 stick to the edges; in between
                            // they are stretched by 4/3, so 0.125 maps to 0, 0.5 to 0.5 and 0.875
                            // to 1. y maps relativeY 0 to 0.135 and 1 to 0.865 of the height.
                            if (relativeX < 0.125f) {
                                x = 0f - pointer!!.width / 2.0f
                            } else if (relativeX > 0.875f) {
                                x = mSurfaceView.width.toFloat() - pointer!!.width / 2.0f
                            } else {
                                x = (mSurfaceView.width * ((relativeX - 0.125f) * (4f / 3f))) - pointer!!.width / 2.0f
                            }
                            y = (mSurfaceView.height * ((0.135f + (relativeY * (1 - 0.27f))))) - pointer!!.height / 2.0f
                        }

                        else -> {
                            // Here the range 0.21875 to 0.78125 is stretched by 16/9, so 0.21875
                            // maps to 0, 0.5 to 0.5 and 0.78125 to 1; y is left unmapped.
                            if (relativeX < 0.21875f) {
                                x = 0f - pointer!!.width / 2.0f
                            } else if (relativeX > 0.78125f) {
                                x = mSurfaceView.width.toFloat() - pointer!!.width / 2.0f
                            } else {
                                x = (mSurfaceView.width * ((relativeX - 0.21875f) * (16f / 9f))) - pointer!!.width / 2.0f
                            }
                        }
                    }
                }
            }

            // The start position is the last stored one, and the new x and y are stored even when
            // the marker is not shown.
            val an = TranslateAnimation(lastPointerX[pointerType] ?: 0f, x, lastPointerY[pointerType] ?: 0f, y)
            lastPointerX[pointerType] = x
            lastPointerY[pointerType] = y

            // On the Moverio BT-40 the pointer is only shown while the first surface child is visible.
            if (!(DeviceInformation.isMoverioBt40() &&
                            mSurfaceView.getChildAt(0).visibility != View.VISIBLE)) {
                an.duration = 500
                // fillAfter keeps the marker at the end of the 500 ms move.
                an.fillAfter = true

                pointer!!.visibility = View.VISIBLE
                pointer!!.bringToFront()
                // On API 23 and on the listed devices, the marker jumps straight to x and y
                // without animation.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M ||
                        DeviceInformation.isVuzixBlade() ||
                        DeviceInformation.isVuzixM400M4000() ||
                        DeviceInformation.isGoogleGlass()) {
                    pointer!!.x = x
                    pointer!!.y = y
                } else {
                    pointer!!.startAnimation(an)
                }
            }
            // This runs even when the marker is not shown. For example, relativeX -0.1 on a
            // 1000-wide surface puts the centre at -100, so it passes false.
            videoCapturerManager.freezeFrame(x + pointer!!.width / 2.0f >= 0, false, pointerType)
        }

        /**
         * Only negative values count as hidden; values above 1 do not.
         */
        private fun isPointerHidden(relativeX: Float): Boolean {
            return relativeX < 0f
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEventMainThread(onDestroyEvent: OnDestroy) {
            EventBus.getDefault().unregister(this)
        }
    }
