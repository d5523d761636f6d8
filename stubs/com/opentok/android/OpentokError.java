/*
 * Plain stand-in for the video service's Android client (own code written from its callers in this
 * tree): an error reported to a session or publisher listener.
 */
package com.opentok.android;

public class OpentokError {
    private final String message;

    public OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
