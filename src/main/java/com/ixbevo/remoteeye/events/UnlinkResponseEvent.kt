package com.ixbevo.remoteeye.events

/**
 * "deviceunlinkedok" gives success true, "deviceunlinkednook" false.
 */
class UnlinkResponseEvent(val success: Boolean)
