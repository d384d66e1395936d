/*
 * Builds fixed-size pools whose queue holds at most capacity tasks; through AbortPolicy, a submit
 * beyond that throws RejectedExecutionException. Core threads also die after 30 idle seconds, so
 * an unused pool holds no threads.
 */
package ru.syvilor.player;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class BoundedExecutors {
    private BoundedExecutors() {
    }

    static ThreadPoolExecutor create(String namePrefix, int threads, int capacity) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                threads,
                threads,
                30L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(capacity),
                r -> {
                    // Threads are daemons named prefix-1, prefix-2 and so on, and do not keep the
                    // JVM alive.
                    Thread thread = new Thread(r, namePrefix + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy()
        );
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
