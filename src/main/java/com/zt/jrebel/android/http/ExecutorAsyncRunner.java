package com.zt.jrebel.android.http;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Because of the SynchronousQueue, a task is handed straight to an idle thread or to a new one.
 * Requests never wait in a queue.
 */
class ExecutorAsyncRunner implements NanoHTTPD.AsyncRunner, Closeable {
    private static final int MIN_THREADS = 2;
    private static final int MAX_THREADS = Integer.MAX_VALUE;

    private final ExecutorService executor;

    public static ExecutorAsyncRunner newInstance() {
        ExecutorService executor = new ThreadPoolExecutor(
                // at least 2 threads all the time
                // will pick up existing threads that were created and are not doing anything first before new threads are created
                MIN_THREADS,
                // new threads are only created if the queue is full (synchronous)
                MAX_THREADS,
                // 60 seconds upon idle connection anything in between is kept alive
                60L, TimeUnit.SECONDS,
                // queue with no capacity
                new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "Request Processor (#" + count.incrementAndGet() + ")");
                        // Daemon threads so pending requests don't keep the JVM running.
                        t.setDaemon(true);
                        return t;
                    }
                });
        return new ExecutorAsyncRunner(executor);
    }

    public ExecutorAsyncRunner(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void exec(Runnable code) {
        executor.execute(code);
    }

    @Override
    public void close() {
        // Running requests finish, new ones are rejected, and this call does not wait for them.
        executor.shutdown();
    }
}
