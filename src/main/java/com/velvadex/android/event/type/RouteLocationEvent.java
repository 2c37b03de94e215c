package com.velvadex.android.event.type;

import android.location.Location;

/**
 * A location added to the recorded route, with the route point before it (null for the first).
 */
public class RouteLocationEvent extends AbstractEvent{

	private Location previousLocation;
	private Location location;

	public RouteLocationEvent(Location previousLocation, Location location) {
		this.previousLocation = previousLocation;
		this.location = location;
	}

	@Override
	public String getEventName() {
		return "RouteLocationEvent";
	}

	public Location getPreviousLocation() {
		return previousLocation;
	}

	public Location getLocation() {
		return location;
	}
}
