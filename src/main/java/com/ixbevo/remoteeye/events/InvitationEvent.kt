package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 */
class InvitationEvent(jsonObject: JSONObject) {
    /**
     * "gotInvitation": the code to show is the first entry of the "A" array.
     */
    val invitationCode: String = jsonObject.getJSONArray("A").getString(0)
}
