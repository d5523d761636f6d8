/*
 * Drives the HD-picture icon. It starts hidden, becomes visible on each TakeHDPictureEvent, and is
 * cleared again only when a caller invokes hide. It unregisters from the EventBus on OnDestroy.
 */
package com.ixbevo.remoteeye.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ixbevo.remoteeye.events.TakeHDPictureEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IconTakingHDPicture(private val takingHDPictureIcon: TextView, context: Context) {

    init {
        takingHDPictureIcon.typeface = FontManager.getTypeface(context, "FontAwesome/FontAwesome.ttf")
        // Hidden before registering, so the icon stays GONE until the first TakeHDPictureEvent
        // arrives.
        hide()
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(takeHDPictureEvent: TakeHDPictureEvent) {
        takingHDPictureIcon.visibility = View.VISIBLE
    }

    fun hide() {
        takingHDPictureIcon.visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
