/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * the logger a transport writes its lines to.
 */
package microsoft.aspnet.signalr.client;

public interface Logger {
    void log(String message, LogLevel level);
}
