package com.velvadex.android.thread;

import android.os.Handler;
import android.os.Looper;

import com.velvadex.android.common.MmfLogger;

/**
 * A long-running background thread
 * that has its own looper, just like the main UI
 * thread, and processes the tasks posted to its Handler.
 */
public class BackgroundThread extends Thread {

    public static final int INITIALIZE_WAIT_TIME = 300;     //initialization wait for handler: 300ms
    private volatile Handler mHandler = null;
    private Handler.Callback mHandlerCallback = null;

    protected BackgroundThread() {
        super();
    }

    protected BackgroundThread(Handler.Callback callback) {
        super();
        mHandlerCallback = callback;
    }

    /**
     * Returns a new Handler on this thread's looper with the given callback, or null if the
     * thread's handler is not ready after the wait in getHandler.
     */
    public Handler createHandler(Handler.Callback callback) {
        Handler threadHandler = getHandler();
        Handler requestHandler = null;

        if (threadHandler != null) {
            requestHandler = new Handler(threadHandler.getLooper(), callback);
        }

        return requestHandler;
    }


    public Handler createHandler() {
        Handler threadHandler = getHandler();
        Handler requestHandler = null;

        if (threadHandler != null) {
            requestHandler = new Handler(threadHandler.getLooper());
        }

        return requestHandler;
    }


    /**
     * If run() has not created the handler yet, blocks the caller until it does, for up to
     * INITIALIZE_WAIT_TIME ms, then returns the field as it stands, which may still be null.
     */
    protected Handler getHandler() {
        if (mHandler == null) {
            try {
                synchronized (this) {
                    this.wait(INITIALIZE_WAIT_TIME);
                }
            } catch (InterruptedException e) {
                MmfLogger.error("Problem with initializing the handler in BackgroundThread", e);
            }
        }

        return mHandler;
    }

    public void cancelPendingTask(Runnable r) {
        Handler h = getHandler();
        if (h != null) {
            h.removeCallbacks(r);
        }
    }

    /**
     * The task is dropped without notice when no handler is available.
     */
    public void executeTask(Runnable r) {
        Handler h = getHandler();
        if (h != null) {
            h.post(r);
        }
    }

    public void executeTaskDelay(Runnable r, long delay) {
        Handler h = getHandler();
        if (h != null) {
            h.postDelayed(r, delay);
        }
    }


    @Override
    public void run() {
        // Must come before creating a Handler with no explicit looper; loop() then blocks until
        // the looper quits.
        Looper.prepare();

        if (mHandlerCallback == null) {
            mHandler = new Handler();
        } else {
            mHandler = new Handler(mHandlerCallback);
        }
        // wakes the callers waiting in getHandler
        synchronized (this) {
            notifyAll();
        }

        Looper.loop();
    }

}
