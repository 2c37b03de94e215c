package com.velvadex.android.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of routes, or a count of -1 and a message when the list could not be fetched.
 */
public class RoutesInfo {
	private final int count;
	private String message;
	private List<RouteInfo> routes = new ArrayList<RouteInfo>();

	public RoutesInfo(int count, String message) {
		this.count = count;
		this.message = message;
	}

	public RoutesInfo(int count, ArrayList<RouteInfo> routes) {
		this.count = count;
		this.routes = routes;
	}

	public int getCount() {
		return count;
	}

	public String getMessage() {
		return message;
	}

	public List<RouteInfo> getRoutes() {
		return routes;
	}
}
