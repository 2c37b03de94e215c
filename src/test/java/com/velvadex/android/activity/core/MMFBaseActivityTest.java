/*
 * Tests the options menu and the deferred dialogs of the shared screen base class through a
 * minimal subclass. The menu tests build a fresh menu with onCreateOptionsMenu and look its items
 * up by fixed ids. The dialog test steps an ActivityController through create, start, resume and
 * pause to check when a queued dialog appears.
 */
package com.velvadex.android.activity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.velvadex.android.R;
import com.velvadex.android.storage.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MMFBaseActivityTest {

	/**
	 * Menu item ids as the base class registers them; the tests only look items up by them.
	 */
	private static final int QUIT = 0xFA000001, WORKOUT_SETUP = 0xFA000003, LOGIN = 0xFA000004, LOGOUT = 0xFA000005;

	/**
	 * A concrete screen with a stock layout and no views of its own, so only base-class behavior
	 * is under test.
	 */
	public static class Screen extends MMFActivityWithAds {
		public Screen() {
			super(R.layout.listadapter, R.string.app_name);
		}

		@Override
		public void setupViews(Bundle savedInstanceState) {
		}
	}

	private Menu optionsMenu(Screen screen) {
		// RoboMenu supplies a framework menu, and MenuWrapper adapts it to the ActionBarSherlock
		// Menu that the screen takes.
		Menu menu = new MenuWrapper(new RoboMenu(screen));
		assertTrue(screen.onCreateOptionsMenu(menu));
		return menu;
	}

	/** The menu offers setup, quit, and log in or log out after the login state. */
	@Test
	public void menuFollowsTheLoginState() {
		// The login flag is read each time the menu is built, so rebuilding the menu on the same
		// screen shows the change.
		UserInfo.setIsLoggedIn(false);
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Menu menu = optionsMenu(screen);
		assertNotNull(menu.findItem(QUIT));
		assertNotNull(menu.findItem(WORKOUT_SETUP));
		assertNotNull(menu.findItem(LOGIN));
		assertNull(menu.findItem(LOGOUT));

		UserInfo.setIsLoggedIn(true);
		menu = optionsMenu(screen);
		assertNotNull(menu.findItem(LOGOUT));
		assertNull(menu.findItem(LOGIN));
	}

	/** A screen other than the Dashboard hands the menu choice back as the Dashboard's result code. */
	@Test
	public void menuChoiceFinishesWithTheDashboardsResultCode() {
		UserInfo.setIsLoggedIn(false);
		// Each pair is a menu id and the result code the screen must finish with. A new screen is
		// built per choice because each choice finishes the screen it was made on.
		int[][] choices = { { QUIT, 6 }, { WORKOUT_SETUP, 3 }, { LOGIN, 5 } };
		for (int[] choice : choices) {
			Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
			Menu menu = optionsMenu(screen);
			assertTrue(screen.onOptionsItemSelected(menu.findItem(choice[0])));
			assertTrue(screen.isFinishing());
			assertEquals(choice[1], shadowOf(screen).getResultCode());
		}
	}

	@Test
	public void dialogWaitsUntilTheScreenIsVisible() {
		// The screen is created and started but not resumed, so it is not yet visible and the
		// dialog must wait.
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).create().start();
		Screen screen = controller.get();
		assertFalse(screen.isVisible());
		AlertDialog dialog = new AlertDialog.Builder(screen).setMessage("m").create();
		screen.showDialogNowOrOnResume(dialog);
		assertFalse(dialog.isShowing());

		controller.resume();
		assertTrue(screen.isVisible());
		assertTrue(dialog.isShowing());

		controller.pause();
		assertFalse(screen.isVisible());
		// Dismissing the dialog while paused and then resuming must not show it again, so a queued
		// dialog is shown only once.
		dialog.dismiss();
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// visible: shown at once
		screen.showDialogNowOrOnResume(dialog);
		assertTrue(dialog.isShowing());
	}
}
