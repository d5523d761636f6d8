package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "hideImage", which carries no argument that is read.
 */
class HideImageEvent
