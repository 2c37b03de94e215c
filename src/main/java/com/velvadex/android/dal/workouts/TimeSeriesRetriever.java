package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.Retriever;

import java.util.List;

/**
 * Loads the recorded points of a workout, by its local id.
 */
class TimeSeriesRetriever extends Retriever<Long, List<TimeSeries>, WorkoutManager.TimeSeriesListCallback> {

	private Context context;

	TimeSeriesRetriever(Context context) {
		this.context = context;
	}

	@Override
	protected List<TimeSeries> retrieveData(Long localId) {
		return WorkoutDatabase.getInstance(context).getTimeSeries(localId);
	}
}
