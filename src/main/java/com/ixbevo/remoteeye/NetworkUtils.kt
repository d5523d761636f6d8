package com.ixbevo.remoteeye

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * True when the device has a connected network. A connectivity broadcast that says there is no
     * connectivity (EXTRA_NO_CONNECTIVITY) counts as not connected; any other intent only asks.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isConnected(context: Context, intent: Intent): Boolean {
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) return false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
