package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 */
class ZoomEvent(jsonObject: JSONObject) {
    /**
     * "zoom": the zoom level asked for is the first entry of the "A" array (0 is no zoom).
     */
    val zoomLevel: Int = jsonObject.getJSONArray("A").getInt(0)
}
