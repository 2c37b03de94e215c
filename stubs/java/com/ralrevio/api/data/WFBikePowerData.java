// Stand-in for the ANT+ sensor library's bike power sample.
package com.ralrevio.api.data;

public class WFBikePowerData extends WFSensorData {
	/** ms since the epoch */
	public long timestamp;
	public boolean timestampOverflow;
	/** watts */
	public long ulAveragePower;
	/** rpm */
	public short ucInstCadence;

	/**
	 * The power as text, with " W" after it when showUnits is set.
	 */
	public String getFormattedPower(boolean showUnits) {
		return ulAveragePower + (showUnits ? " W" : "");
	}
}
