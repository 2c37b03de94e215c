package com.velvadex.android.sensor.btle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.motorola.bluetoothle.hrm.BluetoothHrmService;
import com.ralrevio.api.WFHardwareConnector;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.SensorDataManager;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.sensor.HwSensor;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorController.SensorState;
import com.velvadex.android.sensor.HwSensorData.DataType;
import com.velvadex.android.sensor.HwSensorType;
import com.velvadex.android.storage.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * S2: a Bluetooth LE heart-rate strap on a phone without ANT, through the Motorola service
 * stand-in (bound as a real service).
 */
@RunWith(RobolectricTestRunner.class)
public class BtleSensorHeartRateTest {

	@Before
	public void setUp() {
		System.setProperty("robolectric.bindRealServices", "true");
		WFHardwareConnector.setAntSupport(false);
		SensorDataManager.testResetInstance();
		UserInfo.setUserInfoDataBoolean("isRecordingWorkout", true);
		SaveManager.updateLocalId();
	}

	@After
	public void tearDown() {
		HwSensorController.diconnectAllSensors();
		shadowOf(Looper.getMainLooper()).idle();
		WFHardwareConnector.setAntSupport(true);
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void strapReadingsReachStatsAndTimeSeriesUntilDisconnected() throws Exception {
		MMFApplication app = (MMFApplication) MMFApplication.context.getApplicationContext();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice strap = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		shadowOf(strap).setBondState(BluetoothDevice.BOND_BONDED);
		BtleSensorHeartRate.HeartRateMonitor.getInstance().setDevice(strap);

		WorkoutManager wm = new WorkoutManager(app);
		assertEquals(0, wm.getTimeSeriesBlocking(SaveManager.getLocalId()).size());
		HwSensor sensor = HwSensorController.getSensor(1, app);
		assertTrue(sensor instanceof BtleSensorHeartRate);
		sensor.setFeedbackListener(SensorDataManager.getInstance());
		HwSensorController.getInstance().connectSensor(1, app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SensorState.SENSOR_CONNECTED, sensor.getSensorState());
		assertEquals(1, HwSensorController.getSensorForDataUpdateType(HwSensorType.HEART_RATE));

		BluetoothHrmService.feed(72);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		BluetoothHrmService.feed(80);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("80", sensor.getReading(DataType.INSTANT));
		assertEquals("76", UserInfo.getUserInfoDataString("avgHeartRate"));
		assertEquals("72", UserInfo.getUserInfoDataString("minHeartRate"));
		assertEquals(BtleSensorHeartRate.SENSOR_LOCATION_CHEST, ((BtleSensorHeartRate) sensor).getCachedLocation());
		for (int i = 0; i < 250 && wm.getTimeSeriesBlocking(SaveManager.getLocalId()).size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, wm.getTimeSeriesBlocking(SaveManager.getLocalId()).size());

		HwSensorController.disconnectSensor(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SensorState.SENSOR_DISCONNECTED, sensor.getSensorState());
		assertEquals(0, HwSensorController.getSensorForDataUpdateType(HwSensorType.HEART_RATE));
	}
}
