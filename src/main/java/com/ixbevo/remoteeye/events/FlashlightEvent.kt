package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "flashlight", which carries no argument that is read.
 */
class FlashlightEvent
