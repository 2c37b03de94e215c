package com.velvadex.android.dal.poi;

import com.google.gson.annotations.SerializedName;

/**
 * A point of interest near a location, an item of the regions/geonames reply.
 */
public class PointOfInterest {

	@SerializedName("name") private String name;
	@SerializedName("lat") private double latitude;
	@SerializedName("lng") private double longitude;
	@SerializedName("fcode") private String fcode;
	/** Distance from the requested location. */
	@SerializedName("distance") private double distance;

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getFcode() {
		return fcode;
	}

	public double getDistance() {
		return distance;
	}
}
