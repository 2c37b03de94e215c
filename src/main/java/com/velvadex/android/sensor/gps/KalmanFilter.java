package com.velvadex.android.sensor.gps;

import android.location.Location;

/**
 * Kalman smoothing of latitude and longitude. The estimate's variance (in square meters) grows
 * with the time since the last location by the expected movement, and each location weighs in by
 * its accuracy: a precise fix moves the estimate close to it, a vague one only a little.
 */
public class KalmanFilter {

	// expected movement of the user, meters per second
	private static final float PROCESS_NOISE_METERS_PER_SECOND = 3f;
	// accuracies below this (including an unknown accuracy of 0) count as this
	private static final float MIN_ACCURACY_METERS = 1f;

	private static KalmanFilter instance;

	private double latitude;
	private double longitude;
	private long timeMs;
	// negative until the first location
	private double variance = -1;

	public static synchronized KalmanFilter getInstance() {
		if (instance == null) {
			instance = new KalmanFilter();
		}
		return instance;
	}

	/**
	 * @return a copy of the location (same time, provider, accuracy...) at the smoothed position
	 */
	public synchronized Location applyKalmanFilter(Location location) {
		double accuracy = Math.max(location.getAccuracy(), MIN_ACCURACY_METERS);
		double measurementVariance = accuracy * accuracy;

		if (variance < 0) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			variance = measurementVariance;
		} else {
			long elapsedMs = location.getTime() - timeMs;
			if (elapsedMs > 0) {
				variance += elapsedMs * PROCESS_NOISE_METERS_PER_SECOND * PROCESS_NOISE_METERS_PER_SECOND / 1000d;
			}
			double gain = variance / (variance + measurementVariance);
			latitude += gain * (location.getLatitude() - latitude);
			longitude += gain * (location.getLongitude() - longitude);
			variance = (1 - gain) * variance;
		}
		timeMs = location.getTime();

		Location smoothed = new Location(location);
		smoothed.setLatitude(latitude);
		smoothed.setLongitude(longitude);
		return smoothed;
	}
}
