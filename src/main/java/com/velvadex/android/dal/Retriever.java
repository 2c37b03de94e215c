package com.velvadex.android.dal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvadex.android.common.MmfLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A handler for performing synchronous/asynchronous data retrievals of type DATA.
 * Use by overriding retrieveData(); results are dispatched to the callback.
 */
public abstract class Retriever<KEY, DATA, CALLBACK extends ResponseCallback<DATA>> {
    private static final int MESSAGE_RESULT = 1;

    private CALLBACK callback;
    /**
     * Passed to onDataError when retrieveData returns null; subclasses set it with setStatus
     * before returning null.
     */
    private int status = 0;
    private boolean forceRefresh = false;
    private FutureTask<DATA> mFuture = null;

    protected Retriever() {
    }

    public void setCallback(CALLBACK callback) {
        this.callback = callback;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    protected boolean getForceRefresh() {
        return forceRefresh;
    }

    protected void setStatus(int status) {
        this.status = status;
    }

    public boolean cancel() {
        // Clearing the callback first means a result already queued on the handler is dropped;
        // returns true if no asynchronous run was ever started.
        callback = null;
        return mFuture != null ? mFuture.cancel(true) : true;

    }

    public void execute() {
        execute(null);
    }
    /**
     * Execute this retriever.  Executes asynchronously when the calling
     * thread has a Looper, with the result delivered through a handler on
     * that thread; otherwise it executes synchronously and dispatches the
     * callback directly.
     *
     * @param parameter Request parameter.
     */
    public void execute(KEY parameter) {

        try {
            // Only a thread with a Looper can receive the handler message, so threads without one
            // fall back to the synchronous path.
            if (Looper.myLooper() != null) {
                // The no-argument Handler binds to the current thread's Looper, so it must be
                // created here on the calling thread.
                InternalHandler<DATA> internalHandler = new InternalHandler<DATA>();
                mFuture = new FutureTask<DATA>(new RetrieveData(internalHandler, parameter));
                // mFuture is replaced on every call, so cancel() reaches only the latest run.
                ExecutorTask.getExecutor().execute(mFuture);
            } else {
                DATA data = this.retrieveData(parameter);
                RetrieverResult<DATA> result = new RetrieverResult<DATA>(this, data);
                dispatchCallback(result);
            }
        } catch (Exception ie) {
            // Exceptions on the synchronous path are only logged; no callback is made.
            MmfLogger.error("", ie);
        }
    }

    @SuppressWarnings("unchecked")
    private static void dispatchCallback(RetrieverResult result) {

        Retriever retriever = result.mRetriever;

        // With no callback (never set, or cleared by cancel) the result is discarded.
        if (retriever.callback != null) {
            // Null data counts as an error, and the status is read at dispatch time.
            if (result.mData != null) {
                retriever.callback.onDataReceived(result.mData);
            } else {
                retriever.callback.onDataError(retriever.status);
            }
        }
    }

    /**
     * Retrieve the data. Runs on a background thread, or synchronously on
     * the calling thread when it has no Looper.
     * <p/>
     * if null is returned, the callback's onDataError is called with the
     * current status.
     *
     * @param key whatever is needed to retrieve the DATA.
     * @return DATA retrieved DATA or null if error
     */
    protected abstract DATA retrieveData(KEY key);

    private static class RetrieverResult<DATA> {
        final Retriever<?, ?, ?> mRetriever;
        final DATA mData;

        RetrieverResult(final Retriever<?, ?, ?> retriever, final DATA data) {
            mRetriever = retriever;
            mData = data;
        }
    }

    private static class InternalHandler<DATA> extends Handler {
        public InternalHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // The retriever travels inside the message so this static handler can reach its
            // callback.
            RetrieverResult<DATA> result = (RetrieverResult<DATA>) msg.obj;

            switch (msg.what) {
                case MESSAGE_RESULT:
                    dispatchCallback(result);
                    break;
            }
        }
    }

    /**
     * Retrieves the data in the background and posts the result to the handler.
     */
    private class RetrieveData implements Callable<DATA> {

        private InternalHandler<DATA> handler;
        private DATA data;
        private KEY key;

        public RetrieveData(InternalHandler<DATA> handler, KEY key) {
            this.handler = handler;
            this.key = key;
        }

        /**
         * The actual retrieval and message posting is done here.
         */
        @Override
        public DATA call() throws Exception {
            try {
                // If retrieveData throws, no message is posted and the callback is never called,
                // not even onDataError.
                data = retrieveData(key);
                RetrieverResult<DATA> result = new RetrieverResult<DATA>(Retriever.this, data);
                handler.obtainMessage(MESSAGE_RESULT, result).sendToTarget();
            } catch (Exception e) {
                MmfLogger.reportError("Unhandled Retriever retrieveData exception.", e);
            }

            return data;
        }

    }
}
