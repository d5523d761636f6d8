/*
 * Plain stand-in for the video service's Android client (own code written from its callers in this
 * tree): the base of the app's capturers (built-in camera, OTG camera, Tellatec headset). The
 * service calls init and startCapture when a publisher is published, stopCapture when it is
 * unpublished and destroy when it is destroyed. A capturer hands each frame over with
 * provideByteArrayFrame; the stand-in keeps the latest one (getLatestFrame...) so a host can see
 * frames flow.
 */
package com.opentok.android;

public abstract class BaseVideoCapturer {
    /** Frame format of NV21 frames. */
    public static final int NV21 = 1;

    public static class CaptureSettings {
        public int width;
        public int height;
        public int fps;
        public int format;
        public int expectedDelay;
    }

    public enum VideoContentHint { NONE, MOTION, DETAIL, TEXT }

    private VideoContentHint videoContentHint = VideoContentHint.NONE;
    private byte[] latestFrame;
    private int latestFrameFormat;
    private int latestFrameWidth;
    private int latestFrameHeight;
    private int latestFrameRotation;
    private long frameCount;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public void onPause() {
    }

    public void onResume() {
    }

    public synchronized void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation,
            boolean mirrorX) {
        latestFrame = data;
        latestFrameFormat = format;
        latestFrameWidth = width;
        latestFrameHeight = height;
        latestFrameRotation = rotation;
        frameCount++;
    }

    public VideoContentHint getVideoContentHint() {
        return videoContentHint;
    }

    public void setVideoContentHint(VideoContentHint videoContentHint) {
        this.videoContentHint = videoContentHint;
    }

    public synchronized byte[] getLatestFrame() {
        return latestFrame;
    }

    public synchronized int getLatestFrameFormat() {
        return latestFrameFormat;
    }

    public synchronized int getLatestFrameWidth() {
        return latestFrameWidth;
    }

    public synchronized int getLatestFrameHeight() {
        return latestFrameHeight;
    }

    public synchronized int getLatestFrameRotation() {
        return latestFrameRotation;
    }

    /** How many frames were provided so far. */
    public synchronized long getFrameCount() {
        return frameCount;
    }
}
