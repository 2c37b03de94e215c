package com.velvadex.android.api;

import android.content.Context;
import android.location.Location;

import com.velvadex.android.api.ApiRequest.MMFAPIRequest;
import com.velvadex.android.api.ApiRequest.MMFAPIResponse;
import com.velvadex.android.api.data.TrackingRouteInfo;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.storage.UserInfo;

import org.apache.http.entity.StringEntity;

/**
 * Live tracking endpoints: a session is started, gets the recorded points in batches and is ended.
 */
public class MMFAPITracking extends MMFAPI {
	private static final String TRACKER_DOMAIN = "tracker/";
	private static final String INITIALIZE_TRACKING_METHOD = "initialize_tracking";
	private static final String UPLOAD_TRACKING_POINTS_METHOD = "upload_tracking_points";
	private static final String DISCONNECT_TRACKER_METHOD = "disconnect_tracker";
	private static final String ROUTE_KEY = "route_key";

	/**
	 * Calls a tracker method and records the outcome in the response.
	 *
	 * @return the result, null when the call threw
	 */
	private static MethodResult call(MMFAPIResponse apiResponse, String method, MMFAPIParameters params, boolean post) {
		try {
			MethodResult methodResult = post
					? executePostWithHttpEntity(composeUrl(TRACKER_DOMAIN, method), new StringEntity(composeParams(params.getParameters())))
					: executeJsonResultTag(composeUrl(TRACKER_DOMAIN, method, params.getParameters()));
			apiResponse.setHttpCode(methodResult.getHttpResponseCode());
			apiResponse.setServerStatus(methodResult.hasFailed());
			return methodResult;
		} catch (Exception e) {
			MmfLogger.error("MMFAPITracking " + method + " failed", e);
			apiResponse.setServerException(e);
			return null;
		}
	}

	/**
	 * Starts a session for the logged-in user; the data is a TrackingRouteInfo on success.
	 */
	public static class InitializeTracking implements MMFAPIRequest {

		@Override
		public MMFAPIResponse execute() {
			MMFAPIResponse apiResponse = new MMFAPIResponse();
			MethodResult methodResult = call(apiResponse, INITIALIZE_TRACKING_METHOD, new MMFAPIParameters("json"), false);
			if (methodResult != null && !methodResult.hasFailed()) {
				apiResponse.setData(new TrackingRouteInfo(methodResult.getOutput().find(ROUTE_KEY).getValue()));
			}
			return apiResponse;
		}
	}

	/**
	 * Uploads the points of the workout being recorded from lastUpdatedMs up to nowMs as
	 * "lon,lat,0,seconds|" and, once the server took them, stores nowMs as the last upload time.
	 */
	public static class UploadTrackingPoints implements MMFAPIRequest {
		private Context context;
		private String trackingKey;
		private long lastUpdatedMs;
		private long nowMs;

		public UploadTrackingPoints(Context context, String trackingKey, long lastUpdatedMs, long nowMs) {
			this.context = context.getApplicationContext();
			this.trackingKey = trackingKey;
			this.lastUpdatedMs = lastUpdatedMs;
			this.nowMs = nowMs;
		}

		@Override
		public MMFAPIResponse execute() {
			MMFAPIResponse apiResponse = new MMFAPIResponse();
			// the points are asked for by their own timestamps, which the timer's reset at Finish leaves alone
			StringBuilder routeData = new StringBuilder();
			for (Location l : new WorkoutManager(context).getRouteLocationsBlocking(SaveManager.getLocalId())) {
				if (l.getTime() >= lastUpdatedMs && l.getTime() < nowMs) {
					routeData.append(l.getLongitude()).append(COMMA_DELIMETER).append(l.getLatitude())
							.append(",0,").append(l.getTime() / 1000L).append("|");
				}
			}
			MMFAPIParameters params = new MMFAPIParameters("json").put(ROUTE_KEY, trackingKey).put("route_data", routeData);
			MethodResult methodResult = call(apiResponse, UPLOAD_TRACKING_POINTS_METHOD, params, true);
			if (methodResult != null && !methodResult.hasFailed()) {
				UserInfo.setLiveTrackingLastUpdate(nowMs);
			}
			return apiResponse;
		}
	}

	/**
	 * Ends the session.
	 */
	public static class DisconnectTracker implements MMFAPIRequest {
		private String trackingKey;

		public DisconnectTracker(String trackingKey) {
			this.trackingKey = trackingKey;
		}

		@Override
		public MMFAPIResponse execute() {
			MMFAPIResponse apiResponse = new MMFAPIResponse();
			call(apiResponse, DISCONNECT_TRACKER_METHOD, new MMFAPIParameters("json").put(ROUTE_KEY, trackingKey), false);
			return apiResponse;
		}
	}
}
