package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 */
class CanvasObjectEvent(jsonObject: JSONObject) {

    /**
     * The first entry of "A" is itself JSON text, so it is parsed a second time into an object.
     */
    val params: JSONObject = JSONObject(jsonObject.getJSONArray("A").getString(0))

    val action: String = params.getString("action")

    val id: Int = params.getInt("id")
}
