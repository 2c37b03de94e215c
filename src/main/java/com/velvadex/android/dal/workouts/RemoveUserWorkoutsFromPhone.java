package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;

/**
 * Deletes the uploaded workouts from the phone; workouts still waiting to be saved stay.
 */
class RemoveUserWorkoutsFromPhone extends Retriever<Void, Integer, ResponseCallback<Integer>> {

	private Context context;

	RemoveUserWorkoutsFromPhone(Context context) {
		this.context = context;
	}

	@Override
	protected Integer retrieveData(Void key) {
		return WorkoutDatabase.getInstance(context).deleteAllWorkoutInfoIsServerSaved();
	}
}
