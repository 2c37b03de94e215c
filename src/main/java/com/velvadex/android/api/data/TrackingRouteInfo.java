package com.velvadex.android.api.data;

/**
 * A live tracking session started on the server.
 */
public class TrackingRouteInfo {
	public String routeKey;

	public TrackingRouteInfo(String routeKey) {
		this.routeKey = routeKey;
	}
}
