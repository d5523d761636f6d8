package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "autoFocus (Tellatec headset only)", which carries no argument that is read.
 */
class AutoFocusEvent
