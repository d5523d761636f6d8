package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 */
class MessageEvent(jsonObject: JSONObject) {
    /**
     * "showMessage": the chat text (it may hold HTML markup) is the first entry of the "A" array.
     */
    val message: String = jsonObject.getJSONArray("A").getString(0)
}
