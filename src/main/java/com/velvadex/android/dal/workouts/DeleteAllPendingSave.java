/*
 * Loads every pending save with its workout and calls the single-save delete's retrieveData on
 * each directly, on the current thread. The result adds up the counts each call reports; with no
 * pending saves it is 0.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;

/**
 * Discards every workout that was never uploaded, as {@link DeletePendingSave} does for one.
 */
class DeleteAllPendingSave extends Retriever<Void, Integer, ResponseCallback<Integer>> {

	private Context context;

	DeleteAllPendingSave(Context context) {
		this.context = context;
	}

	@Override
	protected Integer retrieveData(Void key) {
		DeletePendingSave delete = new DeletePendingSave(context);
		int result = 0;
		for (PendingSave pendingSave : WorkoutDatabase.getInstance(context).getAllPendingSaveWithWorkoutInfo()) {
			result += delete.retrieveData(pendingSave);
		}
		return result;
	}
}
