package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "readMeter", which carries no argument that is read.
 */
class ReadMeterEvent
