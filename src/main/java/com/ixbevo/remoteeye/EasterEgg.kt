package com.ixbevo.remoteeye

import android.app.AlertDialog
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

/**
 * A hidden gesture on the given view: TAPS quick taps (each within TAP_WINDOW_MS of the one before) show
 * a dialog with the device's uid and the app's version.
 */
class EasterEgg(view: View, private val context: Context) {

    private var taps = 0
    private var lastTap = 0L

    init {
        // The touches are only counted, never consumed, so the views under this one keep working.
        view.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) onTap()
            false
        }
    }

    private fun onTap() {
        val now = SystemClock.uptimeMillis()
        taps = if (now - lastTap <= TAP_WINDOW_MS) taps + 1 else 1
        lastTap = now
        if (taps < TAPS) return
        taps = 0
        AlertDialog.Builder(context)
            .setMessage("UID: " + DeviceInformation.getUidParams() + "\nVersion: " + context.getString(R.string.version))
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    companion object {
        const val TAPS = 7
        const val TAP_WINDOW_MS = 500L
    }
}
