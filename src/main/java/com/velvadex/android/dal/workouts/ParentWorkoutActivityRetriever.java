package com.velvadex.android.dal.workouts;

import android.content.Context;

/**
 * Loads the parent type of a workout activity type, given the child's id; null for a type
 * without parent.
 */
class ParentWorkoutActivityRetriever extends WorkoutActivityRetriever {

	ParentWorkoutActivityRetriever(Context context) {
		super(context);
	}

	@Override
	protected WorkoutActivity retrieveData(Integer activityTypeId) {
		WorkoutActivity child = super.retrieveData(activityTypeId);
		return child == null || child.parentActivityTypeId == null ? null : super.retrieveData(child.parentActivityTypeId);
	}
}
