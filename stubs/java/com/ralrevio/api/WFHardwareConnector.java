// Stand-in for the ANT+ sensor library's hardware connector (a device API that no registry
// serves): one connector for the phone's ANT radio, brought up through AntManager and the ANT
// Radio Service (com.dsi.ant.AntInterface stand-in). It reports READY once the radio's interface
// is claimed, opens one connection per sensor type on the main looper, and every poll hands each
// connected sensor the latest sample fed to the device for its type.
// Device input for runs and tests: feed(sensorType, sample) as a strap or pod sends it, and
// setAntSupport(false) for a phone without an ANT radio.
package com.ralrevio.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralrevio.api.WFHardwareConnectorTypes.WFHardwareState;
import com.ralrevio.api.comm.WFConnectionParams;
import com.ralrevio.api.comm.WFSensorConnection;
import com.ralrevio.api.data.WFHeartrateRawData;
import com.ralrevio.api.data.WFSensorData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WFHardwareConnector implements AntManagerListener {

	public interface Callback {
		void hwConnAntError(WFHardwareConnectorTypes.WFAntError error);

		void hwConnConnectedSensor(WFSensorConnection connection);

		void hwConnConnectionRestored();

		void hwConnDisconnectedSensor(WFSensorConnection connection);

		void hwConnHasData();

		void hwConnStateChanged(WFHardwareState state);
	}

	private static final short HEART_RATE = 32;

	private static WFHardwareConnector instance = null;
	private static boolean antSupport = true;
	/** latest sample fed per sensor type, and how many were fed */
	private static final HashMap<Short, WFSensorData> samples = new HashMap<Short, WFSensorData>();
	private static final HashMap<Short, Integer> sampleCounts = new HashMap<Short, Integer>();

	Handler pollHandler = new Handler(Looper.getMainLooper());
	long pollInterval = 1000;
	private PollingTask pollingTask = null;

	private final Context context;
	private final AntManager antManager;
	private Callback callback;
	private WFDisplaySettings displaySettings = new WFDisplaySettings();
	private WFHardwareState state = WFHardwareState.WF_HARDWARE_STATE_DISABLED;
	private final ArrayList<WFSensorConnection> connections = new ArrayList<WFSensorConnection>();

	private WFHardwareConnector(Context context) {
		this.context = context.getApplicationContext();
		antManager = new AntManager(this.context, this);
		synchronized (WFHardwareConnector.class) {
			samples.clear();
			sampleCounts.clear();
		}
	}

	public static WFHardwareConnector getInstance(Context context, Callback callback) throws WFAntException {
		if (!antSupport) {
			throw new WFAntNotSupportedException();
		}
		// one connector per application (a new one after a restart)
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new WFHardwareConnector(context);
		}
		instance.callback = callback;
		return instance;
	}

	public static boolean hasAntSupport(Context context) {
		return antSupport;
	}

	public static void setAntSupport(boolean supported) {
		antSupport = supported;
	}

	public static void installAntService(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=ANT%20Radio%20Service"))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * A sample sent by the sensor of this type (WFConnectionParams.sensorType), taken at the next
	 * poll by a connected sensor of the type.
	 */
	public static synchronized void feed(int sensorType, WFSensorData sample) {
		Short type = Short.valueOf((short) sensorType);
		Integer count = sampleCounts.get(type);
		samples.put(type, sample);
		sampleCounts.put(type, count == null ? 1 : count + 1);
	}

	public void setSampleRate(long ms) {
		pollInterval = ms;
	}

	/**
	 * Starts ANT, or turns the radio on again, and reports READY when it is.
	 */
	public void connectAnt() throws WFAntException {
		if (pollingTask == null) {
			pollingTask = new PollingTask(this);
			pollHandler.postDelayed(pollingTask, pollInterval);
		}
		if (!antManager.startAnt()) {
			antManager.enableAnt();
			if (state == WFHardwareState.WF_HARDWARE_STATE_READY) {
				pollHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.hwConnStateChanged(state);
					}
				});
			}
		}
	}

	public WFDisplaySettings getDisplaySettings() {
		return displaySettings;
	}

	public void setDisplaySettings(WFDisplaySettings settings) {
		displaySettings = settings;
	}

	public WFHardwareState getCurrentState() {
		return state;
	}

	/**
	 * A new connection, CONNECTING; it becomes CONNECTED on the main looper.
	 */
	public WFSensorConnection initSensorConnection(WFConnectionParams params) {
		WFSensorConnection connection = new WFSensorConnection(params.sensorType);
		connections.add(connection);
		connection.postStatus(WFSensorConnection.WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED);
		return connection;
	}

	public WFSensorConnection[] getSensorConnections(short sensorType) {
		ArrayList<WFSensorConnection> list = new ArrayList<WFSensorConnection>();
		for (WFSensorConnection connection : connections) {
			if (connection.getSensorType() == sensorType && connection.isValid()) {
				list.add(connection);
			}
		}
		return list.isEmpty() ? null : list.toArray(new WFSensorConnection[list.size()]);
	}

	public void forceAntConnection(String appName) {
		AntManager.forceClaim(appName);
	}

	public void destroy() {
		pollHandler.removeCallbacks(pollingTask);
		antManager.stopAnt();
		instance = null;
	}

	/**
	 * Run by PollingTask: follows the radio's state and hands out the samples fed since the last
	 * poll.
	 */
	void poll() {
		if (antManager.interfaceClaimed) {
			setState(antManager.isAntConnected() ? WFHardwareState.WF_HARDWARE_STATE_READY : WFHardwareState.WF_HARDWARE_STATE_DISABLED);
		}
		boolean hasData = false;
		synchronized (WFHardwareConnector.class) {
			for (Iterator<WFSensorConnection> it = connections.iterator(); it.hasNext();) {
				WFSensorConnection connection = it.next();
				if (!connection.isValid()) {
					it.remove();
					continue;
				}
				Short type = Short.valueOf(connection.getSensorType());
				Integer count = sampleCounts.get(type);
				if (count != null) {
					WFHeartrateRawData raw = null;
					if (type == HEART_RATE) {
						raw = new WFHeartrateRawData();
						raw.beatCount = (short) (int) count;
					}
					hasData |= connection.offer(count, samples.get(type), raw);
				}
			}
		}
		if (hasData) {
			callback.hwConnHasData();
		}
	}

	private void setState(WFHardwareState newState) {
		if (newState != state) {
			state = newState;
			if (newState != WFHardwareState.WF_HARDWARE_STATE_READY) {
				for (WFSensorConnection connection : connections) {
					connection.drop();
				}
				connections.clear();
			}
			callback.hwConnStateChanged(newState);
		}
	}

	@Override
	public void antReady() {
		setState(WFHardwareState.WF_HARDWARE_STATE_READY);
	}

	@Override
	public void antStopped() {
		setState(WFHardwareState.WF_HARDWARE_STATE_DISABLED);
	}

	@Override
	public void antReset() {
		callback.hwConnConnectionRestored();
	}

	@Override
	public void antError(AntErrorEvent event) {
		callback.hwConnAntError(event.getError());
	}
}
