/*
 * Records the use of a workout activity type by passing the given RecentActivity to
 * WorkoutDatabase and returning the database's integer result.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;

/**
 * Stores the last use of a workout activity type.
 */
class UpdateRecentActivity extends Retriever<RecentActivity, Integer, ResponseCallback<Integer>> {

	private Context context;

	UpdateRecentActivity(Context context) {
		this.context = context;
	}

	@Override
	protected Integer retrieveData(RecentActivity recentActivity) {
		return WorkoutDatabase.getInstance(context).updateRecentActivity(recentActivity);
	}
}
