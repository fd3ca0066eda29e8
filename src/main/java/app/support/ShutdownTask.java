/*
 * Shuts an executor down in two steps. It first requests an orderly shutdown, and if the executor
 * hasn't terminated within the given timeout, it calls shutdownNow, which tries to interrupt
 * running tasks.
 */
package app.support;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.AppLogger;

public class ShutdownTask extends RunnableTask {
    public final String name;
    public final ExecutorService executor;
    public final long timeout;
    public final TimeUnit unit;

    public ShutdownTask(String name, ExecutorService executor, long timeout, TimeUnit unit) {
        this.name = name;
        this.executor = executor;
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public void execute() {
        try {
            AppLogger logger = AppLogger.DEFAULT;
            executor.shutdown();
            // Blocks the calling thread for up to timeout in unit, and returns false if tasks are
            // still running when that time ends.
            if (!executor.awaitTermination(timeout, unit)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            AppLogger logger = AppLogger.DEFAULT;
            // the message is built but not passed to the logger
            String.format(Locale.US,
                    "Interrupted while waiting for %s to shut down. Requesting immediate shutdown.", name);
            executor.shutdownNow();
            // awaitTermination clears the interrupt flag when it throws. Setting the flag again
            // lets code further up the stack still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
