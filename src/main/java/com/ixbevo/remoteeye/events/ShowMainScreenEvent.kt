package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 */
class ShowMainScreenEvent(jsonObject: JSONObject) {
    /**
     * MainActivity builds the object as {"active": true/false}. The hub's "showMainScreen" has no "active"
     * key: its first "A" entry is used when it is a boolean, and without one the main screen is shown.
     */
    val isActive: Boolean = if (jsonObject.has("active")) jsonObject.getBoolean("active")
        else jsonObject.optJSONArray("A")?.optBoolean(0, true) ?: true
}
