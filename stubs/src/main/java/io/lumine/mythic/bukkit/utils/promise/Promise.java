// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.promise;

import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.terminable.Terminable;

import java.util.concurrent.CompletableFuture;

/** The outcome of scheduled work; follow-up work can be chained onto it. Closing cancels it. */
public class Promise<V> implements Terminable {
    private final CompletableFuture<V> future = new CompletableFuture<>();
    private volatile Terminable source;

    public void setSource(Terminable source) {
        this.source = source;
    }

    public void complete(V value) {
        future.complete(value);
    }

    public void fail(Throwable error) {
        future.completeExceptionally(error);
    }

    /** Waits for the outcome; rethrows a failure unchecked. */
    public V join() {
        return future.join();
    }

    /** Once this completed normally, runs the runnable on the main thread after the delay in ticks. */
    public Promise<Void> thenRunDelayedSync(Runnable runnable, long delayTicks) {
        Promise<Void> next = new Promise<>();
        future.whenComplete((value, error) -> {
            if (error != null) {
                next.fail(error);
                return;
            }
            next.setSource(Schedulers.sync().runLater(() -> {
                try {
                    runnable.run();
                    next.complete(null);
                } catch (RuntimeException | Error e) {
                    next.fail(e);
                    throw e;
                }
            }, delayTicks));
        });
        return next;
    }

    @Override
    public void close() throws Exception {
        future.cancel(false);
        Terminable s = source;
        if (s != null) s.close();
    }
}
