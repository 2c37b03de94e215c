package com.velvadex.android.dal;

import java.util.concurrent.Executor;

/**
 * Base class for the Application Layer.
 * <p/>
 * Extend this abstract class for background work. It can run both
 * synchronously and asynchronously, depending on the application's needs.
 * <p/>
 * The {@link #onPreExecute} function is called just before execution,
 * for last minute preparation.
 * <p>
 * The {@link #onCancelled} function is called when the {@link Request}
 * asynchronous task has been cancelled.
 *
 * <p/>
 * <h3>RequestAsyncTask</h3>
 * <p/>
 * Asynchronous execution is backed by a {@link RequestAsyncTask}, an
 * {@link ExecutorTask} that forwards its callbacks to this {@link Request}.
 * <p/>
 */
public abstract class Request<Params, Progress, Result> {

    /**
     * Holds only the task started by execute(); tasks from executeAsync are not tracked, so
     * cancel, isCancelled and isRunning never see them.
     */
    private ExecutorTask<Params, Progress, Result> async;

    ////////////////////////////////////////
    //
    // Core functionality
    //
    ////////////////////////////////////////

    protected void onPreExecute() {
    }

    /**
     * Executes this {@link Request} on a new backing task and keeps track of
     * it, so it can be queried with {@link #isRunning()} and cancelled with
     * {@link #cancel()}.
     *
     * @param params
     * @see Request#executeTask(Object...)
     */
    public final Request<Params, Progress, Result> execute(Params... params) {
        // A second call replaces the stored task; the earlier one keeps running but can no longer
        // be cancelled through this Request.
        this.async = executeTask(params);
        return this;
    }

    /**
     * Executes this {@link Request} on a new backing task and returns that task
     * without keeping track of it.
     * <p>
     * This method can be called multiple times to execute the {@link Request}
     * more than once.
     *
     * @param params
     */
    public final ExecutorTask<Params, Progress, Result> executeAsync(Params... params) {
        return executeTask(params);
    }

    /**
     * Executes the {@link Request} synchronously on the calling thread,
     * running {@link #onPreExecute}, {@link #onExecute} and
     * {@link #onPostExecute} in order.
     *
     * @param params
     */
    public final Result executeSync(Params... params) {
        // Runs entirely on the caller's thread without touching async, so isRunning stays false
        // and onCancelled is never called.
        onPreExecute();
        Result result = onExecute(params);
        onPostExecute(result);
        return result;
    }

    /**
     * Executes the {@link Request} on a new {@link RequestAsyncTask}.
     *
     * @param params Any parameters that are passed to the background thread implementation.
     */
    protected final ExecutorTask<Params, Progress, Result> executeTask(Params... params) {
        // A new task is created on every call, which is what allows executeAsync to run the same
        // Request more than once.
        return new RequestAsyncTask().execute(params);
    }

    protected abstract Result onExecute(Params... params);

    /**
     * This method is called at the end of the {@link Request} operation,
     * with the result returned from {@link #onExecute(Object...)}.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * This method is called if the {@link Request} is cancelled, and it has not
     * completed, i.e. {@link #cancel()} returned true.
     */
    protected void onCancelled() {
    }



    ////////////////////////////////////////
    //
    // Thread control
    //
    ////////////////////////////////////////

    /**
     * Attempts to cancel execution of this task. This attempt will fail if the
     * task has already been canceled, or could not be canceled for some other
     * reason.
     * <p/>
     * If successful, and this task has not started when cancel is called, this
     * task should never run. If the task has already started, the thread
     * executing it is interrupted in an attempt to stop the task.
     *
     * @return false if the task could not be cancelled, typically because it
     * has already completed normally; true otherwise
     */
    public boolean cancel() {
        // Returns false when nothing is tracked, when the task was already cancelled, or after
        // completion, since onPostExecute clears the reference.
        return this.async != null && !this.async.isCancelled()
                ? this.async.cancel(true)
                : false;
    }

    /**
     * Determines if the underlying task has been cancelled.
     *
     * @return Returns true if the tracked task was cancelled.
     */
    public boolean isCancelled() {
        // Becomes false again after a normal completion, because the reference is then cleared.
        return this.async == null
                ? false
                : this.async.isCancelled();
    }

    /**
     * Lets the Activity know if the Request is running in the background.
     * <p/>
     * Can be used to update the user interface, by letting them know the Request
     * is running.
     * <p/>
     * E.g. reset the refresh animation until this returns false.
     *
     * @return true if the backing task is running
     */
    public boolean isRunning() {
        return this.async != null
                && this.async.getStatus() == ExecutorTask.Status.RUNNING;
    }

    public static Executor getSynchronousExecutor(){
        // A new executor on each call; every command runs inline on the thread that submits it.
        return new SynchronousExecutor();
    }

    private static class SynchronousExecutor implements Executor{
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    }

    ////////////////////////////////////////
    //
    // Inner classes
    //
    ////////////////////////////////////////

    public class RequestAsyncTask extends ExecutorTask<Params, Progress, Result> {

        @Override
        protected void onPreExecute() {
            Request.this.onPreExecute();
        }

        @Override
        protected Result onExecute(Params... params) {
            return Request.this.onExecute(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            Request.this.onPostExecute(result);
            // Only the task that execute() last stored clears the reference; untracked ones from
            // executeAsync leave it.
            if (Request.this.async == this) {
                Request.this.async = null;
            }
        }

        @Override
        protected void onCancelled() {
            // async is not cleared here, so isCancelled keeps returning true after a cancellation.
            Request.this.onCancelled();
        }

    }

}
