/*
 * Lets a priority queue order submitted work by turning every task created through
 * submit(Callable) into a CustomFutureTask built from its TaskCallable. The queue given to the
 * constructor is used as it is, so priority ordering holds only when that queue is a priority
 * queue.
 */
package com.sytetix.service.communication.comm;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool whose queue may be a PriorityBlockingQueue. Submitted TaskCallables are wrapped in
 * CustomFutureTask instead of a plain FutureTask, so the queued futures are comparable and are
 * taken in the order of their tasks' priorities.
 */
public class CustomThreadPoolExecutor extends ThreadPoolExecutor {

    public CustomThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /**
     * Only TaskCallables are submitted here (AndroidExecutionService.postTask).
     */
    @Override
    @SuppressWarnings("unchecked")
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        // The cast assumes a TaskCallable: any other Callable throws ClassCastException here,
        // before anything is queued. Work passed to execute() or submit(Runnable) does not come
        // through this method and is not wrapped.
        return (RunnableFuture<T>) new CustomFutureTask((TaskCallable) callable);
    }
}
