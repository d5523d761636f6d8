package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "removeAllObjectsOnCanvas", which carries no argument that is read.
 */
class RemoveAllObjectsOnCanvasEvent
