package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "hideBluePointerFromExpert", which carries no argument that is read.
 */
class HideBluePointerEvent
