// Stand-in for the ANT+ sensor library's connection to one sensor (a device). WFHardwareConnector
// opens it, moves its status and hands it the samples fed to the device; status changes reach the
// callback on the main thread, the status being set before each call.
package com.ralrevio.api.comm;

import android.os.Handler;
import android.os.Looper;

import com.ralrevio.api.data.WFSensorData;

public class WFSensorConnection {

	public enum WFSensorConnectionStatus {
		WF_SENSOR_CONNECTION_STATUS_IDLE,
		WF_SENSOR_CONNECTION_STATUS_CONNECTING,
		WF_SENSOR_CONNECTION_STATUS_CONNECTED,
		WF_SENSOR_CONNECTION_STATUS_DISCONNECTING
	}

	public interface Callback {
		void connectionStateChanged(WFSensorConnectionStatus status);
	}

	private static int lastDeviceNumber = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final short sensorType;
	private WFSensorConnectionStatus status = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING;
	private Callback callback = null;
	private boolean valid = true;
	private int deviceNumber = 0;
	private int sampleNumber = 0;
	private boolean hasData = false;
	private WFSensorData data = null;
	private WFSensorData rawData = null;

	public WFSensorConnection(short sensorType) {
		this.sensorType = sensorType;
	}

	public short getSensorType() {
		return sensorType;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public WFSensorConnectionStatus getConnectionStatus() {
		return status;
	}

	/**
	 * Posts the status change and then the callback.
	 */
	public void postStatus(final WFSensorConnectionStatus newStatus) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				status = newStatus;
				if (newStatus == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED) {
					deviceNumber = ++lastDeviceNumber;
				}
				if (callback != null) {
					callback.connectionStateChanged(newStatus);
				}
			}
		});
	}

	/**
	 * Ends the connection: DISCONNECTING, then IDLE, after which it is no longer valid.
	 */
	public void disconnect() {
		postStatus(WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_DISCONNECTING);
		postStatus(WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				valid = false;
			}
		});
	}

	/**
	 * The radio went off: the connection is IDLE and no longer valid, with no callback.
	 */
	public void drop() {
		status = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE;
		valid = false;
	}

	public boolean isValid() {
		return valid;
	}

	public int getDeviceNumber() {
		return deviceNumber;
	}

	/**
	 * Takes the device's sample number n (counting from 1) when connected and newer than the last
	 * one taken.
	 * @return whether a sample is waiting for getData
	 */
	public boolean offer(int n, WFSensorData newData, WFSensorData newRawData) {
		if (status == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED && n > sampleNumber) {
			sampleNumber = n;
			data = newData;
			rawData = newRawData;
			hasData = true;
		}
		return hasData;
	}

	public boolean hasData() {
		return hasData;
	}

	public WFSensorData getData() {
		hasData = false;
		return data;
	}

	public WFSensorData getRawData() {
		return rawData;
	}

	/**
	 * 0..1
	 */
	public float signalEfficiency() {
		return status == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED ? 1f : 0f;
	}
}
