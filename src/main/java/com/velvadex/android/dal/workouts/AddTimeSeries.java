/*
 * Writes the given points into the workout database in array order and returns the sum of the
 * counts addTimeSeries reports for them; an empty array gives 0.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;

/**
 * Stores recorded points.
 */
class AddTimeSeries extends Retriever<TimeSeries[], Integer, ResponseCallback<Integer>> {

	private Context context;

	AddTimeSeries(Context context) {
		this.context = context;
	}

	@Override
	protected Integer retrieveData(TimeSeries[] timeSeries) {
		WorkoutDatabase database = WorkoutDatabase.getInstance(context);
		int result = 0;
		for (TimeSeries point : timeSeries) {
			result += database.addTimeSeries(point);
		}
		return result;
	}
}
