/*
 * Runs a subclass's doInBackground on a shared pool of three daemon threads and delivers the
 * outcome on the Android main thread. execute calls onPreExecute on the caller's thread, then
 * queues a Work wrapped in a ComparableFutureTask. Work posts onPostExecute with the result, or
 * onCancelled when doInBackground throws a RuntimeException, through one lazily made main-looper
 * Handler that all tasks share. Each Work takes a number from a global counter when execute runs,
 * and its compareTo orders queued work by that number.
 */
package com.alronex.imgcache.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Background task in the manner of android.os.AsyncTask, for the image loader: onPreExecute runs
 * on the thread that calls execute, doInBackground on a small shared pool, and onPostExecute with
 * the result on the main thread. When doInBackground fails, onCancelled runs on the main thread
 * instead.
 * <p>
 * Waiting tasks are taken newest first (a ComparableFutureTask over the order of execute calls),
 * so the images a list shows last, the ones on screen, load before those scrolled past.
 * </p>
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

  private static final String TAG = AsyncTaskEx.class.getSimpleName();

  private static final int POOL_SIZE = 3;

  private static final AtomicLong SEQUENCE = new AtomicLong();

  /**
   * Core and maximum size are equal and the PriorityBlockingQueue is unbounded, so the pool never
   * grows past three threads and extra work waits in the queue; that queue orders its entries by
   * compareTo, which is why every entry must be Comparable.
   */
  private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE,
      1, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable, TAG + " #" + count.incrementAndGet());
          // Daemon threads do not keep the process alive.
          thread.setDaemon(true);
          return thread;
        }
      });

  static {
    // Lets even the core threads end after the one-second keep-alive, so an idle pool holds no
    // threads.
    EXECUTOR.allowCoreThreadTimeOut(true);
  }

  private static Handler mainHandler;

  protected abstract Result doInBackground(Params... params);

  protected void onPreExecute() {
  }

  protected void onPostExecute(Result result) {
  }

  protected void onCancelled() {
  }

  /**
   * Starts the task; returns this task.
   */
  public final AsyncTaskEx<Params, Progress, Result> execute(final Params... params) {
    // Runs before the work is queued, on the caller's thread, so it has finished before
    // doInBackground can start.
    onPreExecute();
    EXECUTOR.execute(new ComparableFutureTask<Void>(new Work(params)));
    return this;
  }

  /**
   * Synchronized so that concurrent first calls from pool threads create only one Handler.
   */
  private static synchronized Handler mainHandler() {
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  /**
   * One run of doInBackground, ordered by the sequence of its execute call.
   */
  private final class Work implements Callable<Void>, Comparable<Object> {
    /**
     * Taken when execute builds the Work, so a later execute call always gets a larger number.
     */
    private final long sequence = SEQUENCE.incrementAndGet();
    private final Params[] params;

    Work(Params[] params) {
      this.params = params;
    }

    @Override
    public Void call() {
      try {
        final Result result = doInBackground(params);
        // The pool thread does not wait for onPostExecute; it only posts it to the main thread.
        mainHandler().post(new Runnable() {
          @Override
          public void run() {
            onPostExecute(result);
          }
        });
      } catch (RuntimeException e) {
        // Only a RuntimeException leads to onCancelled; the failure is logged and no result is
        // delivered.
        Log.e(TAG, "doInBackground failed", e);
        mainHandler().post(new Runnable() {
          @Override
          public void run() {
            onCancelled();
          }
        });
      }
      return null;
    }

    @Override
    public int compareTo(Object another) {
      // Assumes the other entry is a Work. The longs are compared directly instead of subtracted,
      // so no difference is cut down to an int: numbers 5 and 7 give -1, and the earlier call
      // compares as smaller.
      long anotherSequence = ((AsyncTaskEx<?, ?, ?>.Work) another).sequence;
      return sequence < anotherSequence ? -1 : (sequence == anotherSequence ? 0 : 1);
    }
  }
}
