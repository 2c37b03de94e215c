/*
 * Drives the RecordFinish screen with a 5000 m, 1800 s workout built in open(). The tests cover
 * the route name row, the privacy dialog, the sharing rows under a brand shadow, discard, the
 * activity type picker and the prompts shown after Save. Each test starts logged in with the
 * screen from open(false). save() presses Save on a given screen, answers the prompt or rules one
 * out, and waits for the stub server to gain a workout. It returns the WorkoutDetail intent plus
 * any screen the prompt opened. The prompt tests call save() on fresh screens to show what a later
 * save still asks.
 */
package com.velvadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvadex.android.R;
import com.velvadex.android.api.data.WorkoutPrivacy;
import com.velvadex.android.common.CalorieCalculator;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.config.AppConfig;
import com.velvadex.android.dal.user.UserManager;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** The finish screen's route name row, activity type, privacy, prompts after Save, discard. */
@RunWith(RobolectricTestRunner.class)
public class RecordFinishTest extends ScreenTestCase {

	private RecordFinish screen;

	@Before
	public void openScreen() {
		logIn();
		screen = open(false);
	}

	/**
	 * Builds the workout handed to the screen: a new local id from SaveManager, activity type 16
	 * with its WorkoutActivity fetched blocking, public privacy, and 5000 m in 1800 s. badGps is
	 * passed to createIntent unchanged.
	 */
	private RecordFinish open(boolean badGps) {
		WorkoutInfo workout = new WorkoutInfo();
		workout.setLocalId(SaveManager.updateLocalId());
		workout.setDate(new Date());
		workout.setActivityTypeId(16);
		workout.setPrivacy(WorkoutPrivacy.PUBLIC);
		workout.setDistanceMeters(5000.0);
		workout.setTimeTaken(1800);
		WorkoutActivity run = new WorkoutManager(MMFApplication.context).getWorkoutActivityBlocking(16);
		return Robolectric.buildActivity(RecordFinish.class,
				RecordFinish.createIntent(workout, run, badGps, MMFApplication.context)).setup().get();
	}

	private TextView rowText(int rowId, int textId) {
		return (TextView) screen.findViewById(rowId).findViewById(textId);
	}

	/**
	 * Opens the route name dialog from its row, types the name and confirms with the positive
	 * button; an empty name is accepted the same way.
	 */
	private void nameRoute(String name) {
		screen.findViewById(R.id.routeRow).performClick();
		AlertDialog dialog = dialog(screen, "RouteNameDialog");
		((EditText) dialog.findViewById(R.id.tvInput)).setText(name);
		ok(dialog);
	}

	@Test
	public void routeNameRowShowsTheNameAndKeepsItsTitleWhenCleared() {
		nameRoute("River loop");
		assertEquals("River loop", rowText(R.id.routeRow, R.id.tvMmfItemButtonExtra).getText().toString());

		// Clearing the name brings back the row's own title and hides the extra text that showed
		// the name.
		nameRoute("");
		assertEquals(screen.getString(R.string.routeName), rowText(R.id.routeRow, R.id.tvMmfItem).getText().toString());
		assertEquals(View.GONE, rowText(R.id.routeRow, R.id.tvMmfItemButtonExtra).getVisibility());
	}

