/*
 * Fetches a user summary for a user id. It serves the copy in the local user store while that copy
 * is under an hour old, and otherwise asks the API3 user summary endpoint. A fresh server result
 * replaces the stored row for that user, and the outcome status is recorded through setStatus. The
 * nested request and wrapper classes parse the JSON response body into a UserSummary.
 */
package com.velvadex.android.dal.user;

import com.velvadex.android.api.MMFAPI;
import com.velvadex.android.api.MMFAPIParameters;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.dal.ServerRequest;
import com.velvadex.android.dal.api3.Response31;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.Date;

public class UserSummaryRetriever extends Retriever<Long, UserSummary, UserManager.UserSummaryCallback> {

    // one hour
    private static final long CACHE_DURATION_MS = 3600000L;

    private static final String USER_SUMMARY = "user_summary";
    private static final String UPDATE_USER = "update_user";

    private UserDao userDao;

    public UserSummaryRetriever() {
        userDao = new UserDao();
    }

    protected UserSummary getCacheValue(Long userId) {
        return userDao.getUserSummary(userId);
    }

    @Override
    protected UserSummary retrieveData(Long userId) {
        UserSummary response = getCacheValue(userId);
        // A summary updated 30 minutes ago is returned as is, while one updated 61 minutes ago
        // triggers a server request.
        if ((response == null) || (response.getUpdateDate().before(new Date(System.currentTimeMillis() - CACHE_DURATION_MS)))) {
            UserSummaryWrapper result = retrieveDataFromServer();

            // If the request fails or carries no data, the stale cached summary is returned
            // instead, or null when none exists.
            if (result != null) {
                if (result.getData() != null) {
                    response = result.getData();
                    MmfLogger.debug("UserSummary=" + result.getData());
                    updateCache(response);
                }
            }
        }

        return response;
    }


    protected void updateCache(UserSummary newUserSummary) {
        // The lookup uses the user id inside the new summary rather than the id passed to
        // retrieveData, and the previous row for that user is deleted before the new one is saved.
        UserSummary oldUserSummary = getCacheValue(newUserSummary.getUserId());

        if (oldUserSummary != null) {
            userDao.delete(oldUserSummary);
        }

        userDao.save(newUserSummary);
    }

    protected UserSummaryWrapper retrieveDataFromServer() {
        UserSummaryWrapper wrapper = null;
        try {
            MMFAPIParameters params = new MMFAPIParameters("json");
            String composedUrl = MMFAPI.composeUrl("users/", USER_SUMMARY, params.getParameters());
            UserSummaryServerRequest request = new UserSummaryServerRequest();
            // Only an HTTP 200 sets the status here; any other code leaves the status untouched
            // and the method returns null.
            int statusCode = request.doGetRequest(composedUrl);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                wrapper = request.getHttpResponse();
                // A result status in the response body overrides the HTTP code; a negative value
                // such as -1 is recorded as the status and discards the wrapper, so callers get
                // null.
                if (wrapper.getResultStatus() != null) {
                    statusCode = wrapper.getResultStatus();
                }
                if (statusCode < 0) {
                    wrapper = null;
                }
                setStatus(statusCode);
            }

        } catch (InvalidParameterException | UnsupportedEncodingException e) {
            // Parameter or encoding errors raised while building or sending the request are
            // recorded as a bad request status and also yield null.
            setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
        }

        return wrapper;
    }


    /**
     * api3 server call
     */
    protected static class UserSummaryServerRequest extends ServerRequest<UserSummaryWrapper> {
        @Override
        public UserSummaryWrapper parseResponse(InputStream inputStream) {
            return UserSummaryWrapper.parseData(inputStream);
        }
    }

    /**
     * JSON Object to wrap the response for API3
     */
    public static class UserSummaryWrapper extends Response31<UserSummary> {
        public static UserSummaryWrapper parseData(InputStream inputStream) {
            return Response31.fromJson(inputStream, UserSummaryWrapper.class);
        }
    }
}
