/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * the states a hub connection reports to its stateChanged callback.
 */
package microsoft.aspnet.signalr.client;

public enum ConnectionState {
    Connecting,
    Connected,
    Reconnecting,
    Disconnected
}
