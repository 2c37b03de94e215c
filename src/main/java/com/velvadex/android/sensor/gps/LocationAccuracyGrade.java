package com.velvadex.android.sensor.gps;

/**
 * Grade of a location's accuracy radius, best first.
 */
public enum LocationAccuracyGrade {
	GOOD,
	FAIR,
	POOR;

	// accuracy radius limits in meters for GOOD and FAIR
	private static final float GPS_GOOD_METERS = 20f;
	private static final float GPS_FAIR_METERS = 50f;
	private static final float NETWORK_GOOD_METERS = 50f;
	private static final float NETWORK_FAIR_METERS = 100f;

	/**
	 * Grade of a GPS fix.
	 */
	public static LocationAccuracyGrade gradeForAccuracy(float accuracyMeters) {
		return grade(accuracyMeters, GPS_GOOD_METERS, GPS_FAIR_METERS);
	}

	/**
	 * Grade of a network (wifi / cell) location, whose radius is wider for the same use.
	 */
	public static LocationAccuracyGrade gradeForNetworkAccuracy(float accuracyMeters) {
		return grade(accuracyMeters, NETWORK_GOOD_METERS, NETWORK_FAIR_METERS);
	}

	private static LocationAccuracyGrade grade(float accuracyMeters, float goodMeters, float fairMeters) {
		if (accuracyMeters <= goodMeters) {
			return GOOD;
		}
		return (accuracyMeters <= fairMeters) ? FAIR : POOR;
	}

	public boolean isAtLeastAsAccurateAs(LocationAccuracyGrade other) {
		return ordinal() <= other.ordinal();
	}
}
