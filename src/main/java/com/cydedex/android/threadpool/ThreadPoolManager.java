/*
 * Lazily created process-wide singleton that wraps a fixed pool of three threads; tasks beyond
 * three wait in the pool's queue.
 */
package com.cydedex.android.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * 共享线程池
 */
public class ThreadPoolManager {

    private static final int POOL_SIZE = 3;

    private static ThreadPoolManager sInstance;

    private ExecutorService mExecutor = Executors.newFixedThreadPool(POOL_SIZE);

    private ThreadPoolManager() {
    }

    public static synchronized ThreadPoolManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThreadPoolManager();
        }
        return sInstance;
    }

    /**
     * @param task 要执行的任务
     * @param tag  调用方的标记, 可为 null
     */
    public void execute(FutureTask<?> task, Object tag) {
        // The task runs on a pool thread; callers read the result or cancel through the FutureTask
        // they passed in.
        mExecutor.execute(task);
    }
}
