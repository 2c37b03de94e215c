/*
 * Fetches the version status with one GET request and unwraps the parsed reply into a
 * VersionStatusData. retrieveData calls retrieveDataFromServer, which runs the request through
 * StatusDataServerRequest, whose parser hands the stream to StatusDataWrapper, and then records a
 * status on the Retriever base with setStatus.
 */
package com.velvadex.android.dal.settings.version;

import com.velvadex.android.dal.Retriever;
import com.velvadex.android.dal.ServerRequest;
import com.velvadex.android.dal.api3.Response31;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.InvalidParameterException;

public class VersionStatusDataRetriever extends
        Retriever<Void, VersionStatusData, VersionStatusManager.VersionStatusDataCallback> {
    private String versionStatusUrl;

    public VersionStatusDataRetriever(String versionStatusUrl) {
        this.versionStatusUrl = versionStatusUrl;
    }

    @Override
    protected VersionStatusData retrieveData(Void data) {
        VersionStatusData response = null;

        // No kept reply and a reply without data both give null here; only the status set by
        // retrieveDataFromServer tells them apart.
        StatusDataWrapper result = retrieveDataFromServer();
        if ((result != null) && (result.getData() != null)) {
            response = result.getData();
        }

        return response;
    }

    protected StatusDataWrapper retrieveDataFromServer() {
        StatusDataWrapper result = null;
        try {
            // Create server request
            StatusDataServerRequest request = new StatusDataServerRequest();
            int status = request.doGetRequest(versionStatusUrl);

            // Only an HTTP 200 reply is parsed and passed on to setStatus; for any other code
            // result stays null and this method sets no status.
            if (status == HttpURLConnection.HTTP_OK) {
                result = request.getHttpResponse();
                // A result status in the body replaces the HTTP code, e.g. 200 with a body status
                // of -1 sets status -1 and drops the reply, while a body status of 0 keeps it.
                if (result.getResultStatus() != null){
                    status = result.getResultStatus();
                    if (status < 0){
                        result = null;
                    }

                }
                setStatus(status);
            }
        } catch (InvalidParameterException e) {
            // An InvalidParameterException from the request is reported as 400 and the result
            // stays null.
            setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
        }
        return result;
    }

    protected static class StatusDataServerRequest extends ServerRequest<StatusDataWrapper> {
        @Override
        public StatusDataWrapper parseResponse(InputStream is) {
            return StatusDataWrapper.parseData(is);
        }
    }

    protected static class StatusDataWrapper extends Response31<VersionStatusData> {
        public static StatusDataWrapper parseData(InputStream is) {
            return Response31.fromJson(is, StatusDataWrapper.class);
        }
    }
}
