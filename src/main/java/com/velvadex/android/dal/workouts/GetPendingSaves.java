/*
 * Returns the workout database's pending saves with their workout info attached, read on whatever
 * thread runs retrieveData.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.Retriever;

import java.util.List;

/**
 * Loads every pending save with its workout.
 */
class GetPendingSaves extends Retriever<Void, List<PendingSave>, SaveManager.GetPendingSavesCallback> {

	private Context context;

	GetPendingSaves(Context context) {
		this.context = context;
	}

	@Override
	protected List<PendingSave> retrieveData(Void key) {
		return WorkoutDatabase.getInstance(context).getAllPendingSaveWithWorkoutInfo();
	}
}
