package com.ixbevo.remoteeye.video;

import android.content.Context;

import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

/**
 * The remote streams TokboxManager subscribes to: the audio of a camera stream, the video of a
 * camera stream (the expert's webcam) and a screen share. Each create replaces the subscriber held
 * for that kind; destroy destroys all of them.
 */
public class Subscribers {
    private Subscriber otSubscriberAudio;
    private Subscriber otSubscriberVideo;
    private Subscriber otSubscriberShareScreen;

    public Subscriber getOtSubscriberAudio() {
        return otSubscriberAudio;
    }

    public Subscriber getOtSubscriberVideo() {
        return otSubscriberVideo;
    }

    public Subscriber getOtSubscriberShareScreen() {
        return otSubscriberShareScreen;
    }

    public void createSubscriberAudio(Context context, Stream stream) {
        otSubscriberAudio = new Subscriber(context, stream);
    }

    public void createSubscriberVideo(Context context, Stream stream) {
        otSubscriberVideo = new Subscriber(context, stream);
    }

    public void createSubscriberShareScreen(Context context, Stream stream) {
        otSubscriberShareScreen = new Subscriber(context, stream);
    }

    public void destroy() {
        if (otSubscriberAudio != null) {
            otSubscriberAudio.destroy();
            otSubscriberAudio = null;
        }
        if (otSubscriberVideo != null) {
            otSubscriberVideo.destroy();
            otSubscriberVideo = null;
        }
        if (otSubscriberShareScreen != null) {
            otSubscriberShareScreen.destroy();
            otSubscriberShareScreen = null;
        }
    }
}
