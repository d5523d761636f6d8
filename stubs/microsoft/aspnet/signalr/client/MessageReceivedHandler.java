/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * receives every message the server sends, as a gson JsonElement.
 */
package microsoft.aspnet.signalr.client;

import com.google.gson.JsonElement;

public interface MessageReceivedHandler {
    void onMessageReceived(JsonElement json);
}
