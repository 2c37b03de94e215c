/*
 * Drives live tracking from start to end through RecordTimer against the stub server. The test
 * logs in, turns on live tracking and starts a recording, then waits for the tracking key. It
 * stores GPS fixes and moves the main looper's clock so the timer's scheduled upload runs. Finally
 * it stops the recording and checks the last upload and the disconnect. Background work is waited
 * for by polling with the main looper idled.
 */
package com.velvadex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.TimeSeries;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.server.StubServer;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.time.NtpSystemTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordTimerTest {

	/**
	 * JUnit creates a new test instance for each test, so each test gets its own running server.
	 */
	private StubServer server = StubServer.start();

	/**
	 * Polls up to 250 times at 20 ms (about 5 s), idling the main looper each round so callbacks
	 * posted to it run, then asserts the condition.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@After
	public void tearDown() {
		// Live tracking and the login are stored in UserInfo, and the endpoint is a static field,
		// so all are reset before the server stops.
		UserInfo.setLiveTracking(false);
		UserInfo.logout();
		MMFApplication.apiEndpoint = null;
		server.stop();
	}

	/**
	 * Stores one fix stamped with the NTP clock's time and waits until the stored location count
	 * grows. It returns that time in milliseconds so the caller can predict the uploaded line.
	 */
	private static long addFix(long localId, double longitude) throws InterruptedException {
		Location location = new Location("gps");
		location.setLatitude(42.36);
		location.setLongitude(longitude);
		long now = NtpSystemTime.getInstance().currentTimeMillis();
		final WorkoutManager manager = new WorkoutManager(MMFApplication.context);
		// The count is taken before the fix is added, because the write is not yet visible when
		// addTimeSeries returns.
		final int count = manager.getRouteLocationsBlocking(localId).size();
		manager.addTimeSeries(new TimeSeries(localId, now, 0L, null, null, null, null, null, location));
		await(() -> manager.getRouteLocationsBlocking(localId).size() > count);
		return now;
	}

	@Test
	public void liveTrackingStartsUploadsAndDisconnects() throws Exception {
		MMFApplication.apiEndpoint = server.getApiEndpoint();
		long id = server.addAccount("runner", "secret");
		UserInfo.setIsLoggedIn(true);
		UserInfo.setUserName("runner");
		UserInfo.setPassword("secret");
		UserInfo.setUserId(String.valueOf(id));
		UserInfo.setLiveTracking(true);
		long localId = SaveManager.updateLocalId();

		RecordTimer timer = RecordTimer.getInstance();
		timer.onStartRoute(null);
		// The tracking key appears in UserInfo only after the session request started by
		// onStartRoute has finished.
		await(() -> !Utils.isEmpty(UserInfo.getLiveTrackingKey()));
		final StubServer.Track track = server.getTrack(UserInfo.getLiveTrackingKey());

		long first = addFix(localId, -71.06);
		// Moving the main looper's clock 29 s forward lets the timer's scheduled upload send the
		// first fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		await(() -> track.uploads.size() == 1);
		// The uploaded time is the fix time in whole seconds, first / 1000.
		assertEquals("-71.06,42.36,0," + first / 1000 + "|", track.uploads.get(0));

		// a fix after the last periodic upload goes with the final one, sent after the timer's reset
		long last = addFix(localId, -70.06);
		// One more second passes without an upload, so the second fix waits for the final upload.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		timer.onStopRoute();
		// The stop sends the rest of the fixes and then disconnects, which closes the server's
		// track.
		await(() -> !track.open);
		assertEquals(2, track.uploads.size());
		assertEquals("-70.06,42.36,0," + last / 1000 + "|", track.uploads.get(1));
		assertFalse(RecordTimer.isRecordingWorkout());
	}
}
