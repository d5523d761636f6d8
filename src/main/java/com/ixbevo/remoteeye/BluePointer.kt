/*
 * Shows a dot image where the user lifts a finger on a view, reports that point to hubManager as
 * fractions of the view's size, and hides the dot once about three seconds pass with no new touch.
 * setCurrentView must be called first: it stores the view, attaches the touch listener and
 * registers with EventBus, but only on devices that pass isMoverio, isMoverioBt40 or isMobile.
 * screenTouch and the countdown runnable share blueDotCountDown, so each touch resets the time
 * left. HideBluePointerEvent hides the dot, and OnDestroy unregisters from EventBus.
 */
package com.ixbevo.remoteeye

import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.ixbevo.remoteeye.DeviceInformation.isMobile
import com.ixbevo.remoteeye.DeviceInformation.isMoverio
import com.ixbevo.remoteeye.DeviceInformation.isMoverioBt40
import com.ixbevo.remoteeye.DeviceInformation.getUidParams
import com.ixbevo.remoteeye.events.HideBluePointerEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BluePointer(mainActivity: MainActivity, private val hubManager: HubManager) {

    private val bluePointer: ImageView = mainActivity.findViewById<ImageView>(R.id.blueDot)
    private var currentView: View? = null
    private val touchListener : View.OnTouchListener

    private val countDownDuration : Long = 3000
    private val countDownTick : Long = 100
    private var blueDotCountDown: Long = 0

    private val countDownHandler = Handler()
    /**
     * Runs every 100 ms and takes one tick off the counter. Starting from 3000, the counter
     * reaches zero after 30 runs, and the 31st run hides the dot, about 3 s after the last touch.
     */
    private val countDownRunnable: Runnable = object : Runnable {
        override fun run() {
            // Returning here without reposting ends the chain, so when the dot is hidden elsewhere
            // the countdown stops at its next tick.
            if (bluePointer.visibility == View.INVISIBLE) {return}
            if(blueDotCountDown>0) {
                blueDotCountDown -= countDownTick
                countDownHandler.postDelayed(this, countDownTick)
            }else{
                bluePointer.visibility = View.INVISIBLE
                hubManager.invoke("hideBluePointer",getUidParams())
            }
        }
    }

    init {

        bluePointer.visibility = View.INVISIBLE
        // Returning true consumes the touch, so the view keeps receiving the gesture's events up
        // to ACTION_UP.
        touchListener = View.OnTouchListener { _, event ->
            screenTouch(event)
            true
        }
    }



    private fun screenTouch(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_UP) {
            // Only a finger lift counts. Subtracting half the dot's size centres it on the touch
            // point.
            bluePointer.x = (event.x - bluePointer.width / 2)
            bluePointer.y = (event.y - bluePointer.height / 2)

            // If the dot is already visible, resetting the counter is enough because the running
            // countdown reads it. Posting again would start a second chain.
            if(bluePointer.visibility == View.VISIBLE){
                blueDotCountDown=countDownDuration
            }else{
                bluePointer.visibility = View.VISIBLE
                blueDotCountDown = countDownDuration
                countDownHandler.post(countDownRunnable)
            }

            // These are fractions from 0 to 1, not percentages: a touch at x 540 on a 1080-wide
            // view gives 0.5. currentView is set before the listener is attached.
            val xPointerPosition = event.x / currentView!!.width
            val yPointerPosition = event.y / currentView!!.height
            Log.i("#####", "Touch at ${event.x} (${xPointerPosition} %)," +
                    "${event.y} (${yPointerPosition} %)")
            hubManager.invoke("showBluePointer", getUidParams(), xPointerPosition, yPointerPosition)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: HideBluePointerEvent) {
        bluePointer.visibility = View.INVISIBLE
    }


    fun setCurrentView(view: View){
        if (isMoverio() || isMoverioBt40() || isMobile()) {
            currentView = view
            view.setOnTouchListener(touchListener)
            // Guards against registering twice when setCurrentView is called again, because
            // EventBus throws on a duplicate registration.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
