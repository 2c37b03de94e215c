package com.velvadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvadex.android.R;
import com.velvadex.android.api.data.WorkoutPrivacy;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** R8: the finish screen's route name row, privacy choice and discard. */
@RunWith(RobolectricTestRunner.class)
public class RecordFinishTest extends ScreenTestCase {

	private RecordFinish screen;

	@Before
	public void openScreen() {
		logIn();
		WorkoutInfo workout = new WorkoutInfo();
		workout.setDate(new Date());
		workout.setActivityTypeId(16);
		workout.setPrivacy(WorkoutPrivacy.PUBLIC);
		workout.setDistanceMeters(5000.0);
		workout.setTimeTaken(1800);
		WorkoutActivity run = new WorkoutManager(MMFApplication.context).getWorkoutActivityBlocking(16);
		screen = Robolectric.buildActivity(RecordFinish.class,
				RecordFinish.createIntent(workout, run, false, MMFApplication.context)).setup().get();
	}

	private TextView rowText(int rowId, int textId) {
		return (TextView) screen.findViewById(rowId).findViewById(textId);
	}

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

		nameRoute("");
		assertEquals(screen.getString(R.string.routeName), rowText(R.id.routeRow, R.id.tvMmfItem).getText().toString());
		assertEquals(View.GONE, rowText(R.id.routeRow, R.id.tvMmfItemButtonExtra).getVisibility());
	}

	@Test
	public void privateWorkoutHidesSharingAndIsRemembered() {
		screen.findViewById(R.id.privacyRow).performClick();
		shadowOf(dialog(screen, "PrivacyDialog")).clickOnItem(0);

		assertEquals(WorkoutPrivacy.PRIVATE.toString(), rowText(R.id.privacyRow, R.id.tvMmfItemButtonExtra).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.facebookRow).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.privacyDescriptionRow).getVisibility());
		assertEquals(WorkoutPrivacy.PRIVATE, WorkoutManager.getSavedWorkoutPrivacy());
	}

	@Test
	public void discardAsksThenReturnsToTheDashboard() {
		screen.findViewById(R.id.discardButton).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(screen.isFinishing());
		assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
