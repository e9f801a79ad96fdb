package com.torronix.enterprise.testdistribution.worker.obfuscated.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExecutorFactory {

    private ExecutorFactory() {
    }

    /**
     * An executor that starts daemon threads as they are needed, named by the format and a count.
     */
    public static ExecutorService newExecutor(String nameFormat) {
        return Executors.newCachedThreadPool(daemonThreads(nameFormat));
    }

    /**
     * An executor that runs its tasks one after another on one daemon thread, in the order they came.
     */
    public static ExecutorService newSingleThreadExecutor(String nameFormat) {
        return Executors.newSingleThreadExecutor(daemonThreads(nameFormat));
    }

    private static ThreadFactory daemonThreads(String nameFormat) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, String.format(nameFormat, count.incrementAndGet()));
            thread.setDaemon(true);
            return thread;
        };
    }
}
