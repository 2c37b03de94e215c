// Stand-in for the ANT+ sensor library's bike speed sample.
package com.ralrevio.api.data;

public class WFBikeSpeedData extends WFSensorData {
	/** ms since the epoch */
	public long timestamp;
	public boolean timestampOverflow;
	/** wheel revolutions since the sensor started */
	public long accumWheelRevolutions;
}
