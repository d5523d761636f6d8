/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * the proxy of one hub on a HubConnection. invoke sends a hub method call; subscribe binds an
 * object's public methods to the hub methods of the same name (each subscribe adds its own binding, so
 * an object subscribed twice is called twice): a hub message {"M":name,"A":[args]}
 * calls the object's public method `name` taking as many parameters as there are args, with each
 * arg converted by gson to its parameter type (on the connection's polling thread).
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {
    private static final Gson GSON = new Gson();
    private final HubConnection connection;
    private final String hubName;
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        return connection.invoke(hubName, method, args);
    }

    public void subscribe(Object handler) {
        subscribers.add(handler);
    }

    void dispatch(JsonObject message) {
        if (!message.has("M")) return;
        String name = message.get("M").getAsString();
        JsonArray args = message.has("A") ? message.getAsJsonArray("A") : new JsonArray();
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.size()) continue;
                try {
                    Type[] types = method.getGenericParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) values[i] = GSON.fromJson(args.get(i), types[i]);
                    method.invoke(subscriber, values);
                } catch (Exception e) {
                    connection.log("subscribed " + name + " failed: " + e);
                }
                break;
            }
        }
    }
}
