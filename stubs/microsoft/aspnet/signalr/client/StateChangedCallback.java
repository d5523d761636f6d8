/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * told of every change of a connection's state.
 */
package microsoft.aspnet.signalr.client;

public interface StateChangedCallback {
    void stateChanged(ConnectionState oldState, ConnectionState newState);
}
