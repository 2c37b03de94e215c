/*
 * Passes client-scheme links to the web view's handler on a bare Activity and checks what it
 * stores in UserInfo and which activity it starts next. setUp logs out first so each test begins
 * with no user.
 */
package com.velvadex.android.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velvadex.android.activity.Dashboard;
import com.velvadex.android.api.MMFAPIWebView;
import com.velvadex.android.storage.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sign-in page's login link logs the user in and returns to the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class LoginCommandTest {

	private Activity page;

	@Before
	public void setUp() {
		UserInfo.logout();
		// A plain Activity is enough because the handler only needs a page it can start the next
		// activity from and finish.
		page = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void loginLinkStoresTheAccountAndShowsTheDashboard() {
		// The link's query fields map onto UserInfo: username, password and userId are stored, and
		// measurementUnits=metric turns English units off.
		assertTrue(MMFAPIWebView.handleClientSchemeRequest(page,
				"com.velvadex.android:login?username=ann&password=pw&userId=42&userKey=k1&age=30&sex=F&measurementUnits=metric"));

		assertTrue(UserInfo.getIsLoggedIn());
		assertEquals("ann", UserInfo.getUserName());
		assertEquals("pw", UserInfo.getPassword());
		assertEquals("42", UserInfo.getUserId());
		assertFalse(UserInfo.isEnglishUnits());
		Intent next = shadowOf(page).getNextStartedActivity();
		// The next started activity is the Dashboard, and the sign-in page finishes so it is not
		// left behind it.
		assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void otherActionsAreNotHandled() {
		// Any action other than login returns false and leaves the user logged out and the page
		// open.
		assertFalse(MMFAPIWebView.handleClientSchemeRequest(page, "com.velvadex.android:share?username=ann"));
		assertFalse(UserInfo.getIsLoggedIn());
		assertFalse(page.isFinishing());
	}
}
