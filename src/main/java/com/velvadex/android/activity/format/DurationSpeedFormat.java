/*
 * Combines an hh:mm:ss duration with a pace or speed string, chosen by the activity, into one
 * comma-separated line.
 */
package com.velvadex.android.activity.format;

import com.velvadex.android.dal.workouts.WorkoutActivity;

public class DurationSpeedFormat 
{
	private DurationFormat duration = new DurationFormat();
	private PaceSpeedFormat speed = new PaceSpeedFormat();

	public String format(int durationSeconds, double secondsPerMeter, WorkoutActivity activity)
	{
		return String.format("%s, %s", duration.format(durationSeconds), speed.format(secondsPerMeter, activity));
	}
}
