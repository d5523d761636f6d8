package com.ixbevo.remoteeye.events

/**
 * Posted for the hub message "readQRBarcode", which carries no argument that is read.
 */
class ReadQRBarcodeEvent
