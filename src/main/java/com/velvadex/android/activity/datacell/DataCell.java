package com.velvadex.android.activity.datacell;

/**
 * A cell of the workout screen that shows one statistic.
 */
public class DataCell {
	
	/**
	 * Whether a cell needs ALL of its sensor data types or ANY one of them.
	 */
	public enum SensorRelation {
		ALL,
		ANY
	}
}
