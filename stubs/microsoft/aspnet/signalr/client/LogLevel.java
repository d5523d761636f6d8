/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * the level of a line given to a Logger.
 */
package microsoft.aspnet.signalr.client;

public enum LogLevel {
    Critical,
    Information,
    Verbose
}
