/*
 * Looks up a workout activity type by id in the singleton activity-types database and returns null
 * when there is no such type.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.Retriever;

/**
 * Loads a workout activity type by its id.
 */
class WorkoutActivityRetriever extends Retriever<Integer, WorkoutActivity, WorkoutManager.WorkoutActivityCallback> {

	/**
	 * The context is not kept, because the activity-types singleton is fetched without one.
	 */
	WorkoutActivityRetriever(Context context) {
	}

	@Override
	protected WorkoutActivity retrieveData(Integer activityTypeId) {
		return WorkoutActivityDatabase.getInstance().getWorkoutActivity(activityTypeId);
	}
}
