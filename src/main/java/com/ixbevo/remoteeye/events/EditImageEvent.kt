package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 */
class EditImageEvent(jsonObject: JSONObject) {
    /**
     * "showImageRealtimeEdit": the URL of the image to show and draw on is the first entry of the "A" array.
     */
    val imageUrl: String = jsonObject.getJSONArray("A").getString(0)
}
