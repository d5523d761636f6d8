/*
 * Plain stand-in for the video service's Android client (own code written from its callers in this
 * tree): a publisher of the device's camera and microphone. Its view is a plain View. Published in
 * a session, its capturer is started (init, startCapture) and onStreamCreated reported; unpublished,
 * the capturer is stopped (stopCapture) and onStreamDestroyed reported; destroy destroys the
 * capturer. Callbacks run on the main thread.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.otwebrtc.ContextUtils;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    public enum PublisherKitVideoType { PublisherKitVideoTypeCamera, PublisherKitVideoTypeScreen }

    private final String name;
    private final BaseVideoCapturer capturer;
    private final View view;
    private PublisherListener publisherListener;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    private boolean audioFallbackEnabled = true;
    private PublisherKitVideoType publisherVideoType = PublisherKitVideoType.PublisherKitVideoTypeCamera;
    private Stream stream;
    private boolean destroyed;

    protected PublisherKit(Context context, String name, BaseVideoCapturer capturer) {
        ContextUtils.initialize(context.getApplicationContext());
        this.name = name;
        this.capturer = capturer;
        this.view = new View(context);
    }

    public void setPublisherListener(PublisherListener publisherListener) {
        this.publisherListener = publisherListener;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public View getView() {
        return view;
    }

    public String getName() {
        return name;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public boolean isAudioFallbackEnabled() {
        return audioFallbackEnabled;
    }

    public void setAudioFallbackEnabled(boolean audioFallbackEnabled) {
        this.audioFallbackEnabled = audioFallbackEnabled;
    }

    public PublisherKitVideoType getPublisherVideoType() {
        return publisherVideoType;
    }

    public void setPublisherVideoType(PublisherKitVideoType publisherVideoType) {
        this.publisherVideoType = publisherVideoType;
    }

    /** The stream while published, else null. */
    public Stream getStream() {
        return stream;
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        capturer.destroy();
    }

    // Called by Session.publish: the capturer starts (unless the app started it already) and the stream
    // is reported created.
    void published() {
        stream = new Stream(name,
                publisherVideoType == PublisherKitVideoType.PublisherKitVideoTypeScreen
                        ? Stream.StreamVideoType.StreamVideoTypeScreen : Stream.StreamVideoType.StreamVideoTypeCamera,
                publishAudio, publishVideo);
        final Stream created = stream;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || stream != created) {
                return;
            }
            capturer.init();
            if (!capturer.isCaptureStarted()) {
                capturer.startCapture();
            }
            if (publisherListener != null) {
                publisherListener.onStreamCreated(this, created);
            }
        });
    }

    // Called by Session.unpublish: the capturer stops and the stream is reported destroyed.
    void unpublished() {
        final Stream destroyedStream = stream;
        if (destroyedStream == null) {
            return;
        }
        stream = null;
        capturer.stopCapture();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (publisherListener != null) {
                publisherListener.onStreamDestroyed(this, destroyedStream);
            }
        });
    }
}
