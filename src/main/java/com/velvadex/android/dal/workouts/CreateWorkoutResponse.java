package com.velvadex.android.dal.workouts;

import com.velvadex.android.dal.api3.Response31;

import java.io.InputStream;

/**
 * API 3.1 reply of create_workout/edit_workout; its output is the stored workout
 * (<code>workout_id</code>, <code>created_date</code>, ...).
 */
public class CreateWorkoutResponse extends Response31<WorkoutInfo> {

	public static CreateWorkoutResponse parseData(InputStream inputStream) {
		return Response31.fromJson(inputStream, CreateWorkoutResponse.class);
	}
}
