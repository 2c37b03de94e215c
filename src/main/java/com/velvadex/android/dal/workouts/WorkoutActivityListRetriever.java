package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.Retriever;

import java.util.List;

/**
 * Loads the recently used workout activity types (most recent first) or all of them.
 */
class WorkoutActivityListRetriever extends Retriever<Boolean, List<WorkoutActivity>, WorkoutManager.WorkoutActivityListCallback> {

	private Context context;

	WorkoutActivityListRetriever(Context context) {
		this.context = context;
	}

	@Override
	protected List<WorkoutActivity> retrieveData(Boolean recent) {
		return recent ? WorkoutDatabase.getInstance(context).getAllRecentWorkoutActivities()
				: WorkoutActivityDatabase.getInstance().getAllWorkoutActivities();
	}
}
