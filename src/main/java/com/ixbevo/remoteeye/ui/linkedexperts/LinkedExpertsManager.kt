package com.ixbevo.remoteeye.ui.linkedexperts

import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.ServerRequest
import com.ixbevo.remoteeye.events.RejectedDeviceCallEvent
import com.ixbevo.remoteeye.events.ServerResponseEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected
import com.ixbevo.remoteeye.ui.TextViewsUI

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Call button of the main screen: it asks the server for the experts linked to the device and
 * lists them in the main screen's linked-experts view (connected experts first, then offline ones
 * reachable by SMS or e-mail, then the rest); picking one asks the server for a call from that
 * expert ("askForCallFromExpert").
 */
class LinkedExpertsManager(private val mainActivity: MainActivity, private val hubManager: HubManager) {

    private val className: String = javaClass.simpleName
    private val btnMakeCall: TextView = mainActivity.findViewById(R.id.btnMakeCall)
    private val txtMakeCall: TextView = mainActivity.findViewById(R.id.txtMakeCall)
    private val linkedExpertsView: View = mainActivity.findViewById(R.id.linkedExpertsView)
    private val listView: ListView = mainActivity.findViewById(R.id.linked_experts_list)
    private val textViewsUI = TextViewsUI(mainActivity)
    private val expertsList = ArrayList<LinkedExpert>()
    private var active = false

    init {
        btnMakeCall.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")
        btnMakeCall.setOnClickListener { sendRequestGetLinkedExperts() }
        mainActivity.findViewById<TextView>(R.id.btnCloseLinkedExperts).setOnClickListener { closeList() }
        linkedExpertsView.visibility = View.GONE
        // The label under the button shows only on RealWear or Tellatec.
        textViewsUI.configureTextShowLinkedExperts(false, txtMakeCall)
        EventBus.getDefault().register(this)
    }

    /**
     * The same request SendFilesActivity sends; the answer comes back tagged with className.
     */
    private fun sendRequestGetLinkedExperts() {
        val jsObject = JSONObject()
        try {
            jsObject.put("uidApi", DeviceInformation.getUidParams())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        ServerRequest.sendWithoutDialogs(
            mainActivity,
            "https://app.service.example/ExternalApps/GetLinkedExperts",
            className,
            jsObject
        )
    }

    /**
     * Parses the answer as SendFilesActivity does: one wrapping character stripped at each end,
     * entries split on commas, each entry wrapped in one character and holding
     * name:connected:id:sms:email.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(responseEvent: ServerResponseEvent) {
        if (!responseEvent.className.equals(className, ignoreCase = true)) return

        val connectedExperts = ArrayList<LinkedExpert>()
        val offlineExpertsWithNotifications = ArrayList<LinkedExpert>()
        val offlineExperts = ArrayList<LinkedExpert>()

        val content = responseEvent.message.substring(1, responseEvent.message.length - 1)
        for (expert in content.split(",").dropLastWhile { it.isEmpty() }) {
            val fields = expert.substring(1, expert.length - 1).split(":").dropLastWhile { it.isEmpty() }
            val le = LinkedExpert(
                fields[0],
                java.lang.Boolean.parseBoolean(fields[1]),
                Integer.parseInt(fields[2]),
                java.lang.Boolean.parseBoolean(fields[3]),
                java.lang.Boolean.parseBoolean(fields[4])
            )
            if (le.isConnected)
                connectedExperts.add(le)
            else if (le.allowSms() || le.allowEmail())
                offlineExpertsWithNotifications.add(le)
            else
                offlineExperts.add(le)
        }
        expertsList.clear()
        expertsList.addAll(connectedExperts)
        expertsList.addAll(offlineExpertsWithNotifications)
        expertsList.addAll(offlineExperts)

        showList()
    }

    private fun showList() {
        listView.adapter = LinkedExpertsListAdapter(mainActivity, this, null, expertsList)
        linkedExpertsView.visibility = View.VISIBLE
        active = true
        textViewsUI.configureTextShowLinkedExperts(true, txtMakeCall)
    }

    /**
     * Called by the list adapter for the picked expert.
     */
    fun callExpert(expert: LinkedExpert) {
        hubManager.sendRequestForCall(expert.expertId)
        closeList()
    }

    fun isActive(): Boolean {
        return active
    }

    fun closeList() {
        linkedExpertsView.visibility = View.GONE
        active = false
        textViewsUI.hideLinkedExpertsTellatecTip()
    }

    /**
     * Shows or hides the call button (and its label on RealWear/Tellatec); hiding it closes the list.
     */
    fun setVisibility(visible: Boolean) {
        if (visible) {
            btnMakeCall.visibility = View.VISIBLE
            textViewsUI.configureTextShowLinkedExperts(false, txtMakeCall)
        } else {
            btnMakeCall.visibility = View.INVISIBLE
            txtMakeCall.visibility = View.INVISIBLE
            closeList()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RejectedDeviceCallEvent) {
        val who = if (event.expertName.isEmpty()) "" else event.expertName + ": "
        Toast.makeText(mainActivity, who + mainActivity.getString(R.string.expert_rejected_call), Toast.LENGTH_LONG).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        // Like the other main-screen buttons it hides during a call, and only where calling
        // experts is possible it comes back.
        setVisibility(showMainScreenEvent.isActive && DeviceInformation.canCallExperts())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: OnHeadsetConnected) {
        if (btnMakeCall.visibility == View.VISIBLE) txtMakeCall.visibility = View.VISIBLE
        if (active) textViewsUI.showLinkedExpertsTellatecTip()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: OnHeadsetDisconnected) {
        txtMakeCall.visibility = View.INVISIBLE
        textViewsUI.hideLinkedExpertsTellatecTip()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        EventBus.getDefault().unregister(this)
    }
}
