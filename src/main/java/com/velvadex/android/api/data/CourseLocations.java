/*
 * Builds a course's point list from the children of the reply's points node. Each child's lat, lng
 * and elevation become one RoutePoint, and its dist, type, fl and running ascent and descent stay
 * 0.
 */
package com.velvadex.android.api.data;

import com.velvadex.android.api.OutputNode;
import com.velvadex.android.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The map points of a course with their elevation, in route order.
 */
public class CourseLocations {
	private final int courseId;
	private final List<RouteElevation.RoutePoint> points = new ArrayList<RouteElevation.RoutePoint>();

	public CourseLocations(int courseId, OutputNode output) {
		this.courseId = courseId;
		for (OutputNode node : output.find("points").getChildren()) {
			RouteElevation.RoutePoint point = new RouteElevation.RoutePoint();
			point.lat = Utils.strToDouble(node.find("lat").getValue());
			// The reply calls longitude lng; it is stored in lon.
			point.lon = Utils.strToDouble(node.find("lng").getValue());
			point.elevation = Utils.strToDouble(node.find("elevation").getValue());
			points.add(point);
		}
	}

	public int getCourseId() {
		return courseId;
	}

	public List<RouteElevation.RoutePoint> getPoints() {
		return points;
	}
}
