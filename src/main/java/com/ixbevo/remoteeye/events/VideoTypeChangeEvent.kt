package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 */
class VideoTypeChangeEvent(jsonObject: JSONObject) {
    /**
     * The first entry must be a boolean or "true"/"false", or JSONException is thrown.
     */
    val screenType: Boolean = jsonObject.getJSONArray("A").getBoolean(0)
}
