package com.ixbevo.remoteeye.integrations.tellatec.events

/**
 * Posted on the main thread when the Tellatec headset disconnects.
 */
data class OnHeadsetDisconnected(val serialNumber: String)
