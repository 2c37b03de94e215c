package com.velvadex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.server.StubServer;
import com.velvadex.android.storage.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordTimerTest {

	private StubServer server = StubServer.start();

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@After
	public void tearDown() {
		UserInfo.setLiveTracking(false);
		UserInfo.logout();
		MMFApplication.apiEndpoint = null;
		server.stop();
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
		SaveManager.updateLocalId();

		RecordTimer timer = RecordTimer.getInstance();
		timer.onStartRoute(null);
		await(() -> !Utils.isEmpty(UserInfo.getLiveTrackingKey()));
		final StubServer.Track track = server.getTrack(UserInfo.getLiveTrackingKey());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		await(() -> track.uploads.size() == 1);

		timer.onStopRoute();
		await(() -> !track.open);
		assertEquals(2, track.uploads.size());
		assertFalse(RecordTimer.isRecordingWorkout());
	}
}
