package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.velvadex.android.R;
import com.velvadex.android.activity.components.MmfItemButton;
import com.velvadex.android.activity.components.MmfListAdapter;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.CalorieCalculator;
import com.velvadex.android.common.RecordTimer;
import com.velvadex.android.common.SensorDataManager;
import com.velvadex.android.common.StatsDataManager;
import com.velvadex.android.dal.user.UserManager;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.sensor.gps.GpsManager;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.voice.VoiceFeedbackManager;

/**
 * Workout setup: choose the activity type, then Start begins the recording and opens the record
 * screen.
 */
public class RecordSetup extends MMFActivityWithAds implements View.OnClickListener, MmfItemButton.OnClickListener<Void>
{
	private static final int REQUEST_WORKOUT_ACTIVITY = 1;

	private WorkoutActivity workoutActivity;
	private MmfItemButton<Void> activityRow;

	public static void show(int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, RecordSetup.class);
		caller.startActivityForResult(intent, requestCode);
	}

	public RecordSetup()
	{
		super(R.layout.screenlist, R.string.recordSetup);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));
		// The calorie estimate reads the cached user summary; fetch it if missing or old.
		new UserManager().getUserSummary(UserInfo.getUserIdAsLong(), null);
		// The audio ad after spoken feedback reads the cached premium status; refresh it.
		new UserManager().getIsUserPremium(null);

		workoutActivity = WorkoutManager.getUsersWorkoutActivity(this);
		activityRow = new MmfItemButton<Void>(this, getString(R.string.workoutSelectType), workoutActivity.getActivityTypeName(), true, null, this);

		MmfListAdapter adapter = new MmfListAdapter(this, (ListView) findViewById(R.id.lvList), 1);
		adapter.addItem(activityRow);
		adapter.notifyDataSetChanged();

		Button start = (Button) findViewById(R.id.btnAction);
		start.setText(R.string.start);
		start.setVisibility(View.VISIBLE);
		start.setOnClickListener(this);
	}

	// Activity type row
	@Override
	public boolean onClick(View v, Void data)
	{
		WorkoutActivities.show(REQUEST_WORKOUT_ACTIVITY, this);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WORKOUT_ACTIVITY && resultCode == RESULT_OK)
		{
			workoutActivity = (WorkoutActivity) data.getExtras().get(WorkoutActivities.WORKOUT_ACTIVITY_KEY);
			activityRow.setExtraText(workoutActivity.getActivityTypeName());
		}
	}

	/** The calorie estimate of a recording of the given activity type, for the signed-in user. */
	static CalorieCalculator createCalorieCalculator(Context context, WorkoutActivity workoutActivity)
	{
		return new CalorieCalculator(new UserManager().getUserSummaryCached(UserInfo.getUserIdAsLong()), workoutActivity,
				WorkoutManager.getMetsSpeedByWorkoutActivityType(context, workoutActivity.getActivityId()));
	}

	// Start button
	@Override
	public void onClick(View v)
	{
		WorkoutManager.saveWorkoutActivity(workoutActivity);
		SaveManager.updateLocalId();

		// The timer first: it sets the recording flag that the data managers check.
		RecordTimer.getInstance().onStartRoute(createCalorieCalculator(this, workoutActivity));
		StatsDataManager.getInstance().onStartRoute();
		SensorDataManager.getInstance().onStartRoute();
		VoiceFeedbackManager.getInstance().onStartWorkout();
		GpsManager.getInstance().start();

		// The record screen takes this screen's place, so its result codes reach the caller.
		Intent intent = new Intent(this, RecordWorkout.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}
}
