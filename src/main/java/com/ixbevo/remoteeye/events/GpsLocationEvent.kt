package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "gpsLocation", which carries no argument that is read.
 */
class GpsLocationEvent
