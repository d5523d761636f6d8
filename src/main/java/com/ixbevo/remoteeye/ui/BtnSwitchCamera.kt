/*
 * Wires up the switch-camera button. It sets the FontAwesome typeface, and each click posts a
 * SwitchCameraEvent on the default EventBus. The button hides while the main screen is active and
 * shows otherwise. It stays registered until an OnDestroy event unregisters it.
 */
package com.ixbevo.remoteeye.ui

import android.view.View
import android.widget.TextView
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.SwitchCameraEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BtnSwitchCamera(mainActivity: MainActivity) {
    private val btnSwitchCamera: TextView = mainActivity.findViewById(R.id.btnSwitchCamera)


    init {
        btnSwitchCamera.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")
        btnSwitchCamera.setOnClickListener {
            switchCamera()
        }

        EventBus.getDefault().register(this)
    }


    private fun switchCamera() {
        // The button does not switch the camera itself; it only posts the event and leaves the
        // switch to its subscribers.
        EventBus.getDefault().post(SwitchCameraEvent())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        if (showMainScreenEvent.isActive)
            // GONE rather than INVISIBLE, so the button gives up its layout space while the main
            // screen shows.
            btnSwitchCamera.visibility = View.GONE
        else
            btnSwitchCamera.visibility = View.VISIBLE


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
