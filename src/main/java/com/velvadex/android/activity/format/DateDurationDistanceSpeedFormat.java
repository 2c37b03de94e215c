/*
 * Joins a workout's locale display date, duration, distance and pace or speed into one
 * comma-separated line. It gets each part from DateTime and the three format helpers it holds.
 */
package com.velvadex.android.activity.format;

import android.content.Context;

import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.workouts.WorkoutActivity;

public class DateDurationDistanceSpeedFormat 
{
	private DurationFormat duration = new DurationFormat();
	private DistanceFormat distance = new DistanceFormat();
	private PaceSpeedFormat speed = new PaceSpeedFormat();

	public String format(DateTime date, int durationSeconds, double distanceMeters, double secondsPerMeter, WorkoutActivity activity)
	{
		Context context = MMFApplication.context;
		// The duration uses the hh:mm:ss form, and the activity decides whether the last part is a
		// pace or a speed.
		return String.format("%s, %s,  %s, %s", date.getLocaleDisplayDate(context), duration.format(durationSeconds), distance.format(distanceMeters), speed.format(secondsPerMeter, activity));
	}
}
