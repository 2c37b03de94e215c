/*
 * Builds a default past-tense workout name from the activity's capitalized past verb, the distance
 * in miles or kilometers, the route name and the date. It chooses among four string resources by
 * whether a verb was found, whether a route name is set and whether the distance exceeds 0.05 in
 * the user's unit.
 */
package com.velvadex.android.activity.format;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.storage.UserInfo;

public class WorkoutNameFormat
{
	private Context context = MMFApplication.context;
	
	public String getNamePastTense(WorkoutInfo workoutInfo)
	{
		String typeName = null;
		if (workoutInfo.getActivityTypeId() != null)
		{
			// typeName stays null when no type is found or the type has no past verb.
			WorkoutManager manager = new WorkoutManager(context);
			WorkoutActivity type = manager.getWorkoutActivityBlocking(workoutInfo.getActivityTypeId().intValue());
			if (type != null)
			{
				typeName = type.getVerbPast();
				if (typeName != null)
				{
					typeName = Utils.capitalize(typeName);
				}
			}
		}
		
		double distMeters = 0;
		if (workoutInfo.getDistanceMeters() != null)
		{
			distMeters = workoutInfo.getDistanceMeters();
		}
		double dist = UserInfo.isEnglishUnits() ? Utils.metersToMiles(distMeters) : Utils.metersToKM(distMeters);
		String units = MMFApplication.res.getString(UserInfo.isEnglishUnits() ? R.string.mile : R.string.km);
		String routeName = workoutInfo.getRouteName();
		DateTime time = workoutInfo.getDate();
		
		int messageID;
		// The checks run in order: the type-name test first, then the route name, then the
		// distance. For example, a typed workout with a route name and 3 km gives
		// workoutNameAsTypeDistanceRoute.
		if (Utils.isEmpty(typeName))
		{
			messageID = R.string.workoutNameAsDate;
		}
		else if (Utils.isEmpty(routeName) == false)
		{
			if (dist > .05)
			{
				messageID = R.string.workoutNameAsTypeDistanceRoute;
			}
			else
			{
				messageID = R.string.workoutNameAsTypeRoute;
			}
		}
		// else if distance greater than 0.05 km or 0.05 mile
		else if (dist > .05)
		{
			messageID = R.string.workoutNameAsTypeDistanceDate;
		}
		else
		{
			messageID = R.string.workoutNameAsTypeDate;
		}
		
		// Every branch passes the same six arguments, with the route name last.
		return context.getString(messageID, dist, units, typeName, time.getLocaleDisplayDate(context), time.getLocaleTime(context), routeName);
	}
}
