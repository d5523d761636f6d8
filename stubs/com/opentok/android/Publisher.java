/*
 * Plain stand-in for the video service's Android client (own code written from its callers in this
 * tree): the publisher built from the app's capturer (see PublisherKit for what it does).
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public enum CameraCaptureResolution { LOW, MEDIUM, HIGH }

    public enum CameraCaptureFrameRate { FPS_7, FPS_15 }

    private final CameraCaptureResolution resolution;
    private final CameraCaptureFrameRate frameRate;

    private Publisher(Builder builder) {
        super(builder.context, builder.name, builder.capturer);
        this.resolution = builder.resolution;
        this.frameRate = builder.frameRate;
    }

    public CameraCaptureResolution getResolution() {
        return resolution;
    }

    public CameraCaptureFrameRate getFrameRate() {
        return frameRate;
    }

    /** The capturer starts when the publisher is published; there is no separate preview here. */
    public void startPreview() {
    }

    /** A plain View has no video style to set. */
    public void setStyle(String key, String value) {
    }

    public static class Builder {
        private final Context context;
        private BaseVideoCapturer capturer;
        private String name;
        private CameraCaptureResolution resolution;
        private CameraCaptureFrameRate frameRate;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder resolution(CameraCaptureResolution resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder frameRate(CameraCaptureFrameRate frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Publisher build() {
            return new Publisher(this);
        }
    }
}
