package com.ixbevo.remoteeye.integrations.tellatec.events

/**
 * Posted on the main thread when a Tellatec headset connects.
 */
data class OnHeadsetConnected(val serialNumber: String)
