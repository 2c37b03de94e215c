// Stand-in for the ANT+ sensor library's foot pod sample.
package com.ralrevio.api.data;

public class WFFootpodData extends WFSensorData {
	/** metres since the pod started */
	public float accumulatedDistance;
	/** strides since the pod started */
	public long accumulatedStride;
	/** m/s */
	public float instantaneousSpeed;
	/** strides per minute */
	public float cadence;
	/** ms since the epoch */
	public long timestamp;
}
