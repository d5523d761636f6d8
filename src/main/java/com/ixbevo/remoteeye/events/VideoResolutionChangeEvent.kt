package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 */
class VideoResolutionChangeEvent(jsonObject: JSONObject) {
    /**
     * There is no fallback, so a missing "A" or a non-numeric first entry throws JSONException.
     */
    val resolution: Int = jsonObject.getJSONArray("A").getInt(0)
}
