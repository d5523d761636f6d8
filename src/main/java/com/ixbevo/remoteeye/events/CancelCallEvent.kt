package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "callCancelled", which carries no argument that is read.
 */
class CancelCallEvent
