/*
 * Maps each ResType to a queue priority and to its own fixed-size worker pool. Both maps are
 * filled once in the static initializer and only read afterward, and getExecutor hands out the
 * pool of a request's type.
 */
package com.cydedex.android.cache;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queue priority and worker pool for each ResType. A lower sTypeMap value is taken from the
 * CacheManager queue first.
 */
final class ThreadManager {

    static final HashMap<ResType, Integer> sTypeMap = new HashMap<ResType, Integer>();

    private static final HashMap<ResType, ExecutorService> sExecutors = new HashMap<ResType, ExecutorService>();

    static {
        sTypeMap.put(ResType.api, 1);
        sTypeMap.put(ResType.image, 2);
        sTypeMap.put(ResType.file, 3);

        // api and image run up to 3 downloads at once, file up to 2; further tasks wait in the
        // unbounded queue.
        sExecutors.put(ResType.api, createExecutor(ResType.api, 3));
        sExecutors.put(ResType.image, createExecutor(ResType.image, 3));
        sExecutors.put(ResType.file, createExecutor(ResType.file, 2));
    }

    private ThreadManager() {
    }

    static ExecutorService getExecutor(ResType type) {
        // Returns null for a type with no pool, including a null type.
        return sExecutors.get(type);
    }

    // Daemon threads that end when idle, so the pools never keep the process alive.
    private static ExecutorService createExecutor(final ResType type, int size) {
        // Core and max sizes are equal and the queue is unbounded, so a pool never grows past
        // size; the 30-second keep-alive reaches the core threads through allowCoreThreadTimeOut
        // below.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

                    private final AtomicInteger mCount = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are named like LiquCache-image-1, numbered per pool from 1.
                        Thread thread = new Thread(r, "LiquCache-" + type + "-" + mCount.getAndIncrement());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

}
