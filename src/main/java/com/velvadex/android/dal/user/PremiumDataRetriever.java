/*
 * Requests users/premium_status as a GET and parses the API 3.1 reply into PremiumInfo. A
 * successful result is stored in a static field, so every retriever instance shares the last value
 * read. retrieveData records the HTTP status with setStatus. Anything other than HTTP 200 with
 * data, and any exception, yields null and leaves the stored value unchanged.
 */
package com.velvadex.android.dal.user;

import com.velvadex.android.api.MMFAPI;
import com.velvadex.android.api.MMFAPIParameters;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.dal.ServerRequest;
import com.velvadex.android.dal.api3.Response31;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches the logged-in user's premium status from the server and keeps the last one for the
 * whole process.
 */
public class PremiumDataRetriever extends Retriever<Void, PremiumInfo, UserManager.PremiumDataCallback> {

    private static final String PREMIUM_STATUS = "premium_status";

    /**
     * Static, so getCacheValue on a newly made retriever still returns what another instance
     * fetched, until clearCacheValue sets it to null.
     */
    private static PremiumInfo cacheValue;

    public PremiumInfo getCacheValue() {
        return cacheValue;
    }

    public void clearCacheValue() {
        cacheValue = null;
    }

    @Override
    protected PremiumInfo retrieveData(Void key) {
        try {
            MMFAPIParameters params = new MMFAPIParameters("json");
            PremiumServerRequest request = new PremiumServerRequest();
            // Only the format parameter is sent; no user or password is added here.
            setStatus(request.doGetRequest(MMFAPI.composeUrl("users/", PREMIUM_STATUS, params.getParameters())));
            if (request.getHttpStatus() == HttpURLConnection.HTTP_OK && request.getHttpResponse().getData() != null) {
                cacheValue = request.getHttpResponse().getData();
                return cacheValue;
            }
        } catch (Exception e) {
            MmfLogger.error("PremiumDataRetriever failed", e);
        }
        return null;
    }

    protected static class PremiumServerRequest extends ServerRequest<PremiumInfoWrapper> {
        @Override
        public PremiumInfoWrapper parseResponse(InputStream inputStream) {
            return Response31.fromJson(inputStream, PremiumInfoWrapper.class);
        }
    }

    public static class PremiumInfoWrapper extends Response31<PremiumInfo> {
    }
}
