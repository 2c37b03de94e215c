/*
 * Records a use of the activity type with the given id, timed at the moment retrieval runs, and
 * returns the database's integer result.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;

/**
 * Marks a workout activity type as used now.
 */
class UpdateRecentActivityById extends Retriever<Integer, Integer, ResponseCallback<Integer>> {

	private Context context;

	UpdateRecentActivityById(Context context) {
		this.context = context;
	}

	@Override
	protected Integer retrieveData(Integer workoutActivityId) {
		// The time is read when retrieval runs, not when the request was made.
		return WorkoutDatabase.getInstance(context).addRecentActivity(workoutActivityId, System.currentTimeMillis());
	}
}
