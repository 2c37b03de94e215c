/*
 * Drives ANT+ sensors end to end through HwSensorController. WFHardwareConnector.feed queues a
 * sample, and idling the main looper for POLL lets the connector's poll pass it to the sensor. The
 * sensor then updates its readings, UserInfo's workout statistics through SensorDataManager,
 * DataEventBus events and time-series rows for the current local id. setUp resets
 * SensorDataManager, marks a workout as recording and takes a new local id, so the row count
 * starts at zero; tearDown disconnects all sensors and turns ANT support back on. Tests cover
 * heart rate, wheel speed, foot pod, which sensor supplies cadence, resets, timestamp wrap, a
 * missing ANT service and the radio switching off.
 */
package com.velvadex.android.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dsi.ant.AntInterface;
import com.ralrevio.api.WFHardwareConnector;
import com.ralrevio.api.data.WFBikeCadenceData;
import com.ralrevio.api.data.WFBikePowerData;
import com.ralrevio.api.data.WFBikeSpeedCadenceData;
import com.ralrevio.api.data.WFBikeSpeedData;
import com.ralrevio.api.data.WFFootpodData;
import com.ralrevio.api.data.WFHeartrateData;
import com.ralrevio.api.data.WFSensorData;
import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.SensorDataManager;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.event.type.HeartRateEvent;
import com.velvadex.android.sensor.HwSensorController.SensorState;
import com.velvadex.android.sensor.HwSensorData.DataType;
import com.velvadex.android.sensor.ant.AntSensorBikePower;
import com.velvadex.android.sensor.ant.AntSensorBikeSpeed;
import com.velvadex.android.sensor.ant.AntSensorBikeSpeedCadence;
import com.velvadex.android.sensor.ant.AntSensorFootPod;
import com.velvadex.android.storage.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * ANT+ sensors connected through HwSensorController, fed by the ANT stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HwSensorControllerTest {

	private MMFApplication app;
	/** ms between the connector's polls: AntSensor's sample rate */
	private static final long POLL = 2122;

	private WorkoutManager wm;
	/** the device's clock, ms since the epoch */
	private long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		// Taken from the static context, so the tests share the running application object.
		app = (MMFApplication) MMFApplication.context.getApplicationContext();
		SensorDataManager.testResetInstance();
		// Sets the recording flag, the state in which the tests expect samples to be written as
		// time-series rows.
		UserInfo.setUserInfoDataBoolean("isRecordingWorkout", true);
		// A new local id, whose time series the next line checks to be empty, so the row counts
		// below concern only this test.
		SaveManager.updateLocalId();
		wm = new WorkoutManager(app);
		assertEquals(0, wm.getTimeSeriesBlocking(SaveManager.getLocalId()).size());
	}

	@After
	public void tearDown() {
		HwSensorController.disconnectAllSensors();
		// Runs the messages queued by the disconnect before the next test starts.
		idle(0);
		WFHardwareConnector.setAntSupport(true);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** As the settings screen connects a sensor, with SensorDataManager listening. */
	private HwSensor connect(int id) {
		// The listener is set on the controller's sensor before connecting, so its readings reach
		// SensorDataManager and from there UserInfo.
		HwSensorController.getSensor(id, app).setFeedbackListener(SensorDataManager.getInstance());
		HwSensor sensor = HwSensorController.getInstance().connectSensor(id, app);
		// Connecting finishes on the main looper; idling runs it, after which the state must be
		// SENSOR_CONNECTED.
		idle(0);
		assertEquals(SensorState.SENSOR_CONNECTED, sensor.getSensorState());
		return sensor;
	}

	/** One sample from the device, taken at the next poll. */
	private void feed(int sensorType, WFSensorData sample) {
		// Queues the sample, idles one poll interval so the connector takes it, and then moves the
		// clock by the same interval.
		WFHardwareConnector.feed(sensorType, sample);
		idle(POLL);
		now += POLL;
	}

	private void heartRate(int bpm) {
		WFHeartrateData d = new WFHeartrateData();
		d.computedHeartrate = bpm;
		d.timestamp = now;
		feed(32, d);
	}

	private void bikeSpeed(long revs) {
		WFBikeSpeedData d = new WFBikeSpeedData();
		d.accumWheelRevolutions = revs;
		d.timestamp = now;
		feed(2, d);
	}

	private int timeSeriesRows(int expected) throws InterruptedException {
		int rows = 0;
		// Rows are written off the test thread, so this polls up to 250 × 20 ms and returns the
		// count it saw, letting the assert report how many arrived.
		for (int i = 0; i < 250 && (rows = wm.getTimeSeriesBlocking(SaveManager.getLocalId()).size()) < expected; i++) {
			Thread.sleep(20);
		}
		return rows;
	}

	@Test
	public void heartRateReachesStatsEventsAndTimeSeriesThenDashesWhenStale() throws Exception {
		// An array, so the anonymous handler can increment a value the test reads afterwards.
		final int[] events = {0};
		DataEventBus.getInstance().register(new DataEventBus.DataEventHandler<HeartRateEvent>() {
			public Class<HeartRateEvent> getEventType() { return HeartRateEvent.class; }
			public void handleEvent(HeartRateEvent e) { events[0]++; }
		});
		HwSensor sensor = connect(HwSensorEnum.SENSOR_HEARTRATE);
		heartRate(120);
		heartRate(130);
		// Worked numbers: samples 120 and 130 give instant 130, average (120 + 130) / 2 = 125,
		// minimum 120, and intHeartRate 130.
		assertEquals("130", sensor.getReading(DataType.INSTANT));
		assertEquals("125", UserInfo.getUserInfoDataString("avgHeartRate"));
		assertEquals("120", UserInfo.getUserInfoDataString("minHeartRate"));
		assertEquals("130", UserInfo.getUserInfoDataString("intHeartRate"));
		assertTrue(events[0] >= 2);
		// One row per sample, so two rows.
		assertEquals(2, timeSeriesRows(2));

		// Five seconds with no sample make the readings stale: the instant value and intHeartRate
		// show dashes, while the maximum keeps 130.
		idle(5000);
		String dashes = app.getString(R.string.dashes);
		assertEquals(dashes, sensor.getReading(DataType.INSTANT));
		assertEquals(dashes, UserInfo.getUserInfoDataString("intHeartRate"));
		assertEquals("130", UserInfo.getUserInfoDataString("maxHeartRate"));
	}

	@Test
	public void bikeSpeedAddsWheelDistanceOnceAndDisconnects() throws Exception {
		HwSensor sensor = connect(HwSensorEnum.SENSOR_BIKE_SPEED);
		// Once connected, the bike speed sensor is the one chosen for distance updates.
		assertEquals(HwSensorEnum.SENSOR_BIKE_SPEED, HwSensorController.getSensorForDataUpdateType(HwSensorType.DISTANCE));
		float before = UserInfo.getUserInfoDataFloat("totalDistanceMeters");
		bikeSpeed(10);
		bikeSpeed(13);
		// Between the two samples the wheel turned 13 - 10 = 3 times, so LAST_DISTANCE / 3 is one
		// revolution, expected between 1.5 and 2.5 m.
		float wheel = sensor.getValue(AntSensorBikeSpeed.CATEGORY_SPEED, DataType.LAST_DISTANCE) / 3;
		assertTrue(wheel > 1.5f && wheel < 2.5f);
		// Expected instant speed is the distance over the poll interval scaled by 3600 × 1000; a 2
		// m wheel gives 6 m over 2122 ms, about 10179.
		assertEquals(3 * wheel * 3600f * 1000f / POLL, sensor.getValue(AntSensorBikeSpeed.CATEGORY_SPEED, DataType.INSTANT), 0.5f);
		// Only the three revolutions between samples add distance; the first sample's total of 10
		// only sets the starting point.
		assertEquals(3 * wheel, UserInfo.getUserInfoDataFloat("totalDistanceMeters") - before, 0.01f);
		assertEquals(1, timeSeriesRows(1));

		// a silent sensor dashes its speed but adds no distance (nor does connecting)
		idle(11000);
		assertEquals(app.getString(R.string.dashes), sensor.getReading(DataType.INSTANT));
		// The total distance is unchanged after the silence.
		assertEquals(3 * wheel, UserInfo.getUserInfoDataFloat("totalDistanceMeters") - before, 0.01f);

		// disconnected, it stays so while another sensor connects
		HwSensorController.disconnectSensor(HwSensorEnum.SENSOR_BIKE_SPEED);
		idle(0);
		assertEquals(SensorState.SENSOR_DISCONNECTED, sensor.getSensorState());
		// With the speed sensor gone, 0 comes back as the distance source.
		assertEquals(0, HwSensorController.getSensorForDataUpdateType(HwSensorType.DISTANCE));
		connect(HwSensorEnum.SENSOR_BIKE_CADENCE);
		// Connecting the cadence sensor does not bring the disconnected speed sensor back.
		assertEquals(SensorState.SENSOR_DISCONNECTED, sensor.getSensorState());
	}

	@Test
	public void footPodGivesDistanceRunCadenceAndSteps() throws Exception {
		HwSensor sensor = connect(HwSensorEnum.SENSOR_STRIDE);
		float before = UserInfo.getUserInfoDataFloat("totalDistanceMeters");
		// the pod's totals before this session only set where it starts
		WFFootpodData d = new WFFootpodData();
		// These first totals are not added: only later changes count.
		d.accumulatedDistance = 500f;
		d.accumulatedStride = 400;
		feed(16, d);
		d = new WFFootpodData();
		d.accumulatedDistance = 512.5f;
		d.accumulatedStride = 410;
		d.instantaneousSpeed = 2.5f;
		d.cadence = 84;
		d.timestamp = now;
		feed(16, d);
		// Worked numbers: 512.5 - 500 = 12.5 m of distance, and 410 - 400 = 10 steps.
		assertEquals(12.5f, UserInfo.getUserInfoDataFloat("totalDistanceMeters") - before, 0.01f);
		assertEquals("84", UserInfo.getUserInfoDataString("intCadenceRate"));
		assertEquals("10", UserInfo.getUserInfoDataString("totalSteps"));
		// 2.5 m/s × 3600 = 9000 per hour, and pace is 60 / 9000 ≈ 0.00667.
		assertEquals(60f / 9000f, sensor.getValue(AntSensorFootPod.CATEGORY_PACE, DataType.INSTANT), 1e-6f);
		assertEquals(1, timeSeriesRows(1));
	}

	@Test
	public void cadenceComesFromTheHighestSensorAndPowerFromThePowerMeter() throws Exception {
		connect(HwSensorEnum.SENSOR_BIKE_CADENCE);
		WFBikeCadenceData c = new WFBikeCadenceData();
		c.instantCrankRPM = 80;
		c.timestamp = now;
		feed(4, c);
		assertEquals("80", UserInfo.getUserInfoDataString("intCadenceRate"));

		connect(HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE);
		// After the speed-and-cadence sensor connects, it supplies bike cadence instead of the
		// cadence-only sensor, so its 90 replaces 80.
		assertEquals(HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE, HwSensorController.getSensorForDataUpdateType(HwSensorType.BIKE_CADENCE));
		WFBikeSpeedCadenceData sc = new WFBikeSpeedCadenceData();
		sc.instantCrankRPM = 90;
		sc.cadenceTimestamp = now;
		sc.speedTimestamp = now;
		sc.accumWheelRevolutions = 5;
		feed(8, sc);
		assertEquals("90", UserInfo.getUserInfoDataString("intCadenceRate"));

		connect(HwSensorEnum.SENSOR_BIKE_POWER);
		WFBikePowerData p = new WFBikePowerData();
		p.ulAveragePower = 250;
		p.ucInstCadence = 95;
		p.timestamp = now;
		feed(1, p);
		assertEquals("250", UserInfo.getUserInfoDataString("intPowerRate"));
		// The power meter connected last sets cadence to its 95 alongside power 250.
		assertEquals("95", UserInfo.getUserInfoDataString("intCadenceRate"));
		// Three rows, one for each of the three samples.
		assertEquals(3, timeSeriesRows(3));
	}

	@Test
	public void wheelDistanceIsTheSessionsAndAWrappedTimestampGivesNoSpeed() {
		HwSensor speed = connect(HwSensorEnum.SENSOR_BIKE_SPEED);
		HwSensor speedCadence = connect(HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE);
		wheel(100, false);
		wheel(103, false);
		// Both sensors are reset after 100 → 103, so only the later 2 + 2 revolutions count toward
		// each sensor's distance.
		speed.reset();
		speedCadence.reset();
		wheel(105, false);
		wheel(107, true);
		// The last sample added 2 revolutions, so half of LAST_DISTANCE is one wheel revolution.
		float wheel = speed.getValue(AntSensorBikeSpeed.CATEGORY_SPEED, DataType.LAST_DISTANCE) / 2;
		assertEquals(4 * wheel, speed.getValue(AntSensorBikeSpeed.CATEGORY_DISTANCE, DataType.COUNT), 0.01f);
		assertEquals(4 * wheel, speedCadence.getValue(AntSensorBikeSpeedCadence.CATEGORY_DISTANCE, DataType.COUNT), 0.01f);
		// Minimum speeds above zero show that the wrapped sample added no zero or negative speed
		// to either sensor.
		assertTrue(speed.getValue(AntSensorBikeSpeed.CATEGORY_SPEED, DataType.MIN) > 0);
		assertTrue(speedCadence.getValue(AntSensorBikeSpeedCadence.CATEGORY_SPEED, DataType.MIN) > 0);
	}

	/** The same wheel on both speed sensors; wrapped: their timestamp went round to a small value. */
	private void wheel(long revs, boolean wrapped) {
		WFBikeSpeedData s = new WFBikeSpeedData();
		WFBikeSpeedCadenceData sc = new WFBikeSpeedCadenceData();
		// The same revolution count goes to both sensors, so their distances can be compared.
		s.accumWheelRevolutions = sc.accumWheelRevolutions = revs;
		// A wrapped sample carries the small value POLL with the overflow flag set; otherwise it
		// carries the current clock.
		s.timestamp = sc.speedTimestamp = wrapped ? POLL : now;
		s.timestampOverflow = sc.speedTimestampOverflow = wrapped;
		// Queued without idling, so the single idle inside the following feed passes both samples
		// in one poll and advances now once.
		WFHardwareConnector.feed(2, s);
		feed(8, sc);
	}

	@Test
	public void powerMeterResetClearsItsCadenceStatistics() {
		HwSensor sensor = connect(HwSensorEnum.SENSOR_BIKE_POWER);
		power(95);
		sensor.reset();
		power(80);
		// Had the reset not cleared the cadence statistics, the average would be (95 + 80) / 2 =
		// 87.5 and the maximum 95; both are 80.
		assertEquals(80f, sensor.getValue(AntSensorBikePower.CATEGORY_CADENCE, DataType.AVERAGE), 0.01f);
		assertEquals(80f, sensor.getValue(AntSensorBikePower.CATEGORY_CADENCE, DataType.MAX), 0.01f);
	}

	private void power(int cadence) {
		WFBikePowerData p = new WFBikePowerData();
		p.ulAveragePower = 200;
		p.ucInstCadence = (short) cadence;
		p.timestamp = now;
		feed(1, p);
	}

	@Test
	public void installingTheAntServiceWithNoConnectorOpensTheStore() {
		// With ANT support off, the sensor has no connector, and installSupportingService starts
		// an activity whose data URI begins with "market:".
		WFHardwareConnector.setAntSupport(false);
		HwSensor sensor = HwSensorController.getSensor(HwSensorEnum.SENSOR_BIKE_SPEED, app);
		sensor.connectHardware(null);
		sensor.installSupportingService();
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market:"));
	}

	@Test
	public void radioOffReachesSensorDataManagerWhichRetriesTheSensorsOnTheRadio() {
		HwSensor sensor = connect(HwSensorEnum.SENSOR_STRIDE);
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// Registers an activity with SensorDataManager, whose toast the test checks below.
		SensorDataManager.getInstance().registerUI(activity);

		AntInterface.radioOff();
		// One poll interval after the radio goes off, the sensor is disconnected and the toast
		// shows antDisabled followed by tryingAgain.
		idle(POLL);
		assertEquals(SensorState.SENSOR_DISCONNECTED, sensor.getSensorState());
		assertEquals(app.getString(R.string.antDisabled) + ". " + app.getString(R.string.tryingAgain),
				ShadowToast.getTextOfLatestToast());

		// After a further 3000 ms plus one poll interval, the sensor is connected again and
		// reports a device id other than the NA text.
		idle(3000 + POLL);
		assertEquals(SensorState.SENSOR_CONNECTED, sensor.getSensorState());
		assertNotEquals(app.getString(R.string.NA), sensor.getDeviceId());
	}
}
