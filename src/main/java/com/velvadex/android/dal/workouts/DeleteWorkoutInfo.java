/*
 * Deletes the time series by the workout's local id before the workout row. The result is true
 * only when deleting the workout row affected at least one row.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.Retriever;

/**
 * Deletes a workout and its recorded points from the phone.
 */
class DeleteWorkoutInfo extends Retriever<WorkoutInfo, Boolean, WorkoutManager.DeleteWorkoutCallback> {

	private Context context;

	DeleteWorkoutInfo(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean retrieveData(WorkoutInfo workoutInfo) {
		WorkoutDatabase database = WorkoutDatabase.getInstance(context);
		database.deleteTimeSeries(workoutInfo.getLocalId());
		return database.deleteWorkoutInfo(workoutInfo) > 0;
	}
}
