package com.ixbevo.remoteeye.events

/**
 * An error on the device that ends the call (error id 1: the OTG camera was detached). The message, when
 * not empty, is shown to the worker.
 */
class ErrorOnDevice(val errorMessage: String?, val errorId: Int) {

    fun hasErrorMessage(): Boolean {
        return !errorMessage.isNullOrEmpty()
    }
}
