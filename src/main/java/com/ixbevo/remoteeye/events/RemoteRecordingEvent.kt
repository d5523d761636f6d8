package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 */
class RemoteRecordingEvent(jsonObject: JSONObject) {
    /**
     * "remoteRecording": the first entry of "A" is a boolean or "true"/"false", or JSONException is thrown.
     */
    val isRecording: Boolean = jsonObject.getJSONArray("A").getBoolean(0)
}
