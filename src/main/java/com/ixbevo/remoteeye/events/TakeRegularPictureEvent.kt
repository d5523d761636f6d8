package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "takeRegularPicture", which carries no argument that is read.
 */
class TakeRegularPictureEvent
