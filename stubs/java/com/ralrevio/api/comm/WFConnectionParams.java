// Stand-in for the ANT+ sensor library's connection parameters.
package com.ralrevio.api.comm;

public class WFConnectionParams {
	/** 1 power, 2 bike speed, 4 bike cadence, 8 speed and cadence, 16 foot pod, 32 heart rate */
	public short sensorType;
}
