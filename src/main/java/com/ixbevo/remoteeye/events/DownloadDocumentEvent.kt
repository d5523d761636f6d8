package com.ixbevo.remoteeye.events

import org.json.JSONException
import org.json.JSONObject
import kotlin.properties.Delegates

/**
 * an abstraction for creating event object out of the json string
 */
class DownloadDocumentEvent(jsonObject: JSONObject) {

    /**
     * If the parse below fails, the constructor throws the JSONException and no event is made.
     */
    private var documentURL: String by Delegates.notNull()

    init {
        try {
            // The document URL is the first entry of the "A" array.
            documentURL = jsonObject.getJSONArray("A").getString(0)
        } catch (e: JSONException) {
            e.printStackTrace()
            throw e
        }

    }

    fun getDocumentUrl(): String {
        return documentURL
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        // Two events are equal only when their URLs match.
        val event = other as DownloadDocumentEvent

        return documentURL == event.documentURL

    }

    override fun hashCode(): Int {
        return documentURL.hashCode()
    }
}
