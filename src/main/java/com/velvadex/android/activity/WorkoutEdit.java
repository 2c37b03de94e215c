/*
 * Builds a form of five rows whose values live in the fields workoutActivity, date,
 * durationSeconds and distanceMeters. Tapping a row opens a matching picker. The type row opens
 * another screen whose answer comes back through onActivityResult; the other rows open dialogs
 * whose listeners write the field and refresh the row's extra text. The Save button builds a
 * WorkoutInfo from those fields, hands it to SaveManager, opens its detail and finishes. Date and
 * start time share one DateTime, so the date picker and the time dialog each change only their
 * part of it.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;

import com.velvadex.android.R;
import com.velvadex.android.activity.components.MmfItemButton;
import com.velvadex.android.activity.components.MmfListAdapter;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.activity.dialog.AbstractInputDialog;
import com.velvadex.android.activity.dialog.DistanceDialog;
import com.velvadex.android.activity.dialog.DurationDialog;
import com.velvadex.android.activity.dialog.TimeDialog;
import com.velvadex.android.activity.format.DistanceFormat;
import com.velvadex.android.activity.format.DurationFormat;
import com.velvadex.android.activity.format.WorkoutNameFormat;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.UserSpecificId;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.storage.UserInfo;

import java.util.Date;

/**
 * Log a workout by hand: activity type, date, start time, duration and distance, saved as a
 * manual workout.
 */
public class WorkoutEdit extends MMFActivityWithAds implements MmfItemButton.OnClickListener<Integer>, View.OnClickListener
{
	/**
	 * Request code for the type picker; onActivityResult matches on it to know the returned intent
	 * holds a WorkoutActivity.
	 */
	private static final int REQUEST_WORKOUT_ACTIVITY = 1;

	// Row ids, handed to the rows as their data
	private static final int ROW_ACTIVITY = 0;
	private static final int ROW_DATE = 1;
	private static final int ROW_TIME = 2;
	private static final int ROW_DURATION = 3;
	private static final int ROW_DISTANCE = 4;

	private WorkoutActivity workoutActivity;
	/**
	 * Holds both the day and the start time, so save takes the workout date and the start time
	 * from this one object.
	 */
	private DateTime date = new DateTime();
	/**
	 * Zero until the user sets a duration, so saving without opening the dialog logs a zero
	 * duration.
	 */
	private int durationSeconds = 0;
	private double distanceMeters = 0;

	/**
	 * Rows are kept in fields so the pickers' callbacks can change their extra text after the list
	 * is built.
	 */
	private MmfItemButton<Integer> activityRow;
	private MmfItemButton<Integer> dateRow;
	private MmfItemButton<Integer> timeRow;
	private MmfItemButton<Integer> durationRow;
	private MmfItemButton<Integer> distanceRow;

