/*
 * Drives a heart-rate strap end to end on a phone without ANT. Settings binds the strap, and a
 * recording then takes its readings into stored values, the screen and saved time series. Each
 * reading updates the current, average and minimum values, and a reset clears those statistics.
 * Disconnecting frees heart rate from any sensor. Setup and teardown flip ANT support and
 * real-service binding, and they must be undone so that later tests see the defaults.
 */
package com.velvadex.android.sensor.btle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.motorola.bluetoothle.hrm.BluetoothHrmService;
import com.ralrevio.api.WFHardwareConnector;
import com.velvadex.android.R;
import com.velvadex.android.activity.Dashboard;
import com.velvadex.android.activity.RecordSetup;
import com.velvadex.android.activity.RecordWorkout;
import com.velvadex.android.activity.ScreenTestCase;
import com.velvadex.android.activity.Settings;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.sensor.HwSensor;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorController.SensorState;
import com.velvadex.android.sensor.HwSensorData.DataType;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.HwSensorType;
import com.velvadex.android.storage.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;

/**
 * A Bluetooth LE heart-rate strap on a phone without ANT, chosen in Settings among the paired
 * devices, through the Motorola service stand-in (bound as a real service).
 */
@RunWith(RobolectricTestRunner.class)
public class BtleSensorHeartRateTest extends ScreenTestCase {

	@Before
	public void setUp() {
		// The heart-rate service is bound as a real service, so its connection callbacks run
		// through the looper.
		System.setProperty("robolectric.bindRealServices", "true");
		// With ANT off, the controller has to pick the Bluetooth LE implementation of the
		// heart-rate sensor.
		WFHardwareConnector.setAntSupport(false);
	}

	@After
	public void tearDown() {
		// Disconnecting and then idling lets the disconnect callbacks finish before ANT support
		// and the binding property are restored for the next test.
		HwSensorController.disconnectAllSensors();
		shadowOf(Looper.getMainLooper()).idle();
		WFHardwareConnector.setAntSupport(true);
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void strapChosenInSettingsFeedsTheRecordingUntilDisconnected() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is enabled and holds exactly one bonded device, so the chooser lists the
		// strap as its only item.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice strap = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		shadowOf(strap).setName("Chest strap");
		shadowOf(strap).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(strap));

		logIn();
		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnSettings).performClick();
		Settings settings = next(dashboard, Settings.class);
		// cancel leaves the sensor and its toggle off
		clickRow(settings, HwSensorEnum.HEART_RATE.getName());
		// The negative button cancels the chooser.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(HwSensorController.getActiveSensorsIds().isEmpty());
		clickRow(settings, HwSensorEnum.HEART_RATE.getName());
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Chest strap", chooser.getItems()[0].toString());
		chooser.clickOnItem(0);
		// One second of looper time lets the service bind and the strap connect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The controller hands out the Bluetooth LE class because ANT is unavailable.
		HwSensor sensor = HwSensorController.getSensor(HwSensorEnum.SENSOR_HEARTRATE, settings);
		assertTrue(sensor instanceof BtleSensorHeartRate);
		assertEquals(SensorState.SENSOR_CONNECTED, sensor.getSensorState());

		// Starting a recording is what saves the connected strap and begins storing readings.
		dashboard.findViewById(R.id.btnRecordWorkout).performClick();
		RecordSetup setup = next(dashboard, RecordSetup.class);
		setup.findViewById(R.id.btnAction).performClick();
		RecordWorkout record = next(setup, RecordWorkout.class);
		// saved a second after the recording starts, so that the next start reconnects the same strap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> "1|00:11:22:AA:BB:CC".equals(UserInfo.getUserInfoDataString("connectedHwSensors")));
		TextView shown = (TextView) record.findViewById(R.id.tvHeartRate);
		BluetoothHrmService.feed(72);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The first reading sets the current, average and minimum values to 72.
		assertEquals("72", UserInfo.getUserInfoDataString("intHeartRate"));
		assertEquals("72", shown.getText().toString());
		BluetoothHrmService.feed(80);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("80", UserInfo.getUserInfoDataString("intHeartRate"));
		assertEquals("80", shown.getText().toString());
		// Two readings of 72 and 80 give an average of (72 + 80) / 2 = 76, while the minimum stays
		// 72.
		assertEquals("76", UserInfo.getUserInfoDataString("avgHeartRate"));
		assertEquals("72", UserInfo.getUserInfoDataString("minHeartRate"));
		assertEquals(BtleSensorHeartRate.SENSOR_LOCATION_CHEST, ((BtleSensorHeartRate) sensor).getCachedLocation());
		WorkoutManager wm = new WorkoutManager(MMFApplication.context);
		// The recording has to persist at least two time-series samples under the current workout
		// id before the wait ends.
		await(() -> wm.getTimeSeriesBlocking(SaveManager.getLocalId()).size() >= 2);
		// a reset (the next workout) starts the statistics afresh
		sensor.reset();
		BluetoothHrmService.feed(90);
		shadowOf(Looper.getMainLooper()).idle();
		// After the reset, the single reading of 90 is both the average and the minimum, so
		// nothing from 72 or 80 carries over.
		assertEquals("90", sensor.getReading(DataType.AVERAGE));
		assertEquals("90", sensor.getReading(DataType.MIN));

		HwSensorController.disconnectSensor(HwSensorEnum.SENSOR_HEARTRATE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SensorState.SENSOR_DISCONNECTED, sensor.getSensorState());
		// Once the strap is disconnected, the controller reports 0 as the sensor for heart-rate
		// updates, meaning no sensor supplies them.
		assertEquals(0, HwSensorController.getSensorForDataUpdateType(HwSensorType.HEART_RATE));
	}
}
