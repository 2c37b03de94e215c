// Stand-in for the ANT+ sensor library's combined bike speed and cadence sample.
package com.ralrevio.api.data;

public class WFBikeSpeedCadenceData extends WFSensorData {
	/** ms since the epoch */
	public long speedTimestamp;
	public boolean speedTimestampOverflow;
	public long accumWheelRevolutions;
	/** ms since the epoch */
	public long cadenceTimestamp;
	public boolean cadenceTimestampOverflow;
	public int instantCrankRPM;
}
