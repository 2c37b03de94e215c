// Stand-in for the ANT+ sensor library's display settings, kept by the connector.
package com.ralrevio.api;

public class WFDisplaySettings {
	/** seconds */
	public float staleDataTimeout;
	public String staleDataString;
	public boolean useMetricUnits;
	/** metres */
	public float bikeWheelCircumference;
	/** seconds */
	public float bikeCoastingTimeout;
}
