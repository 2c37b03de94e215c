/*
 * Checks hand-logged workouts end to end: values entered through the edit screen's dialogs appear
 * on its rows, saving opens the detail screen, and the workout reaches the test server. The second
 * test seeds a workout on the server and checks that the training list shows it. It also checks
 * that the detail screen formats each field with the same format classes the app uses.
 */
package com.velvadex.android.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.velvadex.android.R;
import com.velvadex.android.activity.format.CaloriesFormat;
import com.velvadex.android.activity.format.DistanceFormat;
import com.velvadex.android.activity.format.DurationFormat;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.Utils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logging a workout by hand, the workout list and a workout's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutScreensTest extends ScreenTestCase {

	@Test
	public void loggedWorkoutIsUploadedAsManual() throws Exception {
		logIn();
		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnLogWorkout).performClick();
		WorkoutEdit edit = next(dashboard, WorkoutEdit.class);

		String duration = edit.getString(R.string.duration);
		// Rows are found by their visible title, so the title string also serves as the lookup
		// key.
		clickRow(edit, duration);
		AlertDialog durationDialog = dialog(edit, "DurationDialog");
		((NumberPicker) durationDialog.findViewById(R.id.npMinuets)).setValue(25);
		// 25 minutes on the picker is 25 × 60 = 1500 seconds, the value that the row, the detail
		// screen and the upload are all checked against.
		ok(durationDialog);
		assertEquals(new DurationFormat().format(1500), rowExtra(edit, duration));
		clickRow(edit, edit.getString(R.string.distance));
		AlertDialog distanceDialog = dialog(edit, "DistanceDialog");
		((EditText) distanceDialog.findViewById(R.id.tvNumber)).setText("5");
		ok(distanceDialog);

		// Saving opens the detail screen, while the upload finishes separately, hence the await
		// below.
		edit.findViewById(R.id.btnAction).performClick();
		WorkoutDetail detail = next(edit, WorkoutDetail.class);
		assertEquals(new DurationFormat().format(1500), rowExtra(detail, duration));
		await(() -> server.getWorkouts(userId).size() == 1);
		Map<String, Object> uploaded = server.getWorkouts(userId).get(0);
		// a manual workout has no route to upload
		assertEquals(0, server.getRoutes(userId).size());
		// String.valueOf lets the check pass whether the server stored the value as a number or as
		// a string.
		assertEquals("1500", String.valueOf(uploaded.get("time_taken")));
		assertEquals(5.0, Double.parseDouble(String.valueOf(uploaded.get("distance"))), 1e-6);
	}

	@Test
	public void trainingListsWorkoutsAndOpensDetail() throws Exception {
		logIn();
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("workout_description", "Lake run");
		fields.put("workout_date", "2026-12-01");
		fields.put("time_taken", "1500");
		fields.put("distance", "3.1");
		fields.put("calories_burned", "300");
		fields.put("activity_type_id", String.valueOf(Branding.getDefaultActivityType()));
		server.addWorkout(userId, fields);

		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnTraining).performClick();
		final Workouts workouts = next(dashboard, Workouts.class);
		// The test waits for more than one row because the list also holds the pending-workouts
		// entry opened below, besides the seeded workout.
		await(() -> ((ListView) workouts.findViewById(R.id.lvList)).getAdapter().getCount() > 1);

		clickRow(workouts, workouts.getString(R.string.pendingWorkouts));
		next(workouts, PendingWorkouts.class);
		clickRow(workouts, "Lake run");
		WorkoutDetail detail = next(workouts, WorkoutDetail.class);
		assertEquals(new DurationFormat().format(1500), rowExtra(detail, detail.getString(R.string.duration)));
		// The seeded distance is in miles while the detail screen formats meters, so the expected
		// text goes through milesToMeters.
		assertEquals(new DistanceFormat().format(Utils.milesToMeters(3.1)), rowExtra(detail, detail.getString(R.string.distance)));
		assertEquals(new CaloriesFormat().format(300), rowExtra(detail, detail.getString(R.string.calories)));
	}
}
