// Stand-in for the ANT+ sensor library's bike cadence sample.
package com.ralrevio.api.data;

public class WFBikeCadenceData extends WFSensorData {
	/** ms since the epoch */
	public long timestamp;
	public boolean timestampOverflow;
	public int instantCrankRPM;
}
