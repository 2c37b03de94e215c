/*
 * Runs whole recordings under Robolectric. The home screen's Record button opens RecordSetup, and
 * its action button starts RecordTimer and opens RecordWorkout. runNorth then feeds GPS fixes
 * through the shadow LocationManager, moving the main looper five seconds per fix, while heartRate
 * pushes strap samples through WFHardwareConnector. Results are read from the distance in
 * UserInfo, the shown time and stats, the route stored by WorkoutManager, and the workout the stub
 * server receives. Recording state lives in singletons, so freshRecordingParts clears them before
 * each test and again to act out a process restart. Social posts are counted from log lines.
 */
package com.velvadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.ralrevio.api.WFHardwareConnector;
import com.ralrevio.api.data.WFHeartrateData;
import com.velvadex.android.R;
import com.velvadex.android.activity.format.CaloriesFormat;
import com.velvadex.android.common.RecordTimer;
import com.velvadex.android.common.SensorDataManager;
import com.velvadex.android.common.StatsDataManager;
import com.velvadex.android.dal.user.UserManager;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.gps.GpsManager;
import com.velvadex.android.sensor.gps.KalmanFilter;
import com.velvadex.android.socialutils.SocialConnect;
import com.velvadex.android.socialutils.SocialProviderFactory;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.voice.VoiceFeedbackManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * A recording from the home screen's Record button: setup, GPS fixes through the
 * LocationManager and a heart-rate strap, the shown stats, pause, Finish and Save, social posts.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordWorkoutTest extends ScreenTestCase {
	/**
	 * Base for fix timestamps: fix i is stamped i × 5 s after the test object was built.
	 */
	private final long start = System.currentTimeMillis();

	@Before
	public void freshRecordingParts() throws Exception {
		// these singletons hold the context of an earlier test's application
		RecordTimer.testResetInstance();
		StatsDataManager.testResetInstance();
		SensorDataManager.testResetInstance();
		VoiceFeedbackManager.testSetInstance(null);
		for (String singleton : new String[] { GpsManager.class.getName(), DataEventBus.class.getName(),
				KalmanFilter.class.getName(), "com.velvadex.android.dal.workouts.WorkoutDatabase" }) {
			// Each class keeps its singleton in a static field named instance. Setting it to null
			// through reflection drops the object built with an earlier application.
			Field instance = Class.forName(singleton).getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** GPS fixes 22 m apart every 5 s, heading north: fixes from to until. */
	private void runNorth(int from, int until) {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (int i = from; i < until; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			// Each index adds 0.0002 degrees of latitude, about 22 m. Fixes 0 to 5 therefore span
			// five steps, roughly 111 m.
			fix.setLatitude(30.2700 + i * 0.0002);
			fix.setLongitude(-97.7400);
			fix.setAccuracy(5);
			fix.setTime(start + i * 5000L);
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locationManager).simulateLocation(fix);
			// The looper moves 5 s per fix, so the six fixes of runNorth(0, 6) account for the
			// 0:00:30 checked later.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
	}

	/** Signs in and opens the workout setup from the home screen. */
	private RecordSetup openSetup() {
		logIn();
		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnRecordWorkout).performClick();
		return next(dashboard, RecordSetup.class);
	}

	@Test
	public void recordingTracksGpsAndFinishOpensRecordFinish() throws Exception {
		RecordSetup setup = openSetup();
		// the setup fetches the user summary for the calorie estimate
		await(() -> new UserManager().getUserSummaryCached(userId) != null);
		// Starting must take a new local id, so the id is read before and after the tap to show
		// that it changed.
		long previousId = SaveManager.getLocalId();
		setup.findViewById(R.id.btnAction).performClick();
		assertTrue(RecordTimer.isRecordingWorkout());
		final long localId = SaveManager.getLocalId();
		assertNotEquals(previousId, localId);
		RecordWorkout record = next(setup, RecordWorkout.class);

		// a heart-rate strap, switched on as the sensor settings do
		Context context = RuntimeEnvironment.getApplication();
		// SensorDataManager becomes the strap's listener before the connect call, so the samples
		// fed after it reach the recording.
		HwSensorController.getSensor(HwSensorEnum.SENSOR_HEARTRATE, context).setFeedbackListener(SensorDataManager.getInstance());
		HwSensorController.getInstance().connectSensor(HwSensorEnum.SENSOR_HEARTRATE, context);
		// 120 bpm for the first three fixes and 140 for the next three give the 120 minimum, 140
		// maximum and 130 average the server copy is checked for.
		heartRate(120);
		runNorth(0, 3);
		heartRate(140);
		runNorth(3, 6);

		float meters = UserInfo.getUserInfoDataFloat("totalDistanceMeters");
		// Five steps of about 22 m give about 111 m; the bounds leave room on either side.
		assertTrue("distance " + meters, meters > 80 && meters < 130);
		assertEquals(record.getString(R.string.dashes), ((TextView) record.findViewById(R.id.tvHeartRate)).getText().toString());
		assertEquals("0:00:30", ((TextView) record.findViewById(R.id.tvTime)).getText().toString());
		assertTrue(((TextView) record.findViewById(R.id.tvDistance)).getText().toString().startsWith("0.0"));
		final WorkoutManager workoutManager = new WorkoutManager(context);
		// Route points are stored off the main thread, so the test waits until at least five of
		// the six fixes are there.
		await(() -> workoutManager.getRouteLocationsBlocking(localId).size() >= 5);

		// The first tap pauses and turns the button into Resume; the second tap resumes.
		record.findViewById(R.id.btnPause).performClick();
		assertTrue(RecordTimer.isUserPaused());
		assertEquals(record.getString(R.string.resume), ((TextView) record.findViewById(R.id.btnPause)).getText().toString());
		record.findViewById(R.id.btnPause).performClick();
		assertFalse(RecordTimer.isRecordingPaused());

		record.findViewById(R.id.btnFinish).performClick();
		assertFalse(RecordTimer.isRecordingWorkout());
		assertTrue(record.isFinishing());
		Intent finish = shadowOf(record).getNextStartedActivity();
		assertEquals(RecordFinish.class.getName(), finish.getComponent().getClassName());
		WorkoutInfo workout = (WorkoutInfo) finish.getSerializableExtra(RecordFinish.WORKOUT_INFO_KEY);
		assertEquals(localId, workout.getLocalId().longValue());
		assertEquals(meters, workout.getDistanceMeters(), 0.01);
		// The 30 s is the looper time of six fixes. The pause and resume happen without the clock
		// moving, so they add nothing.
		assertEquals(30, workout.getTimeTaken().intValue());
		assertEquals(WorkoutManager.getSavedWorkoutActivityId(), workout.getActivityTypeId().intValue());
		assertTrue(workout.getCaloriesBurned() > 0);
		// The extra defaults to true here, so this passes only if RecordWorkout put false in the
		// intent.
		assertFalse(finish.getBooleanExtra(RecordFinish.LEARN_BAD_GPS_KEY, true));

		// the average speed at the last fix, 25 s in, in mph for the API
		assertEquals(meters / 25 * 3600 / 1609.344, workout.getAvgSpeed(), 0.2);

		// Save with Facebook on and Twitter off, decline the rating prompt: the server holds the
		// workout, its detail opens and Facebook gets the finished workout
		SocialConnect.getInstance().authorizeForPublish(SocialProviderFactory.Provider.FACEBOOK);
		// Both networks are authorised, and only the Facebook row is tapped on the finish screen,
		// which is why no Twitter post is expected at the end.
		SocialConnect.getInstance().authorizeForPublish(SocialProviderFactory.Provider.TWITTER);
		RecordFinish finishScreen = Robolectric.buildActivity(RecordFinish.class, finish).setup().get();
		finishScreen.findViewById(R.id.facebookRow).performClick();
		finishScreen.findViewById(R.id.saveButton).performClick();
		// The negative button declines the prompt. Idling the looper then runs the save's
		// follow-up before the detail screen is looked for.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WorkoutDetail detail = next(finishScreen, WorkoutDetail.class);
		assertEquals(new CaloriesFormat().format(workout.getCaloriesBurned()), rowExtra(detail, detail.getString(R.string.calories)));
		await(() -> server.getWorkouts(userId).size() == 1);
		Map<String, Object> saved = server.getWorkouts(userId).get(0);
		assertEquals("30", saved.get("time_taken"));
		// Distance reaches the server in miles, meters / 1609.344; for example, 111 m is about
		// 0.069 mi.
		assertEquals(meters / 1609.344, Double.parseDouble((String) saved.get("distance")), 1e-4);
		assertEquals(workout.getCaloriesBurned().toString(), saved.get("calories_burned"));
		assertEquals("130", saved.get("avg_hr"));
		assertEquals("120", saved.get("min_hr"));
		assertEquals("140", saved.get("max_hr"));
		// avg_speed must be the exact string form of the workout's own value, unlike the 0.2 mph
		// tolerance used above.
		assertEquals(workout.getAvgSpeed().toString(), saved.get("avg_speed"));
		await(() -> posts("facebook") == 1);
		assertEquals(0, posts("twitter"));
	}

	@Test
	public void recordingIsPickedUpAfterTheAppRestarts() throws Exception {
		RecordSetup setup = openSetup();
		setup.findViewById(R.id.btnAction).performClick();
		next(setup, RecordWorkout.class);
		// Three fixes give two steps of about 22 m and 15 s on the looper.
		runNorth(0, 3);
		float meters = UserInfo.getUserInfoDataFloat("totalDistanceMeters");
		assertTrue(meters > 0);

		// the process ends with its GPS listener and event bus; the stored recording is opened again
		GpsManager.getInstance().stop();
		// Calling the @Before method again clears the singletons as a new process would. UserInfo
		// is not reset, so what it stored survives.
		freshRecordingParts();
		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnRecordWorkout).performClick();
		// With a recording still stored, Record now goes straight to RecordWorkout instead of
		// RecordSetup.
		RecordWorkout record = next(dashboard, RecordWorkout.class);
		runNorth(3, 6);
		// Fixes 3 to 5 add at least two more steps of about 22 m, about 44 m, hence more than 40 m
		// over the earlier total.
		assertTrue(UserInfo.getUserInfoDataFloat("totalDistanceMeters") > meters + 40);
		// 15 s before the restart plus 15 s after it give 0:00:30, so the recorded time carries
		// over.
		assertEquals("0:00:30", ((TextView) record.findViewById(R.id.tvTime)).getText().toString());
	}

	/** A sample from the heart-rate strap, taken at the ANT connector's next poll. */
	private static void heartRate(int bpm) {
		WFHeartrateData sample = new WFHeartrateData();
		sample.computedHeartrate = bpm;
		sample.timestamp = System.currentTimeMillis();
		WFHardwareConnector.feed(32, sample);
	}

	/** The posts that the social stand-in wrote to the log for a provider. */
	private static long posts(String provider) {
		// Counts ShadowLog entries whose message starts with "Post to " plus the provider, for
		// example "Post to twitter".
		return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("Post to " + provider)).count();
	}

	@Test
	public void socialPostWhenTheIntervalIsCrossed() throws Exception {
		RecordSetup setup = openSetup();
		SocialProviderFactory.Provider twitter = SocialProviderFactory.Provider.TWITTER;
		// Twitter is authorised and set to post on a time interval of frequency 1, all before the
		// recording is started.
		SocialConnect.getInstance().authorizeForPublish(twitter);
		UserInfo.setSocialAllowPost(twitter, true);
		UserInfo.setSocialPostOnInterval(twitter, true);
		UserInfo.setSocialPostOnIntervalUnit(twitter, "time");
		UserInfo.setSocialPostOnIntervalFrequency(twitter, 1);
		setup.findViewById(R.id.btnAction).performClick();
		next(setup, RecordWorkout.class);

		// Twelve fixes move the looper 60 s with no post logged. Two more reach 70 s and exactly
		// one post appears, so the interval is crossed between those points.
		runNorth(0, 12);
		assertEquals(0, posts("twitter"));
		runNorth(12, 14);
		assertEquals(1, posts("twitter"));
	}
}
