package com.velvadex.android.sensor;

/**
 * Receives a sensor's errors, hardware and connection state changes and new readings.
 */
public interface HwSensorFeedbackListener {
	
	public void onSensorError(HwSensorError err);
	
	public void onSensorHardwareStateChange(HwSensorController.HardwareState state, HwSensor sensor);
	
	public void onSensorConnectStateChanged(HwSensorController.SensorState state, HwSensor sensor);
	
	/**
	 * @param timestampMs time of the reading, ms since the epoch
	 */
	public void onSensorDataUpdate(HwSensor sensor, long timestampMs);
}
