package com.velvadex.android.dal.workouts;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of a user's workouts and the number of workouts in all.
 */
public class WorkoutsList {

	@SerializedName(ApiKeys.WORKOUT_COUNT)
	private int count;

	@SerializedName(ApiKeys.WORKOUT_LIST)
	private List<WorkoutInfo> workouts;

	WorkoutsList(int count, List<WorkoutInfo> workouts) {
		this.count = count;
		this.workouts = workouts;
	}

	public int getCount() {
		return count;
	}

	public List<WorkoutInfo> getWorkouts() {
		return workouts;
	}
}
