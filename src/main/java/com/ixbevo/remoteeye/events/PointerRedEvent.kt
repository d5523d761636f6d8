/*
 * Reads the JSON array "A" into a pointer event, with entries 0 and 1 as float coordinates and
 * entry 2 as the point type, all three taking part in equals and hashCode.
 */
package com.ixbevo.remoteeye.events

import org.json.JSONException
import org.json.JSONObject

class PointerRedEvent(jsonObject: JSONObject) {

    var relativeX: Float = 0.toFloat()
        private set
    var relativeY: Float = 0.toFloat()
        private set
    private var pointType: Int = 0

    init {
        try {
            relativeX = jsonObject.getJSONArray("A").getDouble(0).toFloat()
            relativeY = jsonObject.getJSONArray("A").getDouble(1).toFloat()
            pointType = jsonObject.getJSONArray("A").getInt(2)
        } catch (e: JSONException) {
            // Parse errors are printed, not thrown, so a partly parsed event keeps 0 in every
            // field from the failing entry on.
            e.printStackTrace()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as PointerRedEvent

        return if (java.lang.Float.compare(that.relativeX, relativeX) != 0) false else if (java.lang.Float.compare(that.relativeY, relativeY) != 0) false else pointType == that.pointType

    }

    override fun hashCode(): Int {
        // Both zeros hash as 0, because -0.0f != +0.0f is false in this comparison.
        var result = if (relativeX != +0.0f) java.lang.Float.floatToIntBits(relativeX) else 0
        result = 31 * result + if (relativeY != +0.0f) java.lang.Float.floatToIntBits(relativeY) else 0
        result = 31 * result + pointType
        return result
    }
}
