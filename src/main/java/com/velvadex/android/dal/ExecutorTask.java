/*
 * Runs one piece of work on a shared cached thread pool and hands its outcome to the main thread.
 * execute wraps onExecute in a FutureTask. That task's done hook reads the result and posts either
 * onCancelled or onPostExecute through a handler bound to the main Looper. Status moves from
 * PENDING to RUNNING when execute is called, and to FINISHED only after the main-thread callback
 * has run. cancel and isCancelled both go through the same FutureTask, so both report false before
 * execute.
 */
package com.velvadex.android.dal;

import android.os.Handler;
import android.os.Looper;

import com.velvadex.android.common.MmfLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Background task in the manner of AsyncTask: {@link #onPreExecute} runs on the caller's thread,
 * {@link #onExecute} on a pool thread and {@link #onPostExecute} or {@link #onCancelled} on the
 * main thread. The pool threads have no Looper, so a {@link Retriever} started from one of them
 * runs synchronously.
 */
public abstract class ExecutorTask<Params, Progress, Result> {

    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * One cached pool shared by every task: idle threads are reused and new ones are made on
     * demand, so many tasks can run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile Status status = Status.PENDING;
    private FutureTask<Result> future;

    public static Executor getExecutor() {
        return executor;
    }

    public final ExecutorTask<Params, Progress, Result> execute(final Params... params) {
        status = Status.RUNNING;
        onPreExecute();
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                return onExecute(params);
            }
        }) {
            @Override
            protected void done() {
                // done runs on the pool thread when the future completes, normally or by cancel.
                // get then returns the result, throws CancellationException after a cancel, or
                // throws ExecutionException wrapping what onExecute threw; that last case is
                // logged and the result stays null.
                Result result = null;
                try {
                    result = get();
                } catch (CancellationException e) {
                    // delivered as onCancelled below
                } catch (Exception e) {
                    MmfLogger.error("ExecutorTask failed", e);
                }
                final Result finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed onExecute is not a cancellation, so it reaches onPostExecute
                        // with a null result.
                        if (isCancelled()) {
                            onCancelled();
                        } else {
                            onPostExecute(finalResult);
                        }
                        // FINISHED is set after the callback, so getStatus read from inside
                        // onPostExecute or onCancelled still returns RUNNING.
                        status = Status.FINISHED;
                    }
                });
            }
        };
        executor.execute(future);
        return this;
    }

    protected void onPreExecute() {
    }

    protected abstract Result onExecute(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // Before execute there is no future, so cancel returns false and records nothing.
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return future != null && future.isCancelled();
    }

    public Status getStatus() {
        return status;
    }
}
