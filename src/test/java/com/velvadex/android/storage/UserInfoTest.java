/*
 * Makes sure that rapid UserInfo writes, which pass through a writer thread, reach the shared
 * preferences file in order, so the last write to each key wins. Each test begins from a freshly
 * initialised UserInfo.
 */
package com.velvadex.android.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvadex.android.common.MMFApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

	@Before
	public void setUp() {
		// a UserInfo left by an earlier test holds that test's preferences
		UserInfo.releaseInstance();
		UserInfo.init();
	}

	@Test
	public void everyValueReachesTheSharedPreferencesInOrder() throws Exception {
		// the writes go through pooled messages that the writer thread reuses
		for (int i = 0; i < 200; i++) {
			// Twenty keys are each written ten times: key k is last written at i = 180 + k, so
			// key19 ends at 199.
			UserInfo.setUserInfoDataInt("key" + (i % 20), i);
		}
		UserInfo.setUserInfoDataString("last", "done");
		// The in-memory value is already current before the writer thread catches up.
		assertEquals(199, UserInfo.getUserInfoDataInt("key19"));

		SharedPreferences prefs = MMFApplication.context.getSharedPreferences(UserInfo.PREFS_NAME, Context.MODE_PRIVATE);
		// The "last" write comes after all the others, so once it appears the earlier writes
		// should be done. The loop waits up to 250 × 20 ms = 5 s.
		for (int i = 0; i < 250 && !"done".equals(prefs.getString("last", null)); i++) {
			Thread.sleep(20);
		}
		for (int k = 0; k < 20; k++) {
			assertEquals(180 + k, prefs.getInt("key" + k, -1));
		}
	}
}
