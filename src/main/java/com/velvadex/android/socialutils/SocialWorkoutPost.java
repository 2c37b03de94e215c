package com.velvadex.android.socialutils;

import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.socialutils.SocialProviderFactory.Provider;
import com.velvadex.android.storage.UserInfo;

/**
 * Posts the workout's progress to each social network the user set to post at an interval of
 * distance or time, through the plain social stand-in (see SocialConnect).
 */
public class SocialWorkoutPost
{
	public static boolean shouldDoSocialPost()
	{
		for (Provider provider : Provider.values())
		{
			if (UserInfo.getSocialPostOnInterval(provider) && SocialConnect.getInstance().isAuthedForPublish(provider))
			{
				return true;
			}
		}
		return false;
	}

	public void checkSocialPostUpdate(float totalDistanceMeters, int elapsedMs)
	{
		SocialConnect connect = SocialConnect.getInstance();
		for (Provider provider : Provider.values())
		{
			if (UserInfo.getSocialPostOnInterval(provider) && connect.isAuthedForPublish(provider)
					&& UserInfo.getSocialPostedInterval(provider, totalDistanceMeters, elapsedMs))
			{
				String type = WorkoutManager.getSavedWorkoutActivity().getActivityTypeName();
				connect.post(provider, Utils.getWorkoutStatusMessage(Utils.WorkoutStatus.IN_PROGRESS, provider, type, totalDistanceMeters, elapsedMs / 1000));
				UserInfo.updateSocialPostedInterval(provider, totalDistanceMeters, elapsedMs);
			}
		}
	}

	/**
	 * Posts a finished workout to each network the user set to post on finish.
	 */
	public void postOnFinish(WorkoutActivity activity, double distanceMeters, int secondsElapsed)
	{
		SocialConnect connect = SocialConnect.getInstance();
		for (Provider provider : Provider.values())
		{
			if (UserInfo.getSocialPostOnFinish(provider) && connect.isAuthedForPublish(provider))
			{
				connect.post(provider, Utils.getWorkoutStatusMessage(Utils.WorkoutStatus.COMPLETED, provider, activity.getActivityTypeName(),
						distanceMeters, secondsElapsed, activity.getVerbPresent(), activity.getVerbPast(), activity.getHashTags()));
			}
		}
	}
}
