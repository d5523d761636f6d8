/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * a hub connection doing plain HTTP(S) long polling against <url>/signalr (the server stand-in,
 * stubs/server/ServerStandIn.java, serves the other side):
 *   POST <url>/signalr/connect                  -> {"ConnectionId":"<id>"}
 *   GET  <url>/signalr/poll?connectionId=<id>   -> JSON array of the queued hub messages (held open
 *                                                  until one arrives or a few seconds pass)
 *   POST <url>/signalr/send?connectionId=<id>   body {"H":hub,"M":method,"A":[args],"I":"<n>"}
 *                                               -> {"I":"<n>"} (or {"I":"<n>","E":"<error>"})
 *   POST <url>/signalr/abort?connectionId=<id>  ends the connection on the server.
 * One daemon thread connects and polls; it reports Connecting/Connected, and on a failure
 * Reconnecting (after a lost poll) or Disconnected (after a failed connect), then retries every two
 * seconds with a new connection until stop(). State callbacks, received messages and subscribed
 * methods run on that thread. Invocations are sent in order on one daemon thread.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.transport.LongPollingTransport;

public class HubConnection {
    private static final long RETRY_MS = 2000;
    private static final Gson GSON = new Gson();
    private final String url;
    private final Map<String, HubProxy> proxies = new ConcurrentHashMap<>();
    private final AtomicInteger nextInvocationId = new AtomicInteger();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SignalR-send");
        thread.setDaemon(true);
        return thread;
    });
    private volatile LongPollingTransport transport;
    private volatile boolean running;
    private volatile String connectionId;
    private volatile ConnectionState state = ConnectionState.Disconnected;
    private volatile StateChangedCallback stateChangedCallback;
    private volatile ErrorCallback errorCallback;
    private volatile Runnable connectionSlowCallback;
    private volatile MessageReceivedHandler receivedHandler;

    public HubConnection(String url) {
        this.url = url.replaceAll("/+$", "") + "/signalr";
    }

    public HubProxy createHubProxy(String hubName) {
        HubProxy proxy = new HubProxy(this, hubName);
        proxies.put(hubName.toLowerCase(Locale.ROOT), proxy);
        return proxy;
    }

    public void stateChanged(StateChangedCallback callback) {
        stateChangedCallback = callback;
    }

    public void error(ErrorCallback callback) {
        errorCallback = callback;
    }

    /**
     * The callback is only stored, and nothing in this stub ever calls it, whereas the SignalR
     * Java client raises it when its keep-alive warning fires on a slow connection.
     */
    public void connectionSlow(Runnable callback) {
        connectionSlowCallback = callback;
    }

    public void received(MessageReceivedHandler handler) {
        receivedHandler = handler;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /**
     * Returns nothing in this stub, unlike the SignalR Java client, whose start returns a
     * SignalRFuture<Void> that completes once the connection is made. Here a caller learns of the
     * connection only through the stateChanged callback.
     */
    public synchronized void start(LongPollingTransport transport) {
        if (running) return;
        this.transport = transport;
        running = true;
        Thread thread = new Thread(this::run, "SignalR-longpolling");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        synchronized (this) {
            if (!running) return;
            running = false;
        }
        String id = connectionId;
        connectionId = null;
        if (id != null) {
            sender.execute(() -> {
                try {
                    transport.post(url + "/abort?connectionId=" + id, "");
                } catch (Exception e) {
                    transport.log("abort failed: " + e);
                }
            });
        }
        sender.shutdown();
        setState(ConnectionState.Disconnected);
    }

    public void disconnect() {
        stop();
    }

    private void run() {
        setState(ConnectionState.Connecting);
        while (running) {
            try {
                if (connectionId == null) {
                    JsonObject answer = JsonParser.parseString(transport.post(url + "/connect", "")).getAsJsonObject();
                    connectionId = answer.get("ConnectionId").getAsString();
                    transport.log("connected to " + url + " as " + connectionId);
                    setState(ConnectionState.Connected);
                }
                String messages = transport.get(url + "/poll?connectionId=" + connectionId);
                for (JsonElement message : JsonParser.parseString(messages).getAsJsonArray()) {
                    if (running) dispatch(message, true);
                }
            } catch (Exception e) {
                if (!running) break;
                transport.log("connection failed: " + e);
                ErrorCallback callback = errorCallback;
                if (callback != null) callback.onError(e);
                boolean wasConnected = connectionId != null;
                connectionId = null;
                setState(wasConnected ? ConnectionState.Reconnecting : ConnectionState.Disconnected);
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException ignored) {
                    return;
                }
                if (!wasConnected) setState(ConnectionState.Connecting);
            }
        }
    }

    private synchronized void setState(ConnectionState newState) {
        if (newState == state || (!running && newState != ConnectionState.Disconnected)) return;
        ConnectionState oldState = state;
        state = newState;
        StateChangedCallback callback = stateChangedCallback;
        if (callback != null) callback.stateChanged(oldState, newState);
    }

    /** Hands a server message to `received` and, for a hub message, to the hub's subscribed objects. */
    private void dispatch(JsonElement message, boolean toSubscribers) {
        try {
            MessageReceivedHandler handler = receivedHandler;
            if (handler != null) handler.onMessageReceived(message);
            if (toSubscribers && message.isJsonObject() && message.getAsJsonObject().has("H")) {
                HubProxy proxy = proxies.get(message.getAsJsonObject().get("H").getAsString().toLowerCase(Locale.ROOT));
                if (proxy != null) proxy.dispatch(message.getAsJsonObject());
            }
        } catch (Exception e) {
            transport.log("message " + message + " failed: " + e);
        }
    }

    void log(String message) {
        transport.log(message);
    }

    SignalRFuture<Void> invoke(String hubName, String method, Object[] args) {
        SignalRFuture<Void> future = new SignalRFuture<>();
        String id = connectionId;
        if (!running || id == null || state != ConnectionState.Connected) {
            future.triggerError(new IllegalStateException("The connection is not connected (" + state + ")"));
            return future;
        }
        JsonObject invocation = new JsonObject();
        invocation.addProperty("H", hubName);
        invocation.addProperty("M", method);
        invocation.add("A", args == null ? new JsonArray() : GSON.toJsonTree(args));
        invocation.addProperty("I", String.valueOf(nextInvocationId.getAndIncrement()));
        try {
            sender.execute(() -> {
                try {
                    JsonElement answer = JsonParser.parseString(transport.post(url + "/send?connectionId=" + id, GSON.toJson(invocation)));
                    dispatch(answer, false);
                    JsonObject result = answer.getAsJsonObject();
                    if (result.has("E")) future.triggerError(new Exception(result.get("E").getAsString()));
                    else future.setResult(null);
                } catch (Exception e) {
                    future.triggerError(e);
                }
            });
        } catch (RejectedExecutionException e) {
            future.triggerError(e);
        }
        return future;
    }
}
