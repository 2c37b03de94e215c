package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.velvadex.android.R;
import com.velvadex.android.activity.components.MmfItemButton;
import com.velvadex.android.activity.components.MmfListAdapter;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.activity.format.CaloriesFormat;
import com.velvadex.android.activity.format.DistanceFormat;
import com.velvadex.android.activity.format.DurationFormat;
import com.velvadex.android.activity.format.PaceSpeedFormat;
import com.velvadex.android.common.Branding;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;

/**
 * A workout's name, date, duration, distance, pace or speed and calories.
 */
public class WorkoutDetail extends MMFActivityWithAds
{
	private static final String WORKOUT_INFO_KEY = "workoutInfo";

	/**
	 * Opens the detail of a workout.
	 *
	 * @param workoutInfo The workout, which may be a local one not uploaded yet
	 * @param justSaved True when the workout was saved just now; the detail shows the given
	 *            workout either way
	 * @param caller The activity which called this function
	 */
	public static void forward(WorkoutInfo workoutInfo, boolean justSaved, Activity caller)
	{
		Intent intent = new Intent(caller, WorkoutDetail.class);
		intent.putExtra(WORKOUT_INFO_KEY, workoutInfo);
		caller.startActivity(intent);
	}

	public WorkoutDetail()
	{
		super(R.layout.screenlist, R.string.workoutDetail);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));

		WorkoutInfo workout = (WorkoutInfo) getIntent().getSerializableExtra(WORKOUT_INFO_KEY);
		WorkoutActivity activity = new WorkoutManager(this).getWorkoutActivityBlocking(workout.getActivityTypeId());
		int seconds = (workout.getTimeTaken() != null) ? workout.getTimeTaken() : 0;
		double meters = (workout.getDistanceMeters() != null) ? workout.getDistanceMeters() : 0;
		int calories = (workout.getCaloriesBurned() != null) ? workout.getCaloriesBurned() : 0;
		PaceSpeedFormat paceSpeedFormat = new PaceSpeedFormat();

		MmfListAdapter adapter = new MmfListAdapter(this, (ListView) findViewById(R.id.lvList), 1);
		adapter.addItem(new MmfItemButton<Void>(this, workout.getName(), workout.getDate().getLocaleDisplayDate(this)));
		adapter.addItem(new MmfItemButton<Void>(this, getString(R.string.duration), new DurationFormat().format(seconds)));
		adapter.addItem(new MmfItemButton<Void>(this, getString(R.string.distance), new DistanceFormat().format(meters)));
		adapter.addItem(new MmfItemButton<Void>(this, paceSpeedFormat.getPaceOrSpeedLabel(this, activity),
				paceSpeedFormat.format(meters > 0 ? seconds / meters : 0, activity)));
		adapter.addItem(new MmfItemButton<Void>(this, getString(R.string.calories), new CaloriesFormat().format(calories)));
		adapter.notifyDataSetChanged();
	}
}