	public static void show(int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, WorkoutEdit.class);
		caller.startActivityForResult(intent, requestCode);
	}

	public WorkoutEdit()
	{
		super(R.layout.screenlist, R.string.logWorkout);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));

		// Starts from the user's workout type, so the type row and save have a value even if the
		// picker is never opened.
		workoutActivity = WorkoutManager.getUsersWorkoutActivity(this);
		// Each row carries its ROW_ constant as data, which onClick switches on.
		activityRow = new MmfItemButton<Integer>(this, getString(R.string.workoutSelectType), workoutActivity.getActivityTypeName(), true, ROW_ACTIVITY, this);
		dateRow = new MmfItemButton<Integer>(this, getString(R.string.date), date.getLocaleDisplayDate(this), true, ROW_DATE, this);
		timeRow = new MmfItemButton<Integer>(this, getString(R.string.startTime), date.getLocaleTime(this), true, ROW_TIME, this);
		durationRow = new MmfItemButton<Integer>(this, getString(R.string.duration), new DurationFormat().format(durationSeconds), true, ROW_DURATION, this);
		distanceRow = new MmfItemButton<Integer>(this, getString(R.string.distance), new DistanceFormat().format(distanceMeters), true, ROW_DISTANCE, this);

		MmfListAdapter adapter = new MmfListAdapter(this, (ListView) findViewById(R.id.lvList), 1);
		adapter.addItem(activityRow);
		adapter.addItem(dateRow);
		adapter.addItem(timeRow);
		adapter.addItem(durationRow);
		adapter.addItem(distanceRow);
		adapter.notifyDataSetChanged();

		// The layout's action button is shown and reused as Save, handled by this activity's
		// View.OnClickListener.
		Button save = (Button) findViewById(R.id.btnAction);
		save.setText(R.string.save);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(this);
	}

	@Override
	public boolean onClick(View v, Integer row)
	{
		// Each case edits one field and refreshes its row, except the type case, which waits for
		// onActivityResult.
		switch (row)
		{
			case ROW_ACTIVITY:
				WorkoutActivities.show(REQUEST_WORKOUT_ACTIVITY, this);
				break;
			case ROW_DATE:
				// The picker opens on the year, month and day held in date, and its callback
				// writes the chosen ones back into it.
				new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day)
					{
						date.setDate(year, month, day);
						dateRow.setExtraText(date.getLocaleDisplayDate(WorkoutEdit.this));
					}
				}, date.getYear(), date.getMonth(), date.getDay()).show();
				break;
			case ROW_TIME:
				TimeDialog timeDialog = new TimeDialog();
				// The dialog opens at the current start time.
				timeDialog.setTime(date);
				timeDialog.setListener(new TimeDialog.TimeDialogListener()
				{
					@Override
					public void onResult(DateTime time)
					{
						// Only the hour and minute are taken from the dialog's result; the day
						// stays as the date row left it.
						date.setTime(time.getHour(), time.getMinute());
						timeRow.setExtraText(date.getLocaleTime(WorkoutEdit.this));
					}
				});
				timeDialog.show(getSupportFragmentManager(), "TimeDialog");
				break;
			case ROW_DURATION:
				DurationDialog durationDialog = new DurationDialog();
				durationDialog.setDuration(durationSeconds);
				durationDialog.setListener(new DurationDialog.DurationDialogListener()
				{
					@Override
					public void onResult(int duration)
					{
						durationSeconds = duration;
						durationRow.setExtraText(new DurationFormat().format(duration));
					}
				});
				durationDialog.show(getSupportFragmentManager(), "DurationDialog");
				break;
			case ROW_DISTANCE:
				DistanceDialog distanceDialog = new DistanceDialog();
				// Seeds the dialog with the current distance in meters.
				distanceDialog.setInitialNumber(distanceMeters);
				distanceDialog.setListener(new AbstractInputDialog.InputDialogListener<Double>()
				{
					@Override
					public void onResult(Double meters)
					{
						// A null result resets the distance to zero rather than keeping the old
						// value.
						distanceMeters = (meters != null) ? meters : 0;
						distanceRow.setExtraText(new DistanceFormat().format(distanceMeters));
					}
				});
				distanceDialog.show(getSupportFragmentManager(), "DistanceDialog");
				break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker or another request code leaves the current type unchanged.
		if (requestCode == REQUEST_WORKOUT_ACTIVITY && resultCode == RESULT_OK)
		{
			workoutActivity = (WorkoutActivity) data.getExtras().get(WorkoutActivities.WORKOUT_ACTIVITY_KEY);
			activityRow.setExtraText(workoutActivity.getActivityTypeName());
		}
	}

	// Save button
	@Override
	public void onClick(View v)
	{
		WorkoutInfo workoutInfo = new WorkoutInfo();
		// an id of its own, so that a recording going on keeps the current local id
		workoutInfo.setLocalId(new UserSpecificId("manualWorkoutId").randomizeAndGet());
		workoutInfo.setUserId(UserInfo.getUserIdAsLong());
		// The workout date and the start time both come from the same DateTime.
		workoutInfo.setDate(new Date(date.getTimeInMillis()));
		workoutInfo.setStartTime(date);
		workoutInfo.setActivityTypeId(workoutActivity.getActivityId());
		workoutInfo.setParentWorkoutTypeId(workoutActivity.getParentActivityId());
		workoutInfo.setPrivacy(WorkoutManager.getSavedWorkoutPrivacy());
		workoutInfo.setTimeTaken(durationSeconds);
		workoutInfo.setDistanceMeters(distanceMeters);
		// The name is built from workoutInfo, so the fields above are set before it.
		workoutInfo.setName(new WorkoutNameFormat().getNamePastTense(workoutInfo));

		// The route type comes from the chosen activity; the last three arguments are passed as
		// null.
		new SaveManager(this).createOrUpdateWorkoutInfo(workoutInfo, UserInfo.getUserName(), UserInfo.getPassword(), true,
				workoutActivity.getRouteTypeId(), null, null, null);

		// Opens the detail of the workout just built, and finishing means Back does not return to
		// this form.
		WorkoutDetail.forward(workoutInfo, true, this);
		finish();
	}
}
