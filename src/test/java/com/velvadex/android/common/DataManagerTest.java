/*
 * Checks that an auto-pause override keeps the recording running while the speed stays at zero,
 * with an NTP clock offset stored first. Recording, the NTP clock and the auto-pause preference
 * live in shared singletons and preferences, so tearDown stops the recording, turns the preference
 * off and drops the cached NTP instance.
 */
package com.velvadex.android.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.time.NtpSystemTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	/**
	 * Nulls the private static instance field by reflection so no NTP clock built earlier, with
	 * other stored values, is reused.
	 */
	private static void resetNtpSystemTime() throws Exception {
		Field instance = NtpSystemTime.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void tearDown() throws Exception {
		StatsDataManager.getInstance().onStopRoute();
		RecordTimer.getInstance().onStopRoute();
		UserInfo.setUserInfoDataBoolean("useAutoPause", false);
		resetNtpSystemTime();
	}

	@Test
	public void autoPauseOverrideHoldsOffAutoPauseWhenTheNtpClockDiffers() throws Exception {
		// the NTP clock is an hour behind the device clock
		MMFApplication.context.getSharedPreferences("ntpSystemTime", Context.MODE_PRIVATE).edit()
				.putLong("lastSystemClockDiff", 3600000L).commit();
		// The cached instance is cleared after writing, so a clock created from now on can see the
		// new offset.
		resetNtpSystemTime();
		UserInfo.setUserInfoDataBoolean("useAutoPause", true);
		StatsDataManager stats = StatsDataManager.getInstance();
		// The timer starts the route before the stats do, the same order in which tearDown stops
		// them in reverse.
		RecordTimer.getInstance().onStartRoute(null);
		stats.onStartRoute();

		// standing still
		for (int i = 0; i < DataManager.MOVING_AVG_SIZE; i++) {
			// Filling all MOVING_AVG_SIZE samples with speed 0 makes the moving average full and
			// zero, which the auto-pause check needs.
			stats.updateSpeedStat(0f, 1000, 1000);
		}
		stats.updateAutoPause();
		assertTrue(RecordTimer.isAutoPaused());

		// The override lifts the pause at once, without waiting for the next update.
		RecordTimer.autoPauseOverride();
		assertFalse(RecordTimer.isAutoPaused());
		// within the 30 s of the override, still standing
		stats.updateAutoPause();
		assertFalse(RecordTimer.isAutoPaused());
	}
}
