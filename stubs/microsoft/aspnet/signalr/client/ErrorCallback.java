/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * told of a failed future or a connection error.
 */
package microsoft.aspnet.signalr.client;

public interface ErrorCallback {
    void onError(Throwable error);
}
