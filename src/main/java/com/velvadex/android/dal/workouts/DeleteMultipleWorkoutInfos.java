package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.Retriever;

import java.util.HashSet;
import java.util.Set;

/**
 * Deletes several workouts from the phone, as {@link DeleteWorkoutInfo} does for one; the result
 * is the set of workouts deleted.
 */
class DeleteMultipleWorkoutInfos extends Retriever<Void, Set<WorkoutInfo>, WorkoutManager.DeleteMultipleWorkoutsCallback> {

	private Context context;
	private Set<WorkoutInfo> workouts;

	DeleteMultipleWorkoutInfos(Context context, Set<WorkoutInfo> workouts) {
		this.context = context;
		this.workouts = workouts;
	}

	@Override
	protected Set<WorkoutInfo> retrieveData(Void key) {
		DeleteWorkoutInfo delete = new DeleteWorkoutInfo(context);
		Set<WorkoutInfo> deleted = new HashSet<WorkoutInfo>();
		for (WorkoutInfo workoutInfo : workouts) {
			if (delete.retrieveData(workoutInfo)) {
				deleted.add(workoutInfo);
			}
		}
		return deleted;
	}
}
