package com.ixbevo.remoteeye.events

import org.json.JSONException
import org.json.JSONObject
import kotlin.properties.Delegates

/**
 * an abstraction for creating event object out of the json string
 */
class MuteMicrophoneEvent(jsonObject: JSONObject) {
    /**
     * If the parse below fails, the constructor throws the JSONException and no event is made.
     */
    private var muteMic: String by Delegates.notNull()

    init {
        try {
            // The mute value is the first entry of the "A" array.
            muteMic = jsonObject.getJSONArray("A").getString(0)
        } catch (e: JSONException) {
            e.printStackTrace()
            throw e
        }

    }

    fun getMuteMicrophone(): String {
        return muteMic
    }

    /**
     * Two events are equal when their mute strings match.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as MuteMicrophoneEvent

        return if (muteMic != null) muteMic == that.muteMic else that.muteMic == null

    }

    override fun hashCode(): Int {
        return if (muteMic != null) muteMic.hashCode() else 0
    }
}
