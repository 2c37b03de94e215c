package com.velvadex.android.dal;

/**
 * Receives the outcome of a {@link Retriever}: the data, or the status
 * (HTTP status, API result status or 0) when no data came back.
 */
public interface ResponseCallback<DATA> {

    void onDataReceived(DATA data);

    void onDataError(int status);
}
