/*
 * Plain stand-in for the video service's Android client (own code written from its callers in this
 * tree): a subscriber to a remote stream. Its view is a plain View (no remote video is decoded
 * on this machine).
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class Subscriber {
    private final Stream stream;
    private final View view;
    private float preferredFrameRate;

    public Subscriber(Context context, Stream stream) {
        this.stream = stream;
        this.view = new View(context);
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    public float getPreferredFrameRate() {
        return preferredFrameRate;
    }

    public void setPreferredFrameRate(float preferredFrameRate) {
        this.preferredFrameRate = preferredFrameRate;
    }

    /** Nothing is held open for a remote stream on this machine. */
    public void destroy() {
    }
}
