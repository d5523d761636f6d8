package com.ixbevo.remoteeye.ui.linkedexperts

/**
 * One expert linked to the device, as the GetLinkedExperts answer lists it: name, connected flag,
 * expert id and whether the expert can be notified by SMS or e-mail while offline.
 */
class LinkedExpert(
    val name: String,
    val isConnected: Boolean,
    val expertId: Int,
    private val sms: Boolean,
    private val email: Boolean
) {

    fun allowSms(): Boolean {
        return sms
    }

    fun allowEmail(): Boolean {
        return email
    }
}
