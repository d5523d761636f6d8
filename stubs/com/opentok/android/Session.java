/*
 * Plain stand-in for the video service's Android client (own code written from its callers in this
 * tree): a call session. connect reports onConnected and disconnect onDisconnected, on the main
 * thread; publish and unpublish start and stop the publisher (see PublisherKit); subscribe attaches
 * a subscriber. A host finds the publishing capturer (and the latest frame it provided) through
 * Session.getLastConnected().getPublishers(). The service side on this machine: a host hands remote
 * streams to the session last connected with Session.remoteStreamReceived(stream) /
 * remoteStreamDropped(stream), which report onStreamReceived / onStreamDropped on the main thread.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.otwebrtc.ContextUtils;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    private static Session lastConnected;

    private final String apiKey;
    private final String sessionId;
    private final List<Builder.IceServer> iceServers;
    private final Builder.IncludeServers includeServers;
    private final Builder.TransportPolicy transportPolicy;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<Subscriber> subscribers = new ArrayList<>();
    private SessionListener sessionListener;
    private ReconnectionListener reconnectionListener;
    private boolean connected;

    private Session(Builder builder) {
        apiKey = builder.apiKey;
        sessionId = builder.sessionId;
        iceServers = builder.iceServers;
        includeServers = builder.includeServers;
        transportPolicy = builder.transportPolicy;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public List<Builder.IceServer> getIceServers() {
        return iceServers;
    }

    public Builder.IncludeServers getIncludeServers() {
        return includeServers;
    }

    public Builder.TransportPolicy getTransportPolicy() {
        return transportPolicy;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public void setReconnectionListener(ReconnectionListener reconnectionListener) {
        this.reconnectionListener = reconnectionListener;
    }

    public void connect(String token) {
        post(() -> {
            connected = true;
            lastConnected = this;
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
        });
    }

    public void disconnect() {
        post(() -> {
            connected = false;
            if (lastConnected == this) {
                lastConnected = null;
            }
            if (sessionListener != null) {
                sessionListener.onDisconnected(this);
            }
        });
    }

    public void publish(PublisherKit publisher) {
        publishers.add(publisher);
        publisher.published();
    }

    public void unpublish(PublisherKit publisher) {
        publishers.remove(publisher);
        publisher.unpublished();
    }

    /** The publishers published and not unpublished since. */
    public List<PublisherKit> getPublishers() {
        return publishers;
    }

    public void subscribe(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    /** The subscribers attached so far. */
    public List<Subscriber> getSubscribers() {
        return subscribers;
    }

    /** The session last connected and not disconnected since, else null. */
    public static Session getLastConnected() {
        return lastConnected;
    }

    /** A remote party starts publishing: the connected session reports onStreamReceived. */
    public static void remoteStreamReceived(Stream stream) {
        post(() -> {
            if (lastConnected != null && lastConnected.sessionListener != null) {
                lastConnected.sessionListener.onStreamReceived(lastConnected, stream);
            }
        });
    }

    /** A remote party stops publishing: the connected session reports onStreamDropped. */
    public static void remoteStreamDropped(Stream stream) {
        post(() -> {
            if (lastConnected != null && lastConnected.sessionListener != null) {
                lastConnected.sessionListener.onStreamDropped(lastConnected, stream);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        public enum IncludeServers { All, Custom }

        public enum TransportPolicy { All, Relay }

        public static class IceServer {
            public final String url;
            public final String user;
            public final String credential;

            public IceServer(String url, String user, String credential) {
                this.url = url;
                this.user = user;
                this.credential = credential;
            }
        }

        private final String apiKey;
        private final String sessionId;
        private List<IceServer> iceServers = new ArrayList<>();
        private IncludeServers includeServers = IncludeServers.All;
        private TransportPolicy transportPolicy = TransportPolicy.All;

        public Builder(Context context, String apiKey, String sessionId) {
            ContextUtils.initialize(context.getApplicationContext());
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Builder setCustomIceServers(List<IceServer> iceServers, IncludeServers includeServers) {
            this.iceServers = iceServers;
            this.includeServers = includeServers;
            return this;
        }

        public Builder setIceRouting(TransportPolicy transportPolicy) {
            this.transportPolicy = transportPolicy;
            return this;
        }

        public Session build() {
            return new Session(this);
        }
    }
}
