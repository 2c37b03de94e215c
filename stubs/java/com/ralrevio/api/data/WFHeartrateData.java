// Stand-in for the ANT+ sensor library's heart rate sample.
package com.ralrevio.api.data;

public class WFHeartrateData extends WFSensorData {
	/** bpm */
	public int computedHeartrate;
	/** ms since the epoch */
	public long timestamp;
}
