/*
 * Loads the user's workouts asynchronously: setupViews starts the request and keeps its handle,
 * and one of the two callbacks fills the list when it answers. On success the list starts with a
 * pending-saves row whose data is null, which onClick tells apart from workout rows. On failure
 * only an error row is added. onDestroy cancels a request that has not answered yet.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velvadex.android.R;
import com.velvadex.android.activity.components.MmfItemButton;
import com.velvadex.android.activity.components.MmfItemButtonWorkout;
import com.velvadex.android.activity.components.MmfItemText;
import com.velvadex.android.activity.components.MmfListAdapter;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.common.Branding;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.dal.workouts.WorkoutsList;
import com.velvadex.android.storage.UserInfo;

/**
 * Training: the user's workouts, newest first as the server gives them, and a row to the pending
 * saves. A workout row opens its detail.
 */
public class Workouts extends MMFActivityWithAds implements MmfItemButton.OnClickListener<WorkoutInfo>, WorkoutManager.WorkoutsListCallback
{
	/**
	 * Number of workouts asked for in the single request setupViews makes.
	 */
	private static final int PAGE_SIZE = 20;

	private WorkoutManager workoutManager;
	private MmfListAdapter adapter;
	/** Non-null while the list loads, so onDestroy cancels only an unfinished request. */
	private Retriever<?, ?, ?> request;

	public static void show(int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, Workouts.class);
		caller.startActivityForResult(intent, requestCode);
	}

	public Workouts()
	{
		super(R.layout.screenlist, R.string.training);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));

		workoutManager = new WorkoutManager(this);
		adapter = new MmfListAdapter(this, (ListView) findViewById(R.id.lvList), 3);
		request = workoutManager.getWorkoutList(UserInfo.getUserIdAsLong(), 0, PAGE_SIZE, true, this);
	}

	@Override
	public void onDataReceived(WorkoutsList data)
	{
		// Cleared first so onDestroy does not cancel a request that has already answered.
		request = null;
		// The pending saves row has no workout.
		adapter.addItem(new MmfItemButton<WorkoutInfo>(this, getString(R.string.pendingWorkouts), null, true, null, this));
		for (WorkoutInfo workout : data.getWorkouts())
			adapter.addItem(new MmfItemButtonWorkout(this, workout, workoutManager.getWorkoutActivityBlocking(workout.getActivityTypeId()), this));
		// An empty result still gets the pending row, followed by a message row.
		if (data.getWorkouts().isEmpty())
			adapter.addItem(new MmfItemText(this, getString(R.string.noWorkouts)));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDataError(int requestError)
	{
		// No pending-saves row is added on failure, only the error text.
		request = null;
		adapter.addItem(new MmfItemText(this, getString(R.string.genericInternetError)));
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onClick(View v, WorkoutInfo workout)
	{
		// Null data marks the pending-saves row added in onDataReceived.
		if (workout == null)
			PendingWorkouts.show(0, this);
		else
			WorkoutDetail.forward(workout, false, this);
		return true;
	}

	@Override
	public void onDestroy()
	{
		if (request != null)
			request.cancel();
		super.onDestroy();
	}
}
