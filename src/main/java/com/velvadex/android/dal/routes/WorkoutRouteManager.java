package com.velvadex.android.dal.routes;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the route points shown for the workout being recorded; cleared when the workout is saved
 * or discarded.
 */
public class WorkoutRouteManager {

	private static WorkoutRouteManager instance;

	private final List<Location> route = new ArrayList<Location>();

	public static synchronized WorkoutRouteManager getInstance() {
		if (instance == null) {
			instance = new WorkoutRouteManager();
		}
		return instance;
	}

	public synchronized void removeRoute() {
		route.clear();
	}
}
