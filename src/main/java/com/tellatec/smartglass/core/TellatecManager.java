package com.tellatec.smartglass.core;

import android.content.Context;
import android.os.Handler;

import com.tellatec.smartglass.core.internal.Connection;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds clients to the Tellatec headset service. Each bound TellatecConnection gets, on its
 * handler: onTellatecServiceInitialized once the service is bound, onHeadsetConnected and
 * onHeadsetDisconnected as headsets attach and detach, and onTellatecServiceError when the binding
 * fails or is lost (the connection then stays bound until unbind).
 */
public final class TellatecManager {
    private static TellatecManager sInstance;

    private final Map<TellatecConnection, Connection> mConnections = new HashMap<>();

    private TellatecManager() {
    }

    public static synchronized TellatecManager getInstance() {
        if (sInstance == null) sInstance = new TellatecManager();
        return sInstance;
    }

    /**
     * Bind the service for this listener. A listener already bound is left as it is.
     *
     * @param listener the listener, called on the handler
     * @param context  a context that lives as long as the binding (the application)
     * @param handler  the handler for the listener's callbacks
     */
    public void bind(TellatecConnection listener, Context context, Handler handler) {
        Connection connection;
        synchronized (mConnections) {
            if (mConnections.containsKey(listener)) return;
            connection = new Connection(context, listener, handler);
            mConnections.put(listener, connection);
        }
        connection.bind();
    }

    /**
     * Release the binding of this listener. Nothing more is reported to it.
     */
    public void unbind(TellatecConnection listener) {
        Connection connection;
        synchronized (mConnections) {
            connection = mConnections.remove(listener);
        }
        if (connection != null) connection.close();
    }
}
