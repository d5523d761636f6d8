package com.ixbevo.remoteeye.timers

import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.ServerMessages
import com.ixbevo.remoteeye.events.KeepAliveEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import microsoft.aspnet.signalr.client.hubs.HubProxy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Keeps the hub link alive. Once setHub has given it the hub it runs on its handler every
 * INVOKE_INTERVAL_MS and invokes ServerMessages.HOLA with the uid. Each KeepAliveEvent (the server's
 * "keepAliveFromServer") confirms the link; when none has come for TIMEOUT_MS the connection is built
 * again through the activity.
 */
class KeepAliveHub(private val handler: Handler) : Runnable {

    private var hub: HubProxy? = null
    private var activity: MainActivity? = null
    private var hubManager: HubManager? = null
    private var lastAlive = SystemClock.uptimeMillis()

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Called by HubManager for every new connection: it takes the new hub and (re)starts the loop, whose
     * first keep-alive goes out one interval later, once the connection had time to come up.
     */
    fun setHub(hub: HubProxy, activity: MainActivity, hubManager: HubManager) {
        this.hub = hub
        this.activity = activity
        this.hubManager = hubManager
        lastAlive = SystemClock.uptimeMillis()
        handler.removeCallbacks(this)
        handler.postDelayed(this, INVOKE_INTERVAL_MS)
    }

    override fun run() {
        val currentHub = hub ?: return
        if (SystemClock.uptimeMillis() - lastAlive >= TIMEOUT_MS) {
            Log.w("KeepAliveHub", "No keep-alive from the server, reconnecting")
            hubManager!!.changeStateToDisconnected()
            // initConnection calls setHub again, which restarts this loop.
            activity!!.initWebSocketConnection()
            return
        }
        currentHub.invoke(ServerMessages.HOLA, DeviceInformation.getUidParams())
            .onError { e -> Log.e("KeepAliveHub", e.message ?: "") }
        // Only one run stays queued, even when resumeTimers posts this while a run is pending.
        handler.removeCallbacks(this)
        handler.postDelayed(this, INVOKE_INTERVAL_MS)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: KeepAliveEvent) {
        lastAlive = SystemClock.uptimeMillis()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }

    companion object {
        const val INVOKE_INTERVAL_MS: Long = 20000
        const val TIMEOUT_MS: Long = 60000
    }
}
