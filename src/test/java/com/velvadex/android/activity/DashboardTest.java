/*
 * Drives the Dashboard under Robolectric. Logged-out taps on the feature buttons must show a login
 * prompt instead of starting a screen. A link in the sign-in page that uses the app scheme must
 * log in. The options menu must offer login or logout by state. Back must quit, or ask first while
 * a workout is recording. Result codes from a child screen must pick the home screen's next step.
 * Login and recording state are read and set through UserInfo, and each step launches a fresh
 * Dashboard through the shared screen test base.
 */
package com.velvadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;

import com.velvadex.android.R;
import com.velvadex.android.api.MMFAPIWebView;
import com.velvadex.android.storage.UserInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's gates, sign-in, menu, Back and child result codes.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends ScreenTestCase {
	/**
	 * The tests look up options menu items by these ids, so they must equal the ids the Dashboard
	 * and Settings menus add.
	 */
	private static final int MENU_QUIT = 0xFA000001;
	private static final int MENU_WORKOUT_SETUP = 0xFA000003;
	private static final int MENU_LOGIN = 0xFA000004;
	private static final int MENU_LOGOUT = 0xFA000005;

	@Test
	public void loggedOutFeaturesPromptForLoginWhoseButtonOpensSignIn() {
		Dashboard dashboard = launchDashboard();
		// Each of these buttons must answer a logged-out tap with the login prompt.
		int[] gated = { R.id.btnRecordWorkout, R.id.btnLogWorkout, R.id.btnTraining, R.id.btnRoutes, R.id.btnProfile,
				R.id.btnLive, R.id.btnFriends, R.id.btnNutrition };
		for (int id : gated) {
			dashboard.findViewById(id).performClick();
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(prompt.isShowing());
			assertEquals(dashboard.getString(R.string.loginRegTitle), shadowOf(prompt).getTitle().toString());
			// No started activity shows that the tap stopped at the prompt.
			assertNull(shadowOf(dashboard).getNextStartedActivity());
			// Dismissed so the prompts do not pile up; the last one is still returned as the
			// latest dialog below.
			prompt.dismiss();
		}

		// BUTTON1 is the positive button. Idling the main looper runs work posted by the click
		// before the started activity is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebViewWindow signIn = next(dashboard, WebViewWindow.class);
		// The positive button must open the web window on the login URL.
		assertEquals(MMFAPIWebView.getLoginUrl(), shadowOf((WebView) signIn.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void signInPageLinkLogsInAndReturnsToDashboard() throws Exception {
		// The account is created on the local server first, so the link it returns carries an id
		// to compare with the user id stored after login.
		long id = server.addAccount("ann", "secret");
		Dashboard dashboard = launchDashboard();
		WebViewWindow.showLogin(dashboard);
		WebViewWindow signIn = next(dashboard, WebViewWindow.class);
		WebView webView = (WebView) signIn.findViewById(R.id.webView);

		// the page's form, as the user would send it, answers with the app's login link
		String page;
		// The page is fetched directly with the form fields in the query, since the test reads the
		// link from the page's HTML rather than from the WebView.
		try (InputStream in = new URL(server.getMowebEndpoint() + "/registration.html?username=ann&password=secret").openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Finds the first href using the app's scheme; group 1 is the link without its quotes.
		Matcher link = Pattern.compile("href=\"(" + signIn.getString(R.string.app_scheme) + ":[^\"]+)\"").matcher(page);
		assertTrue(page, link.find());
		// Giving the link to the WebViewClient as a navigation is what logs in; true means the
		// client handled it instead of letting the WebView load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));

		assertTrue(UserInfo.getIsLoggedIn());
		assertEquals("ann", UserInfo.getUserName());
		assertEquals(id, UserInfo.getUserIdAsLong().longValue());
		// After login the sign-in window starts the Dashboard again.
		Intent home = shadowOf(signIn).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void menuLogsOutQuitsAndOpensWorkoutSetup() {
		// Logged in before launch, so the menu built is the logged-in one, with quit and no login
		// item.
		logIn();
		Dashboard dashboard = launchDashboard();
		RoboMenu menu = new RoboMenu(dashboard);
		// Building the options menu into a RoboMenu lets items be found and selected without a
		// real panel.
		dashboard.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNotNull(menu.findItem(MENU_QUIT));
		assertNull(menu.findItem(MENU_LOGIN));

		dashboard.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(MENU_WORKOUT_SETUP));
		assertEquals(RecordSetup.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

		// Logout clears the login, finishes the Dashboard and starts the sign-in web window.
		dashboard.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(MENU_LOGOUT));
		assertFalse(UserInfo.getIsLoggedIn());
		assertTrue(dashboard.isFinishing());
		next(dashboard, WebViewWindow.class);

		// A freshly launched, logged-out Dashboard offers login, and quit still finishes it.
		dashboard = launchDashboard();
		menu = new RoboMenu(dashboard);
		dashboard.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNotNull(menu.findItem(MENU_LOGIN));
		dashboard.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(MENU_QUIT));
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void backQuitsWithToastOrAsksWhileRecording() {
		Dashboard dashboard = launchDashboard();
		// While not recording, Back finishes at once and shows the quitting toast.
		dashboard.onBackPressed();
		assertTrue(dashboard.isFinishing());
		assertEquals(dashboard.getString(R.string.quitting), ShadowToast.getTextOfLatestToast());

		// The recording flag is set before launch; Back then asks for confirmation instead of
		// finishing.
		UserInfo.setUserInfoDataBoolean("isRecordingWorkout", true);
		dashboard = launchDashboard();
		dashboard.onBackPressed();
		assertFalse(dashboard.isFinishing());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dashboard.getString(R.string.quitDuringWorkout), shadowOf(confirm).getMessage().toString());
		// BUTTON2 is the negative button. After the looper idles, it finishes the Dashboard and
		// clears the recording flag.
		confirm.getButton(DialogInterface.BUTTON2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dashboard.isFinishing());
		assertFalse(UserInfo.getUserInfoDataBoolean("isRecordingWorkout"));
	}

	@Test
	public void childResultCodesRecordOpenSettingsReloginAndQuit() {
		logIn();
		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnSettings).performClick();
		// Peeked rather than taken, so next can still consume the Settings start while this intent
		// is kept as the request for receiveResult.
		Intent settingsIntent = shadowOf(dashboard).peekNextStartedActivity();
		Settings settings = next(dashboard, Settings.class);

		// a child's menu asks the home screen for the next step through its result code
		RoboMenu menu = new RoboMenu(settings);
		settings.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(MENU_WORKOUT_SETUP));
		// Selecting workout setup in Settings finishes it with a result code for the Dashboard.
		assertTrue(settings.isFinishing());
		// Passing Settings' result code back as the result of the settings request must make the
		// Dashboard open workout setup.
		shadowOf(dashboard).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
		assertEquals(RecordSetup.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

		// Result code 4 reopens Settings, 5 logs out and opens the sign-in window, and 6 below
		// finishes the Dashboard.
		shadowOf(dashboard).receiveResult(settingsIntent, 4, null);
		assertEquals(Settings.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		shadowOf(dashboard).receiveResult(settingsIntent, 5, null);
		assertFalse(UserInfo.getIsLoggedIn());
		assertEquals(WebViewWindow.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

		dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnSettings).performClick();
		// The intent started by the Settings button serves as the request this result answers.
		shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivity(), 6, null);
		assertTrue(dashboard.isFinishing());
	}
}
