/*
 * Checks that a workout whose save failed shows up on the pending workouts screen, and that the
 * save-pending menu item uploads it. The test first saves through SaveManager to an endpoint whose
 * stub server has been stopped, and waits for Answer to report the HTTP failure. It then points
 * the app back at the live stub server and opens PendingWorkouts. Freshly built option menus are
 * inspected before and after the save: the item is present at first and gone afterwards.
 */
package com.velvadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.Window;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.server.StubServer;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The pending workouts screen: a workout saved while the server was away is listed and the
 * "save pending" menu item saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingWorkoutsTest extends ScreenTestCase {
	/**
	 * Id the options menu is searched for. It only has to match the id the screen gives its
	 * save-pending item.
	 */
	private static final int MENU_SAVE_PENDING = -100663286;

	/**
	 * Keeps the save response. onDataError stores nothing, so a save that only reports an error
	 * leaves data null, and the await on it times out after ten seconds.
	 */
	private static class Answer implements SaveManager.SaveRequestCallback {
		SaveManager.SaveResponse data;

		public void onDataReceived(SaveManager.SaveResponse data) {
			this.data = data;
		}

		public void onDataError(int status) {
		}
	}

	@Test
	public void pendingSaveListedAndSavedFromTheMenu() throws Exception {
		// Sets the static instance field to null through reflection, which drops the database
		// object an earlier test left in the class.
		Field instance = Class.forName("com.velvadex.android.dal.workouts.WorkoutDatabase").getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		logIn();

		// saved while the server cannot be reached
		StubServer away = StubServer.start();
		MMFApplication.apiEndpoint = away.getApiEndpoint();
		// The endpoint is taken before the stub is stopped, so requests go to an address with
		// nothing behind it and the save below fails with an HTTP error.
		away.stop();
		WorkoutInfo workout = new WorkoutInfo();
		workout.setLocalId(501);
		workout.setUserId(userId);
		workout.setDate(new Date());
		workout.setActivityTypeId(16);
		workout.setName("Lunch run");
		final Answer answer = new Answer();
		new SaveManager(RuntimeEnvironment.getApplication()).createOrUpdateWorkoutInfo(workout, "ann", "secret", true, 1, null, null, answer);
		await(() -> answer.data != null);
		assertEquals(SaveManager.Result.FAILED_HTTP_ERROR, answer.data.getResult());
		MMFApplication.apiEndpoint = server.getApiEndpoint();

		final PendingWorkouts screen = Robolectric.buildActivity(PendingWorkouts.class).setup().get();
		await(() -> screen.findViewById(R.id.lvList).getVisibility() == View.VISIBLE);
		assertEquals("Lunch run", rowTitle(screen));
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNotNull(menu.findItem(MENU_SAVE_PENDING));

		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(MENU_SAVE_PENDING));
		// The first row's title changes once the pending save has been handled, so the server is
		// read only after that.
		await(() -> !"Lunch run".equals(rowTitle(screen)));
		// The server copy carries local id 501 as its workout key.
		assertEquals("501", server.getWorkouts(userId).get(0).get("workout_key"));
		menu = new RoboMenu(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNull(menu.findItem(MENU_SAVE_PENDING));
	}

	/**
	 * Builds row 0 straight from the adapter and returns its title text, or null if the row has no
	 * title view.
	 */
	private static String rowTitle(PendingWorkouts screen) {
		android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.lvList);
		View row = list.getAdapter().getView(0, null, list);
		android.widget.TextView title = (android.widget.TextView) row.findViewById(R.id.tvMmfItem);
		return title == null ? null : title.getText().toString();
	}
}
