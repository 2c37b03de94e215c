/*
 * Tests UserManager against StubServer with a signed-in account. getUserSummary fetches a summary
 * asynchronously and caches it, and getUserSummaryCached then answers even with the server
 * stopped. isUserPremium answers from what is cached and starts a background refresh, so a change
 * on the server appears only after that refresh. setUp clears the SettingsDatabase instance,
 * registers the account and its credentials in UserInfo and clears user data, so each test starts
 * with nothing cached.
 */
package com.velvadex.android.dal.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.settings.SettingsDatabase;
import com.velvadex.android.server.StubServer;
import com.velvadex.android.storage.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * User summary fetched from the API and cached in settings.db; premium status.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

	private StubServer server;
	private long userId;

	/**
	 * Holds whichever callback arrives; the fetch helper polls these two fields until one of them
	 * is set.
	 */
	private static class Summary implements UserManager.UserSummaryCallback {
		UserSummary data;
		Integer error;

		public void onDataReceived(UserSummary data) {
			this.data = data;
		}

		public void onDataError(int status) {
			error = status;
		}
	}

	@Before
	public void setUp() {
		// Clears the stored SettingsDatabase instance before any manager uses it in this test.
		SettingsDatabase.testSetInstance(null);
		server = StubServer.start();
		MMFApplication.apiEndpoint = server.getApiEndpoint();
		userId = server.addAccount("ann", "secret");
		UserInfo.setUserName("ann");
		UserInfo.setPassword("secret");
		UserInfo.setIsLoggedIn(true);
		// Clearing user data is what makes the first cached lookup in each test return null.
		new UserManager().clearUserData();
	}

	@After
	public void tearDown() {
		server.stop();
		MMFApplication.apiEndpoint = null;
	}

	private static UserSummary fetch(Long userId) throws InterruptedException {
		Summary summary = new Summary();
		new UserManager().getUserSummary(userId, summary);
		long end = System.currentTimeMillis() + 10000;
		// Idles the main looper so the callback can be delivered, and stops after ten seconds if
		// neither field is set.
		while (summary.data == null && summary.error == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checked before returning, so a server error fails here instead of surfacing later as a
		// null summary.
		assertNull(summary.error);
		return summary.data;
	}

	@Test
	public void userSummaryFetchedAndCached() throws Exception {
		UserManager userManager = new UserManager();
		// Nothing has been fetched yet, so the cache gives null.
		assertNull(userManager.getUserSummaryCached(userId));

		UserSummary summary = fetch(userId);
		assertEquals(Long.valueOf(userId), summary.getUserId());
		assertEquals(170, summary.getWeight().doubleValue(), 1e-9);
		assertEquals(70, summary.getHeight().intValue());
		assertEquals("M", summary.getSex());
		assertEquals("1980-01-01", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(summary.getBirthdate()));

		// within the hour the cache answers, without the server
		server.stop();
		// With the server stopped, the cached weight of 170 still comes back.
		assertEquals(170, userManager.getUserSummaryCached(userId).getWeight().doubleValue(), 1e-9);
		// The fetch helper fails on an error status, so this succeeds only if getUserSummary is
		// answered from the cache without reaching the stopped server.
		assertNotNull(fetch(userId));
	}

	@Test
	public void premiumStatusFollowsTheServer() throws Exception {
		UserManager userManager = new UserManager();
		// nothing cached: the default answers, and a refresh starts
		assertFalse(userManager.isUserPremium(false));
		long end = System.currentTimeMillis() + 10000;
		// The refresh is taken as finished once a premium key is stored; the loop polls for it for
		// up to ten seconds.
		while (userManager.getUserPremiumOauthKey() == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// After that refresh, the stored answer follows the server, which has not marked the
		// account premium.
		assertFalse(userManager.isUserPremium(true, false));

		// Only the server changes here, so the very next call still answers false from the cache,
		// and that call starts another refresh.
		server.setPremium(userId, true);
		assertFalse(userManager.isUserPremium(false));
		end = System.currentTimeMillis() + 10000;
		// Polls until the refreshed value turns true, giving up after ten seconds so the assertion
		// below reports the failure.
		while (!userManager.isUserPremium(false, false) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(userManager.isUserPremium(false, false));
	}
}
