/*
 * Event wrapping an Android Location, fixed at construction but replaceable by the setter; its
 * reported event name is "LocationEvent", not the class name.
 */
package com.velvadex.android.event.type;

import android.location.Location;

public class RawLocationEvent extends AbstractEvent{

	private Location location;
	
	public RawLocationEvent(Location location) {
		this.location = location;
	}
	
	@Override
	public String getEventName() {
		return "LocationEvent";
	}
	
	public Location getLocation() {
		return location;
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}
}
