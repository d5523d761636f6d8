/*
 * Wraps the mute-microphone icon. It sets the FontAwesome typeface, exposes show and hide for
 * callers, and listens on the EventBus until OnDestroy.
 */
package com.ixbevo.remoteeye.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IconMuteMicrophone(private val muteMicPictureIcon: TextView, context: Context) {

    init {
        muteMicPictureIcon.typeface = FontManager.getTypeface(context, "FontAwesome/FontAwesome.ttf")
        EventBus.getDefault().register(this)
    }

    fun show() {
        muteMicPictureIcon.visibility = View.VISIBLE
    }

    fun hide() {
        // GONE, so the hidden icon takes no layout space.
        muteMicPictureIcon.visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        // Only activation of the main screen hides the icon. An inactive event leaves it
        // unchanged, so showing it again is left to callers of show.
        if (showMainScreenEvent.isActive) {
            hide()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
