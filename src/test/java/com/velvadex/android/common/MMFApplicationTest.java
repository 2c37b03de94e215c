/*
 * Checks what logout and application exit change in the shared user state. setUp drops any
 * UserInfo kept by an earlier test and builds a fresh one. The tests then compare the tracking
 * string, the login fields and the stored recording flag before and after each call.
 */
package com.velvadex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.velvadex.android.sensor.gps.GpsManager;
import com.velvadex.android.storage.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MMFApplicationTest {

	@Before
	public void setUp() {
		// a UserInfo left by an earlier test holds that test's preferences
		UserInfo.releaseInstance();
		// init() after releaseInstance() creates the UserInfo this test uses.
		UserInfo.init();
	}

	@Test
	public void logoutForgetsTheUser() {
		UserInfo.setIsLoggedIn(true);
		UserInfo.setUserName("runner");
		UserInfo.setUserId("42");
		// The tracking string is rebuilt from UserInfo and ends with a bar and the user id, here
		// |42.
		MMFApplication.updateTrackingInfo();
		assertTrue(MMFApplication.getTrackingInfo().endsWith("|42"));

		// The activity is only built, not created, so logout gets a page that was never shown.
		MMFApplication.logout(Robolectric.buildActivity(Activity.class).get());

		assertFalse(UserInfo.getIsLoggedIn());
		assertEquals("", UserInfo.getUserName());
		// After logout the tracking string names a guest in place of the user id.
		assertTrue(MMFApplication.getTrackingInfo().endsWith("|guest"));
	}

	@Test
	public void exitStopsTheRecordingAndWritesUserInfoOut() throws Exception {
		// A recording is started in the timer, the stats and the GPS manager, so exit has
		// something to stop.
		RecordTimer.getInstance().onStartRoute(null);
		StatsDataManager.getInstance().onStartRoute();
		GpsManager.getInstance().start();

		((MMFApplication) RuntimeEnvironment.getApplication()).exitApplication();

		// The stats are disconnected as soon as exitApplication returns.
		assertFalse(StatsDataManager.getInstance().isConnectedStats());
		SharedPreferences prefs = MMFApplication.context.getSharedPreferences(UserInfo.PREFS_NAME, Context.MODE_PRIVATE);
		// The stored flag is written later, so the loop polls up to about 5 s; the default true
		// means a missing key still counts as recording.
		for (int i = 0; i < 250 && prefs.getBoolean("isRecordingWorkout", true); i++) {
			Thread.sleep(20);
		}
		assertFalse(prefs.getBoolean("isRecordingWorkout", true));
	}
}
