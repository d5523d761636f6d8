package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "hideMessage", which carries no argument that is read.
 */
class HideMessageEvent
