package com.ixbevo.remoteeye.events

/**
 * The connection status the app reports about itself.
 */
class SetStatusEvent(val status: Status) {

    enum class Status {
        CONNECTED
    }
}
