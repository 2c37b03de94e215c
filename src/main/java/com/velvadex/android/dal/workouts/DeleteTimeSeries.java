package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;

/**
 * Deletes the recorded points of a workout, by its local id.
 */
class DeleteTimeSeries extends Retriever<Long, Integer, ResponseCallback<Integer>> {

	private Context context;

	DeleteTimeSeries(Context context) {
		this.context = context;
	}

	@Override
	protected Integer retrieveData(Long localId) {
		return WorkoutDatabase.getInstance(context).deleteTimeSeries(localId);
	}
}
