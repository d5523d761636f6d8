package com.ixbevo.remoteeye.timers

import android.os.Handler
import android.view.View
import android.widget.TextView
import java.util.Random

/**
 * Shows the hub connection state in statusText and, every MOVE_INTERVAL_MS while it is posted on its
 * handler, moves the status logo (statusLayout) to a random place inside rootView, so it never stays
 * still on the screen. Posting it once starts the loop; removing its callbacks stops it.
 */
class ConnectionStateLogo(
    private val statusText: TextView,
    private val rootView: View,
    private val statusLayout: View,
    private val handler: Handler
) : Runnable {

    private val random = Random()

    override fun run() {
        // Before the first layout both widths are 0, so the logo stays where the layout put it.
        val freeWidth = rootView.width - statusLayout.width
        val freeHeight = rootView.height - statusLayout.height
        if (freeWidth > 0 && freeHeight > 0) {
            statusLayout.x = random.nextInt(freeWidth + 1).toFloat()
            statusLayout.y = random.nextInt(freeHeight + 1).toFloat()
        }
        handler.removeCallbacks(this)
        handler.postDelayed(this, MOVE_INTERVAL_MS)
    }

    fun setConnected() {
        statusText.text = "Connected"
    }

    fun setConnecting() {
        statusText.text = "Connecting"
    }

    fun setDisconnected() {
        statusText.text = "Disconnected"
    }

    fun setUndefined() {
        statusText.text = "undefined"
    }

    companion object {
        const val MOVE_INTERVAL_MS: Long = 10000
    }
}
