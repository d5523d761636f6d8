/*
 * Plain stand-in for the video service's Android client (own code written from its callers in this
 * tree): a stream in a session, either one the device publishes or a remote one (the expert's
 * webcam "SHARECAMSTREAMING", screen share "SHARESCREENSTREAMING", a guest's "...GUESTAUDIO...")
 * that a host hands to Session.remoteStreamReceived / remoteStreamDropped.
 */
package com.opentok.android;

public class Stream {
    public enum StreamVideoType { StreamVideoTypeCamera, StreamVideoTypeScreen }

    private final String name;
    private final StreamVideoType streamVideoType;
    private final boolean hasAudio;
    private final boolean hasVideo;

    public Stream(String name, StreamVideoType streamVideoType, boolean hasAudio, boolean hasVideo) {
        this.name = name;
        this.streamVideoType = streamVideoType;
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
    }

    public String getName() {
        return name;
    }

    public StreamVideoType getStreamVideoType() {
        return streamVideoType;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean hasVideo() {
        return hasVideo;
    }
}
