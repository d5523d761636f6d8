package com.ixbevo.remoteeye.events

import org.json.JSONException
import org.json.JSONObject
import kotlin.properties.Delegates

/**
 * an abstraction for creating event object out of the json string
 */
class KeepAliveEvent(jsonObject: JSONObject) {
    /**
     * If the parse below fails, the constructor throws the JSONException and no event is made.
     */
    private var serverAlive: String by Delegates.notNull()

    init {
        try {
            // The keep-alive value is the first entry of the "A" array.
            serverAlive = jsonObject.getJSONArray("A").getString(0)
        } catch (e: JSONException) {
            e.printStackTrace()
            throw e
        }

    }

    fun getAlive(): String {
        return serverAlive
    }

    /**
     * Two events are equal when their keep-alive strings match.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as KeepAliveEvent

        return if (serverAlive != null) serverAlive == that.serverAlive else that.serverAlive == null

    }

    override fun hashCode(): Int {
        return if (serverAlive != null) serverAlive.hashCode() else 0
    }
}
