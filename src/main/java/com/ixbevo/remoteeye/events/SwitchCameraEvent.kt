package com.ixbevo.remoteeye.events

/**
 * Posted by the switch-camera button; whoever subscribes does the switch.
 */
class SwitchCameraEvent
