/*
 * Creates threads from the default thread factory and names each one with a fixed prefix plus the
 * next value of a counter that the caller supplies, which may be shared.
 */
package app.support;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NamedThreadFactory implements ThreadFactory {
    public final String namePrefix;
    public final AtomicLong counter;

    public NamedThreadFactory(String namePrefix, AtomicLong counter) {
        this.namePrefix = namePrefix;
        this.counter = counter;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Thread thread = Executors.defaultThreadFactory().newThread(new RunnableTask() {
            @Override
            public void execute() {
                runnable.run();
            }
        });
        // getAndIncrement uses the value before the increment, so with prefix pool- and the
        // counter at 0 the first two threads are named pool-0 and pool-1.
        thread.setName(namePrefix + counter.getAndIncrement());
        return thread;
    }
}
