/*
 * Runs the version check against a local stub server through a bare activity. One case reports a
 * minimum version above the app's, and the other a higher preferred version with a localised toast
 * announcement. The check helper builds the server reply and aims a new checker at the stub, while
 * await pumps the main looper, because the reply comes back asynchronously. The default locale is
 * saved before the tests and restored afterward, because one test changes it.
 */
package com.velvadex.android.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.velvadex.android.R;
import com.velvadex.android.activity.core.MMFBaseActivity;
import com.velvadex.android.config.AppConfig;
import com.velvadex.android.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

	/**
	 * A minimal activity with a layout, a title and no views to set up, which only hosts the
	 * checker's dialogs and toasts.
	 */
	public static class Screen extends MMFBaseActivity {
		public Screen() {
			super(R.layout.listadapter, R.string.app_name);
		}

		@Override
		public void setupViews(Bundle savedInstanceState) {
		}
	}

	/**
	 * The default locale captured here is put back in tearDown.
	 */
	private final Locale locale = Locale.getDefault();
	private StubServer server;
	private Screen screen;

	@Before
	public void setUp() {
		server = StubServer.start();
		// The activity is driven through its full setup lifecycle, so it can show dialogs and
		// start activities.
		screen = Robolectric.buildActivity(Screen.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		Locale.setDefault(locale);
	}

	/** The app is version 1.0. */
	private void check(String version, String announcement) {
		// The reply has status 1 and an empty error list, and the optional announcement object
		// sits beside the version object in output.
		server.setVersionStatus("{\"result\":{\"status\":1,\"errors\":[],\"output\":{\"version\":" + version
				+ (announcement == null ? "" : ",\"announcement\":" + announcement) + "}}}");
		VersionChecker checker = new VersionChecker(screen);
		// The URL override points the checker at the stub server.
		checker.setVersionStatusUrlOverride(server.getVersionStatusUrl());
		checker.checkVersion();
	}

	/** Runs the main looper for up to the given time, until the condition holds. */
	private boolean await(BooleanSupplier condition, int ms) throws InterruptedException {
		// With 20 ms per round, 5000 ms allows 250 rounds.
		for (int i = 0; i < ms / 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void belowTheMinimumVersionTheUserMustUpgrade() throws Exception {
		// The app's 1.0 is below the minimum of 1.1, so an upgrade is forced.
		check("{\"min_version\":\"1.1\",\"preferred_version\":\"1.1\",\"update_date\":\"2013-05-01\"}", null);
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.unsupportedVersion, "1.0", AppConfig.getAppName(), AppConfig.getSupportEmailAddress()),
				shadowOf(dialog).getMessage().toString());

		// Accepting the dialog opens the store page for this package and finishes the screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals("http://play.google.com/store/apps/details?id=" + screen.getPackageName(), store.getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void belowThePreferredVersionNagsAndAnnouncesInTheUsersLanguageThenWaitsForTheRecheck() throws Exception {
		// The Canadian French locale picks the fr_CA message "Allo" over the fr message and the
		// default one.
		Locale.setDefault(Locale.CANADA_FRENCH);
		check("{\"min_version\":\"1.0\",\"preferred_version\":\"2.1\",\"update_date\":\"2013-05-01\","
				+ "\"preferred_messages\":{\"default\":\"about:blank\"}}",
				"{\"frequency\":\"always\",\"display_type\":\"toast\",\"update_date\":\"2013-05-02\","
				+ "\"messages\":{\"default\":\"Hello\",\"fr\":\"Bonjour\",\"fr_CA\":\"Allo\"}}");
		assertTrue(await(() -> ShadowToast.shownToastCount() > 0, 5000));
		AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
		// The preferred version 2.1 is above 1.0 but the minimum is met, so the nag offers to
		// upgrade later instead of forcing the upgrade.
		assertEquals(screen.getString(R.string.upgradeLater), nag.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals("Allo", ShadowToast.getTextOfLatestToast());

		// within 8 hours the server is not asked again, so the "always" announcement stays away
		check("{\"min_version\":\"1.0\",\"preferred_version\":\"1.0\",\"update_date\":\"2013-05-01\"}",
				"{\"frequency\":\"always\",\"display_type\":\"toast\",\"update_date\":\"2013-05-03\",\"messages\":{\"default\":\"Again\"}}");
		// Within 3000 ms (150 rounds), no second toast may appear.
		assertFalse(await(() -> ShadowToast.shownToastCount() > 1, 3000));
	}
}
