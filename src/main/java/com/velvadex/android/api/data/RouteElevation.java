package com.velvadex.android.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Elevation profile of a route: its points in order, distances and heights in the user's units.
 */
public class RouteElevation {

	public static class RoutePoint {
		public double lat;
		public double lon;
		public double dist;
		public int type;
		public double elevation;
		public double fl;
		public double runningAscent;
		public double runningDescent;
	}

	private final List<RoutePoint> points = new ArrayList<RoutePoint>();
	private boolean failed;

	public void addPoint(RoutePoint point) {
		points.add(point);
	}

	public int getSize() {
		return points.size();
	}

	public RoutePoint getPoint(int at) {
		return points.get(at);
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}
