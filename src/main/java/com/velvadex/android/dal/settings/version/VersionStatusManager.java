/*
 * Starts a version status retrieval through VersionStatusDataRetriever and returns that retriever,
 * with the outcome reported to the caller's callback.
 */
package com.velvadex.android.dal.settings.version;

import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;

/**
 * Controls the version status settings
 */
public class VersionStatusManager {

    /**
     * Protected so a subclass can return its own retriever in place of a new
     * VersionStatusDataRetriever.
     */
    protected VersionStatusDataRetriever getVersionStatusDataRetriever(String versionStatusUrl) {
        return new VersionStatusDataRetriever(versionStatusUrl);
    }

    /**
     * Get the version status from the server
     *
     */
    public Retriever<?, ?, ?> getVersionData(String versionStatusUrl, VersionStatusDataCallback callback) {
        VersionStatusDataRetriever retriever = getVersionStatusDataRetriever(versionStatusUrl);
        // The callback is attached before execute() so it is in place when the retrieval starts.
        retriever.setCallback(callback);
        retriever.execute();
        return retriever;
    }

    public interface VersionStatusDataCallback extends ResponseCallback<VersionStatusData> {
    }
}
