package com.velvadex.android.sensor;

/**
 * types of data that a HwSensor can update to the HwSensorController
 * a HwSensor can update multiple data types
 * a data type can be updated by multiple HwSensors
 */
public enum HwSensorType {
	
	// data types supplied by workout
	TIME,
	/**
	 * Entries in HwSensorEnum list these to declare which data a sensor can feed.
	 */
	DISTANCE,
	HEART_RATE,
	BIKE_CADENCE,
	BIKE_POWER,
	WALK_CADENCE,
	STEPS

}
