/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * the result of an invoke. It is completed once, by setResult or triggerError; each done or onError
 * callback then runs on the thread that completes it (the connection's sending thread), or at once on
 * the caller's thread when it is added to a completed future.
 */
package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class SignalRFuture<V> {
    private final List<Action<V>> doneActions = new ArrayList<>();
    private final List<ErrorCallback> errorCallbacks = new ArrayList<>();
    private boolean complete;
    private V result;
    private Throwable error;

    public synchronized SignalRFuture<V> done(Action<V> action) {
        if (!complete) {
            doneActions.add(action);
        } else if (error == null) {
            runDone(action, result);
        }
        return this;
    }

    public synchronized SignalRFuture<V> onError(ErrorCallback errorCallback) {
        if (!complete) {
            errorCallbacks.add(errorCallback);
        } else if (error != null) {
            runError(errorCallback, error);
        }
        return this;
    }

    public synchronized void setResult(V value) {
        if (complete) return;
        complete = true;
        result = value;
        for (Action<V> action : doneActions) runDone(action, value);
        notifyAll();
    }

    public synchronized void triggerError(Throwable throwable) {
        if (complete) return;
        complete = true;
        error = throwable;
        for (ErrorCallback errorCallback : errorCallbacks) runError(errorCallback, throwable);
        notifyAll();
    }

    /** Waits until the future completes; a failed future throws its error inside an ExecutionException. */
    public synchronized V get() throws InterruptedException, ExecutionException {
        while (!complete) wait();
        if (error != null) throw new ExecutionException(error);
        return result;
    }

    private static <V> void runDone(Action<V> action, V value) {
        try {
            action.run(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void runError(ErrorCallback errorCallback, Throwable throwable) {
        try {
            errorCallback.onError(throwable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
