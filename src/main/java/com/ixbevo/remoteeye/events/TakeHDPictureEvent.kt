package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "takeHDPicture", which carries no argument that is read.
 */
class TakeHDPictureEvent
