package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;

/**
 * Discards a workout that was never uploaded: its pending save, its workout row and its time
 * series.
 */
class DeletePendingSave extends Retriever<PendingSave, Integer, ResponseCallback<Integer>> {

	private Context context;

	DeletePendingSave(Context context) {
		this.context = context;
	}

	@Override
	protected Integer retrieveData(PendingSave pendingSave) {
		WorkoutDatabase database = WorkoutDatabase.getInstance(context);
		WorkoutInfo workoutInfo = pendingSave.getWorkoutInfo();
		int result = database.deletePendingSave(pendingSave);
		database.deleteTimeSeries(workoutInfo.getLocalId());
		database.deleteWorkoutInfo(workoutInfo);
		return result;
	}
}
