package com.velvadex.android.api;

import com.velvadex.android.api.ApiRequest.MMFAPIRequest;
import com.velvadex.android.api.ApiRequest.MMFAPIResponse;
import com.velvadex.android.common.MmfLogger;

import org.apache.http.HttpStatus;

/**
 * User endpoints.
 */
public class MMFAPIUser extends MMFAPI {
	private static final String AUTHENTICATE_USER_METHOD = "authenticate_user";

	/**
	 * Checks the stored user name and password with the server. The data is a Boolean when the
	 * server answered (false: the credentials were refused) and null when it could not be asked.
	 */
	public static class AuthenticateUser implements MMFAPIRequest {

		@Override
		public MMFAPIResponse execute() {
			MMFAPIResponse apiResponse = new MMFAPIResponse();
			try {
				MethodResult methodResult = executeJsonResultTag(composeUrl("users/", AUTHENTICATE_USER_METHOD, new MMFAPIParameters("json").getParameters()));
				apiResponse.setHttpCode(methodResult.getHttpResponseCode());
				apiResponse.setServerStatus(methodResult.hasFailed());
				if (methodResult.getHttpResponseCode() == HttpStatus.SC_OK) {
					apiResponse.setData(!methodResult.hasFailed());
				}
			} catch (Exception e) {
				MmfLogger.error("AuthenticateUser failed", e);
				apiResponse.setServerException(e);
			}
			return apiResponse;
		}
	}
}
