/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * the done callback of a SignalRFuture.
 */
package microsoft.aspnet.signalr.client;

public interface Action<E> {
    void run(E obj) throws Exception;
}
