package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 */
class RejectedDeviceCallEvent(jsonObject: JSONObject) {
    /**
     * "rejectDeviceCall": the first entry of "A", if any, names who rejected the call; "" when absent.
     */
    val expertName: String = jsonObject.getJSONArray("A").optString(0)
}
