// Stand-in for the ANT+ sensor library's raw heart rate page: the strap's beat counter.
package com.ralrevio.api.data;

public class WFHeartrateRawData extends WFSensorData {
	public short beatCount;
}
