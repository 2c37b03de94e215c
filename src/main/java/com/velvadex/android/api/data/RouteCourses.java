/*
 * Groups the courses found for one route, together with a status string, in the order they are
 * added.
 */
package com.velvadex.android.api.data;

import java.util.ArrayList;
import java.util.List;

public class RouteCourses {
	private int routeId;
    private String status;
    private List<CourseInfo> courses = new ArrayList<CourseInfo>();
    
    public RouteCourses(int routeId) {
    	this.routeId = routeId;
    }

	public int getRouteId() {
		return routeId;
	}
    
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

    public void addCourse(CourseInfo course) {
        this.courses.add(course);
    }

    public int getCoursesSize() {
    	return courses.size();
    }

    public CourseInfo getCourse(int at) {
        // Returns null for an index at or past the end; a negative index still throws from
        // List.get.
        return at < courses.size() ? courses.get(at) : null;
    }
}