	@Test
	public void privateWorkoutHidesSharingAndIsRemembered() {
		screen.findViewById(R.id.privacyRow).performClick();
		// As the assertions show, item 0 of the privacy dialog is the private option. The choice
		// is also stored where WorkoutManager.getSavedWorkoutPrivacy reads it.
		shadowOf(dialog(screen, "PrivacyDialog")).clickOnItem(0);

		assertEquals(WorkoutPrivacy.PRIVATE.toString(), rowText(R.id.privacyRow, R.id.tvMmfItemButtonExtra).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.facebookRow).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.privacyDescriptionRow).getVisibility());
		assertEquals(WorkoutPrivacy.PRIVATE, WorkoutManager.getSavedWorkoutPrivacy());
	}

	/** Runs the app as brand 10, which has no sharing or privacy options. */
	@Implements(AppConfig.class)
	public static class Brand10 {
		@Implementation
		protected static int getBrand() {
			return 10;
		}
	}

	/**
	 * Brand10 replaces AppConfig.getBrand for this test only. The config package must be
	 * instrumented for Robolectric to apply the shadow.
	 */
	@Test
	@Config(shadows = Brand10.class, instrumentedPackages = "com.velvadex.android.config")
	public void brandWithoutSharingNeverShowsTheSharingRows() {
		assertEquals(View.GONE, screen.findViewById(R.id.facebookRow).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.twitterRow).getVisibility());
	}

	@Test
	public void discardAsksThenReturnsToTheDashboard() {
		screen.findViewById(R.id.discardButton).performClick();
		// Discard first asks for confirmation. Only after the positive answer does the screen
		// finish and start Dashboard.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(screen.isFinishing());
		assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** Saves, answers the prompt (if any) with the given button; returns the detail and any screen started after it. */
	private Intent[] save(RecordFinish finishScreen, int button) throws Exception {
		// The count taken before saving lets the wait below detect this save, even when earlier
		// saves in the same test already reached the server.
		int saved = server.getWorkouts(userId).size();
		// The reset makes getLatestAlertDialog see only a dialog this save opens. Without it, a
		// prompt from an earlier save would be clicked again or would fail the null check.
		ShadowAlertDialog.reset();
		finishScreen.findViewById(R.id.saveButton).performClick();
		// A button of 0 means no prompt is expected. Any other value is the DialogInterface button
		// to press, and idling the looper then runs the work that click queued.
		if (button != 0) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		assertTrue(finishScreen.isFinishing());
		await(() -> server.getWorkouts(userId).size() > saved);
		// the latest comes first
		Intent last = shadowOf(finishScreen).getNextStartedActivity();
		Intent earlier = shadowOf(finishScreen).getNextStartedActivity();
		// With two started screens, the earlier one is the detail and the later one came from the
		// prompt, such as the store page. With one, it is the detail and the second slot is null.
		Intent detail = earlier != null ? earlier : last;
		assertEquals(WorkoutDetail.class.getName(), detail.getComponent().getClassName());
		return new Intent[] { detail, earlier != null ? last : null };
	}

	@Test
	public void newActivityTypeRecomputesCalories() throws Exception {
		// The summary has to be cached first, because the expected calories below are computed
		// from that same cached summary.
		new UserManager().getUserSummary(userId, null);
		await(() -> new UserManager().getUserSummaryCached(userId) != null);
		screen.findViewById(R.id.activityTypeRow).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		WorkoutActivities types = Robolectric.buildActivity(WorkoutActivities.class, pick).setup().get();
		clickRow(types, "Walk");
		// The picker's result is handed back to the finish screen by hand, as the system would do
		// on return.
		shadowOf(screen).receiveResult(pick, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		assertEquals("Walk", rowText(R.id.activityTypeRow, R.id.tvMmfItemButtonExtra).getText().toString());

		// Expected value: type 9, which the Walk row picked, over the 5000 m and 1800 s set in
		// open(), using the cached summary and type 9's METs speed.
		WorkoutActivity walk = new WorkoutManager(MMFApplication.context).getWorkoutActivityBlocking(9);
		Integer calories = new CalorieCalculator(new UserManager().getUserSummaryCached(userId), walk,
				WorkoutManager.getMetsSpeedByWorkoutActivityType(MMFApplication.context, 9)).calculateCalories(5000f, 1800);
		// The negative button answers the prompt that follows this first save.
		WorkoutInfo saved = (WorkoutInfo) save(screen, DialogInterface.BUTTON_NEGATIVE)[0].getSerializableExtra(RecordFinish.WORKOUT_INFO_KEY);
		assertEquals(9, saved.getActivityTypeId().intValue());
		assertEquals(calories, saved.getCaloriesBurned());
		assertEquals(calories.toString(), server.getWorkouts(userId).get(0).get("calories_burned"));
	}

	@Test
	public void ratingPromptOnlyOnce() throws Exception {
		// The first save asks for a rating, and its positive button opens the store page for this
		// package. A second save on a new screen then shows no prompt at all.
		Intent[] started = save(screen, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + screen.getPackageName(), started[1].getDataString());
		save(open(false), 0);
	}

	@Test
	public void badGpsPromptOffersTheGpsFaqUntilTurnedOff() throws Exception {
		// With bad GPS, the positive button opens WebViewWindow. The neutral button opens nothing,
		// and the prompt is back on the next save. After the negative button, no prompt is shown.
		assertEquals(WebViewWindow.class.getName(), save(open(true), DialogInterface.BUTTON_POSITIVE)[1].getComponent().getClassName());
		assertNull(save(open(true), DialogInterface.BUTTON_NEUTRAL)[1]);
		save(open(true), DialogInterface.BUTTON_NEGATIVE);
		save(open(true), 0);
	}
}
