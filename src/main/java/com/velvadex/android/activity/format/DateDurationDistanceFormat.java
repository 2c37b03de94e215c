/*
 * Joins a workout's locale date, formatted duration and formatted distance with commas, using the
 * application context so that callers need no Context of their own.
 */
package com.velvadex.android.activity.format;

import android.content.Context;

import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.MMFApplication;

public class DateDurationDistanceFormat 
{
	private DurationFormat duration = new DurationFormat();
	private DistanceFormat distance = new DistanceFormat();

	/**
	 * Date, duration and distance, for a workout without pace or speed.
	 */
	public String format(DateTime date, int durationSeconds, double distanceMeters)
	{
		Context context = MMFApplication.context;
		return String.format("%s, %s, %s", date.getLocaleDisplayDate(context), duration.format(durationSeconds), distance.format(distanceMeters));
	}
}
