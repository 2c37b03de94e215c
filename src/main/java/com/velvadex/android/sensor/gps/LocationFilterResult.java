package com.velvadex.android.sensor.gps;

/**
 * Verdict of the location filters on a new location; only GOOD extends the route.
 */
public enum LocationFilterResult {
	UNKNOWN,
	NULL_POINTS,
	GOOD,
	NEGATIVE_TIME,
	BEYOND_USABLE_ACCURACY,
	WIFI_NOT_NEEDED,
	DISTANCE_TO_LOW,
	INSIDE_ACCURACY_CIRCLES,
	NEW_POINT_NOT_SIGNIFICANT,
	OLD_POINT_NOT_SIGNIFICANT,
	EXCESSIVE_SPEED
}
