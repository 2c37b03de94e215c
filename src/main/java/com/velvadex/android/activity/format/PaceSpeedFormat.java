/*
 * Formats a seconds-per-meter value either as a pace (min:sec per km or mile) or as a speed (km/h
 * or mph). The unit system is read from UserInfo on every call. The format methods return the
 * dashes string for zero or negative input; otherwise they join a number from getPace or getSpeed
 * with its unit label. Cycling activities get a speed, and every other activity, including a null
 * one, gets a pace. The optional min/max bounds apply to the converted pace or speed, and values
 * outside them also show as dashes.
 */
package com.velvadex.android.activity.format;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.storage.UserInfo;

public class PaceSpeedFormat 
{
	/**
	 * Double.MIN_VALUE is the smallest positive double, so with the default bounds only a
	 * converted value of 0 or less falls below the lower bound.
	 */
	private double minDisp = Double.MIN_VALUE;
	private double maxDisp = Double.MAX_VALUE;
	
	public PaceSpeedFormat()
	{
	}
	
	public PaceSpeedFormat(double minDisp, double maxDisp)
	{
		this.minDisp = minDisp;
		this.maxDisp = maxDisp;
	}
	
	public String format(double secondsPerMeter, WorkoutActivity activity)
	{
		return format(secondsPerMeter, activity, false);
	}
	
	public String format(double secondsPerMeter, WorkoutActivity activity, boolean shortened)
	{
		// This check applies to the raw input, before unit conversion and before the min/max
		// bounds.
		return secondsPerMeter <= 0 ? getString(R.string.dashes) : getPaceOrSpeed(secondsPerMeter, activity, shortened) + getPaceOrSpeedUnits(activity);
	}
	
	public String formatPace(double secondsPerMeter, boolean shortened)
	{
		return secondsPerMeter <= 0 ? getString(R.string.dashes) : getPace(secondsPerMeter, shortened) + getPaceUnits();
	}
	
	public String formatSpeed(double secondsPerMeter)
	{
		return secondsPerMeter <= 0 ? getString(R.string.dashes) : getSpeed(secondsPerMeter) + getSpeedUnits();
	}

	public String getPaceOrSpeedLabel(Context c, WorkoutActivity activity)
	{
		return (activity != null && activity.isCyclingActivity()) ? c.getString(R.string.speed) : c.getString(R.string.pace);
	}
	
	public String getPaceOrSpeed(double secondsPerMeter, WorkoutActivity activity, boolean shortened)
	{
		return (activity != null && activity.isCyclingActivity()) ? getSpeed(secondsPerMeter) : getPace(secondsPerMeter, shortened);
	}
	
	public String getSpeed(double secondsPerMeter)
	{
		double distancePerHour;
		boolean english = UserInfo.isEnglishUnits();
		if (english)
		{
			distancePerHour = Utils.secondsPerMeterToMilesPerHour(secondsPerMeter);
		}
		else
		{
			distancePerHour = Utils.secondsPerMeterToKilometersPerHour(secondsPerMeter);
		}
		// The speed is shown with one decimal in the default locale, so 27.36 gives 27.4.
		return distancePerHour < minDisp || distancePerHour > maxDisp? getString(R.string.dashes) : String.format("%1$.1f", distancePerHour);
	}
	
	public String getPace(double secondsPerMeter, boolean shortened)
	{
		double pace;
		boolean english = UserInfo.isEnglishUnits();
		if (english)
		{
			pace = Utils.secondsPerMeterToMinutesPerMile(secondsPerMeter);
		}
		else
		{
			pace = Utils.secondsPerMeterToMinutesPerKilometer(secondsPerMeter);
		}

		String str;
		if (pace < minDisp || pace > maxDisp)
		{
			str = getString(R.string.dashes);
		}
		else
		{
			// The pace in minutes is rounded to whole seconds before it is split, so 5.5 becomes
			// 5:30 and 5.999 becomes 6:00. Output that is not shortened pads the minutes, giving
			// 05:30.
			int totalSeconds = (int)Math.round(pace * 60.0D);
			int seconds = totalSeconds % 60;
			int minutes = totalSeconds / 60;
			str = new StringBuilder().append((minutes < 10) && (!shortened) ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
		}

		return str;
	}
	
	public String getPaceOrSpeedUnits(WorkoutActivity activity)
	{
		return (activity != null && activity.isCyclingActivity()) ? getSpeedUnits() : getPaceUnits();
	}
	
	public String getPaceUnits()
	{
		return isMetric() ? MMFApplication.res.getString(R.string.workoutPaceKm) : MMFApplication.res.getString(R.string.workoutPaceMi);
	}
	
	public String getSpeedUnits()
	{
		return isMetric() ? MMFApplication.res.getString(R.string.kmPerHour) : MMFApplication.res.getString(R.string.milePerHour);
	}
	
	private String getString(int resource)
	{
		return MMFApplication.res.getString(resource);
	}
	
	public boolean isMetric()
	{
		return UserInfo.isEnglishUnits() == false;
	}
}
