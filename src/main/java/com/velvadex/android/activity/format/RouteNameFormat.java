/*
 * Builds a default route name from a workout. It looks up the activity type name, converts the
 * distance to miles or kilometers, and picks one of three string resources based on whether a type
 * was found and on the distance.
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

public class RouteNameFormat 
{
	private Context context = MMFApplication.context;

	public String getNamePresentTense(WorkoutInfo workoutInfo)
	{
		String typeName = null;
		if (workoutInfo.getActivityTypeId() != null)
		{
			WorkoutActivity type = WorkoutManager.getWorkoutActivityBlocking(context, workoutInfo.getActivityTypeId().intValue());
			if (type != null)
			{
				typeName = type.getActivityTypeName();
			}
		}

		// A missing distance counts as 0 meters.
		double distMeters = 0;
		if (workoutInfo.getDistanceMeters() != null)
		{
			distMeters = workoutInfo.getDistanceMeters();
		}
		double dist = UserInfo.isEnglishUnits() ? Utils.metersToMiles(distMeters) : Utils.metersToKM(distMeters);
		String units = MMFApplication.res.getString(UserInfo.isEnglishUnits() ? R.string.mile : R.string.km);
		DateTime time = workoutInfo.getDate();

		int messageID;
		if (typeName == null)
		{
			messageID = R.string.workoutNameAsDate;
		} 
		else if (dist > .05)
		{
			messageID = R.string.routeNameAsTypeDistanceRoute;
			typeName = typeName.toLowerCase();
		}
		else
		{
			messageID = R.string.workoutNameAsTypeRoute;
		}

		// The date is passed at both positions 4 and 6, alongside the distance, units, type name
		// and time.
		return context.getString(messageID, dist, units, typeName, time.getLocaleDisplayDate(context), time.getLocaleTime(context), time.getLocaleDisplayDate(context));
	}
}
