/*
 * Drives the battery widgets from battery broadcasts. The constructor looks up the icon and
 * percentage views and gives both the FontAwesome typeface. It then builds a receiver and
 * registers it with the activity, and registers itself on EventBus. Each broadcast resets the icon
 * colour, writes the level with a percent sign and picks an icon by range. The OnDestroy event
 * undoes both registrations.
 */
package com.ixbevo.remoteeye.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.BatteryManager
import android.widget.TextView
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Keeps the battery icon and percentage in step with ACTION_BATTERY_CHANGED; the receiver is
 * registered once, in init, and unregistered when the activity is destroyed.
 */
class BatteryStatus(mainActivity: MainActivity) {
    private val batteryStatusIcon: TextView
    private val intentBattery: IntentFilter
    private val batteryPercentage: TextView
    private val batteryLevelBroadcastReceiver: BroadcastReceiver

    init {

        /** Battery Status */
        this.batteryStatusIcon = mainActivity.findViewById(R.id.img_batteryStatus)
        this.batteryPercentage = mainActivity.findViewById(R.id.txt_batteryPercentage)
        this.batteryStatusIcon.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")
        this.batteryPercentage.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")
        this.intentBattery = IntentFilter()
        this.intentBattery.addAction(Intent.ACTION_BATTERY_CHANGED)

        this.batteryLevelBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // The colour is reset to white first so that a red colour set for a low level does
                // not stay once the level climbs back above 19.
                batteryStatusIcon.setTextColor(Color.WHITE)
                // A missing extra yields 0, which shows as 0% and takes the empty icon in red.
                val bat = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                batteryPercentage.text = bat.toString() + "%"
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)

                // Ranges are checked from the top down: 72 gives the three-quarter icon, and 17
                // gives the quarter icon in red. Anything below 15 or above 100 falls through to
                // the empty icon in red.
                if (level in 85..100) {
                    batteryStatusIcon.text = mainActivity.getString(R.string.ic_battery_full)
                } else if (level in 60..84) {
                    batteryStatusIcon.text = mainActivity.getString(R.string.ic_battery_three_quarter)
                } else if (level in 20..59) {
                    batteryStatusIcon.text = mainActivity.getString(R.string.ic_battery_half)
                } else if (level in 15..19) {
                    batteryStatusIcon.text = mainActivity.getString(R.string.ic_battery_quarter)
                    batteryStatusIcon.setTextColor(Color.RED)
                } else {
                    batteryStatusIcon.text = mainActivity.getString(R.string.ic_battery_empty)
                    batteryStatusIcon.setTextColor(Color.RED)
                }
            }
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery intent reaches
        // onReceive as soon as the receiver is registered and the widgets fill in at once.
        mainActivity.registerReceiver(batteryLevelBroadcastReceiver, intentBattery)
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        // The receiver is unregistered from the activity carried by the event, so that must be the
        // activity it was registered with.
        onDestroyEvent.activity.unregisterReceiver(batteryLevelBroadcastReceiver)
        EventBus.getDefault().unregister(this)
    }
}
