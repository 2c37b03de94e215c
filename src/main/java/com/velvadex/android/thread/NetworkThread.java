package com.velvadex.android.thread;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.velvadex.android.api.ApiRequest;
import com.velvadex.android.common.MmfLogger;

/**
 * The started background thread (with its own looper) that runs API requests and request chains
 * one after another, off the UI thread.
 */
public class NetworkThread extends BackgroundThread {

    private static NetworkThread instance = null;

    private NetworkThread() {
        super();
        setName("NetworkThread");
    }

    public static synchronized NetworkThread getInstance() {
        if (instance == null) {
            instance = new NetworkThread();
            instance.start();
        }
        return instance;
    }

    /**
     * Runs a single request; see the chain form.
     */
    public ApiRequest.MMFAPIRequestChain execute(Context context, ApiRequest.MMFAPIRequest request,
            ApiRequest.OnCompleteListener listener, ProgressDialog progressDialog, boolean isBackground) {
        ApiRequest.MMFAPIRequestChain chain = new ApiRequest.MMFAPIRequestChain();
        chain.setStartMMFAPIRequest(request);
        return execute(context, chain, listener, progressDialog, isBackground);
    }

    /**
     * Queues the chain on this thread: its start request runs, then each transition gets the
     * previous response until one returns null. Unless the chain was cancelled, the listener gets
     * the last response on the main thread, after the progress dialog (if any) is dismissed.
     * isBackground runs the requests at background priority.
     *
     * @return the chain, so that the caller can cancel it
     */
    public ApiRequest.MMFAPIRequestChain execute(Context context, final ApiRequest.MMFAPIRequestChain chain,
            final ApiRequest.OnCompleteListener listener, final ProgressDialog progressDialog, final boolean isBackground) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        executeTask(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(isBackground ? Process.THREAD_PRIORITY_BACKGROUND : Process.THREAD_PRIORITY_DEFAULT);
                ApiRequest.MMFAPIResponse response = null;
                try {
                    response = chain.run();
                } catch (Exception e) {
                    MmfLogger.error("NetworkThread request chain failed.", e);
                }
                final ApiRequest.MMFAPIResponse lastResponse = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (listener != null && lastResponse != null && !chain.isCancelled()) {
                            listener.onComplete(chain, lastResponse);
                        }
                    }
                });
            }
        });
        return chain;
    }
}
