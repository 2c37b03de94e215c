/*
 * Builds a picker of workout activity types. setupViews fills one list with a header, a row per
 * recent type, a second header and a row per type from the full list; each row carries its
 * WorkoutActivity as data. Tapping a row marks that type as recent, puts it in the result intent
 * and finishes, so the caller reads it in onActivityResult.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velvadex.android.R;
import com.velvadex.android.activity.components.MmfItemButton;
import com.velvadex.android.activity.components.MmfItemSettingsGroup;
import com.velvadex.android.activity.components.MmfListAdapter;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.common.Branding;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutManager;

/**
 * Lists the recent and then all activity types. A tap returns RESULT_OK with the chosen
 * WorkoutActivity under "workoutActivity".
 */
public class WorkoutActivities extends MMFActivityWithAds implements MmfItemButton.OnClickListener<WorkoutActivity>
{
	/**
	 * Callers such as WorkoutEdit read the result extra with this key, so it must match what
	 * onClick puts.
	 */
	public static final String WORKOUT_ACTIVITY_KEY = "workoutActivity";

	private WorkoutManager workoutManager;

	public static void show(int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, WorkoutActivities.class);
		caller.startActivityForResult(intent, requestCode);
	}

	public WorkoutActivities()
	{
		super(R.layout.screenlist, R.string.workoutSelectType);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));

		// Kept in a field because onClick uses the same manager to update the recent types.
		workoutManager = new WorkoutManager(this);
		MmfListAdapter adapter = new MmfListAdapter(this, (ListView) findViewById(R.id.lvList), 2);
		adapter.addItem(new MmfItemSettingsGroup(this, R.string.recentActivities));
		// The true flag selects the recent types and the later false call selects all types.
		for (WorkoutActivity activity : workoutManager.getWorkoutActivitiesBlocking(true))
			adapter.addItem(new MmfItemButton<WorkoutActivity>(this, activity.getActivityTypeName(), null, false, activity, this));
		adapter.addItem(new MmfItemSettingsGroup(this, R.string.allActivities));
		for (WorkoutActivity activity : workoutManager.getWorkoutActivitiesBlocking(false))
			adapter.addItem(new MmfItemButton<WorkoutActivity>(this, activity.getActivityTypeName(), null, false, activity, this));
		// Rows are only added above, so the list is refreshed once here after both sections are
		// in.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onClick(View v, WorkoutActivity activity)
	{
		// The chosen type is marked as recent before the result is set.
		workoutManager.updateRecentWorkoutActivity(activity);

		Intent data = new Intent();
		data.putExtra(WORKOUT_ACTIVITY_KEY, activity);
		setResult(RESULT_OK, data);
		finish();
		return true;
	}
}
