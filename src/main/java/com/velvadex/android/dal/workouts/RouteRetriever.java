package com.velvadex.android.dal.workouts;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.velvadex.android.dal.Retriever;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the route of a workout (its points with a location) by its local id, whole or between
 * two offsets from the workout start.
 */
class RouteRetriever extends Retriever<Long, List<Location>, WorkoutManager.LocationListCallback> {

	private Context context;
	private Long startOffsetMs;
	private long endOffsetMs;

	RouteRetriever(Context context) {
		this.context = context;
	}

	void setTimeRange(long startOffsetMs, long endOffsetMs) {
		this.startOffsetMs = startOffsetMs;
		this.endOffsetMs = endOffsetMs;
	}

	@Override
	protected List<Location> retrieveData(Long localId) {
		WorkoutDatabase database = WorkoutDatabase.getInstance(context);
		List<TimeSeries> route = database.getRoute(localId);
		if (startOffsetMs != null && !route.isEmpty()) {
			// the database filters on timestamps: the workout started at timestamp - offset
			TimeSeries first = route.get(0);
			long start = first.getTimestamp() - first.getTimeOffset();
			route = database.getRoute(localId, start + startOffsetMs, start + endOffsetMs);
		}

		List<Location> locations = new ArrayList<Location>(route.size());
		for (TimeSeries point : route) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(point.getLatitude());
			location.setLongitude(point.getLongitude());
			location.setAltitude(point.getAltitude());
			location.setTime(point.getTimestamp());
			locations.add(location);
		}
		return locations;
	}
}
