package com.velvadex.android.common;

import android.app.Activity;
import android.location.Location;

import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.TimeSeries;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.event.type.DistanceEvent;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.HwSensorType;
import com.velvadex.android.sensor.gps.GpsManager;
import com.velvadex.android.sensor.gps.LocationAccuracyGrade;
import com.velvadex.android.sensor.gps.LocationFilterResult;
import com.velvadex.android.socialutils.SocialWorkoutPost;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.time.NtpSystemTime;

/**
 * An updater class to keep app stats and data updated.
 */
public class DataManager {

	/**
	 * Number of speed samples smoothed; current speed, max speed and auto pause stay inactive
	 * until this many exist after a reset.
	 */
	public static final int MOVING_AVG_SIZE = 8;
	public static final float MINIMUM_PERCENT_POINTS_USED = 50.0f;
	public static final float MINIMUM_DISTANCECHANGE_FOR_UPDATE = 3.0f; // Roughly 10 feet.
	/**
	 * The count only grows; once it passes this limit, every later out-of-order or off-clock point
	 * is let through.
	 */
	private static final int MAXIMUM_NEGATIVE_TIME_FILTERS = 10; // allow up to this many negative time filters before 'give up'

	/**
	 * 600000 ms; a first fix whose timestamp differs from NTP time by more than this, in either
	 * direction, is held back.
	 */
	private static final long MAXIMUM_TIME_DIFF_UPDATE = 10 * 60 * 1000; // 10 minutes

	// Auto Pause global vars.
	public static final float AUTO_PAUSE_THRESHOLD_SPEED = 1.0f;			// Up to 1 m/s means we pause the recording.
	public static final long  AUTO_PAUSE_OVERRIDE_DURATION = 30 * 1000;		// 30 seconds override of autopause.

	// Keys used for storing various statistics.
	public static final String avgSpeedMetersPerSecKey = "dmAvgSpeed";
	public static final String curSpeedMetersPerSecKey = "dmCurSpeed";
	public static final String maxSpeedMetersPerSecKey = "dmMaxSpeed";
	public static final String totalCaloriesKey = "totalCalories";

	private static final float MAX_METERS_PER_SECOND = 88f; // ~200mph, if its going faster than that something is wrong
	
	// ms to wait before using wifi based locations
	public static final long MIN_MS_BEFORE_USING_WIFI = 30000;

	// minimum time between points before a gps point of fair accuracy is accepted
	public static final long MS_TO_ACCEPT_USABLE = 9000;

	protected Activity rwActivity = null;
	protected WorkoutManager workoutManager = null;		//used for saving routes
	
	protected static final String prevDistanceUpdatedSystemMsKey = "prevDistanceUpdatedSystemMsKey";
	protected static final String prevGpsUpdatedLocationKey		= "prevGpsUpdatedLocationKey";
	protected static final String prevRouteUpdatedLocationKey	= "prevRouteUpdatedLocationKey";
	protected DataEventBus eventBus = DataEventBus.getInstance();
	
	private MovingAverage<Float> currentSpeedAvg = null; 
	private Average<Float> gpsPointUsage = null;
	private Average<Float> gpsAccuracy = null;

	private int negativeTimeFilterCt = 0;

	protected DataManager()
	{
		// MMFApplication.context must be set before the first instance is built, since
		// WorkoutManager is created from it here.
		currentSpeedAvg = new MovingAverage<Float>(MOVING_AVG_SIZE);
		gpsPointUsage = new Average<Float>();
		gpsAccuracy = new Average<Float>();
		workoutManager = new WorkoutManager(MMFApplication.context);
	}

	public void registerUI(Activity activity) {
		rwActivity = activity;
	}

	public void unregisterUI() {
		rwActivity = null;
	}

	/**
	 * Update the current route and save it to the DB
	 * @param nextLocation actual location object to put to the db
	 * @param totalTimeMs total time in milliseconds.
	 * @return true
	 */
	public boolean updateCurrentRoute(Location nextLocation, long totalTimeMs)
	{
		if(workoutManager != null)
		{
			// Points are saved under the current local workout id; the last location string is
			// stored even when no manager exists.
			long id = SaveManager.getLocalId();			
			TimeSeries timeSeries= new TimeSeries(id, nextLocation.getTime(), totalTimeMs, null, null, null, null, null, nextLocation);
			workoutManager.addTimeSeries(timeSeries);	
		}
		UserInfo.setUserInfoDataString(prevRouteUpdatedLocationKey, Utils.locationToString(nextLocation));
		return true;
	}

	/**
	 * Update the distance stat based on the two locations.
	 * @param previousLocation Location used for calculating the distance.
	 * @param nextLocation Location used for calculating the distance.
	 * @return true if success, false if either location is null
	 */
	public boolean updateDistanceStat(Location previousLocation, Location nextLocation)
	{
		if((previousLocation == null) || (nextLocation == null))
		{
			return false;
		}

		float meters = previousLocation.distanceTo(nextLocation);
		return updateDistanceStat(meters);
	}

	/**
	 * Update the distance stat based on new added meters.
	 * @param additionalDistanceMeters meters to add onto the distance stat
	 * @return true
	 */
	public boolean updateDistanceStat(float additionalDistanceMeters)
	{
		float totalDistanceMeters = UserInfo.getUserInfoDataFloat("totalDistanceMeters");
		totalDistanceMeters += additionalDistanceMeters;
		UserInfo.setUserInfoDataFloat("totalDistanceMeters", totalDistanceMeters);
		// The update time uses NTP-corrected time, not the device clock. Negative meters are not
		// rejected here and would lower the total.
		UserInfo.setUserInfoDataLong(prevDistanceUpdatedSystemMsKey, NtpSystemTime.getInstance().currentTimeMillis());
		return true;
	}
	
	
	/**
	 * Update the speed event
	 * @param previousLocation the previous location
	 * @param nextLocation the next location
	 * @return true if success, false if either location is null
	 */
	public boolean updateSpeedStat(Location previousLocation, Location nextLocation, long totalTimeMs) 
	{
		if((previousLocation == null) || (nextLocation == null))
		{
			return false;
		}
		
		float additionalDistanceMeters = previousLocation.distanceTo(nextLocation);
		// The span comes from fix timestamps, so out-of-order fixes give a negative span, which
		// the overload clamps to 0.
		long additionalTimeMs =  nextLocation.getTime() - previousLocation.getTime();
		
		return updateSpeedStat(additionalDistanceMeters, additionalTimeMs, totalTimeMs);
	}
	
	
	/**
	 * Update the speed event
	 * @param additionalDistanceMeters distance traveled for this span
	 * @param additionalTimeMs time traveled for this span
	 * @return true
	 */
	public boolean updateSpeedStat(float additionalDistanceMeters, long additionalTimeMs, long totalTimeMs)
	{
		// Negative spans or distances count as zero rather than reducing the stats.
		if(additionalTimeMs < 0)
		{
			additionalTimeMs = 0;
		}

		if(additionalDistanceMeters < 0)
		{
			additionalDistanceMeters = 0;
		}

		float additionalTimeSec =  (float) additionalTimeMs / 1000;//seconds
		float totalTimeSec = (float) totalTimeMs / 1000;

		// The average reads the stored total, so this span's distance only counts if
		// updateDistanceStat ran first.
		float totalDistanceMeters = UserInfo.getUserInfoDataFloat("totalDistanceMeters");

		// Now recalculate the over all speed of the route.
		float curAvgSpeedMetersPerSec = 0.0f;
		if(totalTimeSec > 0.0)
		{
			// Example: 5000 m over 1500 s gives 3.33 m/s; results above 88 m/s are capped.
			curAvgSpeedMetersPerSec = totalDistanceMeters / totalTimeSec;

			if(curAvgSpeedMetersPerSec == Float.NaN || curAvgSpeedMetersPerSec < 0.0f) 
			{
				curAvgSpeedMetersPerSec = 0.0f;
			} 
			else if(curAvgSpeedMetersPerSec > MAX_METERS_PER_SECOND) 
			{
				curAvgSpeedMetersPerSec = MAX_METERS_PER_SECOND;
			}
		}

		UserInfo.setUserInfoDataFloat(avgSpeedMetersPerSecKey, curAvgSpeedMetersPerSec);
		
		// Calculate the current speed for this instant. Without elapsed time the speed stays 0.
		float instanceSpeedMetersPerSec = 0.0f;
		// With no elapsed time a 0 is still pushed into the moving average, pulling the smoothed
		// speed down.
		if(additionalTimeSec > 0.0)
		{
			instanceSpeedMetersPerSec = additionalDistanceMeters / additionalTimeSec;

			if(instanceSpeedMetersPerSec == Float.NaN || instanceSpeedMetersPerSec < 0.0F)
			{
				instanceSpeedMetersPerSec = 0.0f;
			}
			else if(instanceSpeedMetersPerSec > MAX_METERS_PER_SECOND) 
			{
				instanceSpeedMetersPerSec = MAX_METERS_PER_SECOND;
			}
		}

		// Add to the average.
		currentSpeedAvg.addValue(instanceSpeedMetersPerSec);

		// Only if the moving average is full do we set that stat.
		if(currentSpeedAvg.isFull()) 
		{
			// Max speed is raised only from the smoothed value, so one noisy sample cannot set it.
			float movingAverage = currentSpeedAvg.getAverage();

			// Set the cur speed as the moving average.
			UserInfo.setUserInfoDataFloat(curSpeedMetersPerSecKey, movingAverage);

			// And if this is larger than the max set this as max.
			float curMaxSpeedMetersPerSec = UserInfo.getUserInfoDataFloat(maxSpeedMetersPerSecKey);
			if(movingAverage > curMaxSpeedMetersPerSec)
			{
				UserInfo.setUserInfoDataFloat(maxSpeedMetersPerSecKey, movingAverage);
			}
		}

		// possibly post to social media
		if(SocialWorkoutPost.shouldDoSocialPost())
		{
			SocialWorkoutPost workoutPost = new SocialWorkoutPost();
			// Elapsed time is passed as int milliseconds.
			workoutPost.checkSocialPostUpdate(totalDistanceMeters, (int)totalTimeMs);
		}
		
		return true;
	}

	/**
	 * Automatically pause or resume recording based on the current speed
	 */
	public void updateAutoPause()
	{
		// Compared with "autoPauseOverride", so that value has to be written with
		// System.currentTimeMillis, not NTP time.
		long curMs = System.currentTimeMillis();
		long autoPauseOverrideMs = UserInfo.getUserInfoDataLong("autoPauseOverride");
		// Pausing waits 30 s after an override, while resuming ignores it. A smoothed speed of
		// exactly 1 m/s pauses and anything above resumes.
		long timeSinceOverride = curMs - autoPauseOverrideMs;

		// Only check if we should autopause if the moving average is full.
		if(currentSpeedAvg.isFull())
		{
			// Get the current speed.
			float curSpeed = currentSpeedAvg.getAverage();

			// Pause recording if the user doesn't want to record data while they are stationary.
			if((curSpeed <= AUTO_PAUSE_THRESHOLD_SPEED) &&
			   !RecordTimer.isAutoPaused() &&
			   UserInfo.getUserInfoDataBoolean("useAutoPause") &&
			   (timeSinceOverride > AUTO_PAUSE_OVERRIDE_DURATION))
			{
				// We aren't auto paused when we should be, pause now.
				RecordTimer.setAutoPause(true);
			}
			else if((curSpeed > AUTO_PAUSE_THRESHOLD_SPEED) && RecordTimer.isAutoPaused())
			{
				// Unpause, the auto pause is active and we are moving faster than the min value.
				RecordTimer.setAutoPause(false);
			}
		}
		return;
	}


	/**
	 * Filter the given location by the times of the points
	 * @param prevLoc previous location. can be null
	 * @param nextLoc location to check
	 * @return the filter result for the location
	 */
	protected LocationFilterResult checkLocationByTime(Location prevLoc, Location nextLoc) {

		LocationFilterResult locResult = LocationFilterResult.UNKNOWN;

		if(nextLoc == null) {
			// don't let in null locations
			locResult = LocationFilterResult.NULL_POINTS;
		} else if (prevLoc == null) {
			// check to make sure the gps clock time is not way off from device clock
			long systemTime = NtpSystemTime.getInstance().currentTimeMillis();
			// Absolute difference, so a GPS clock ahead or behind by more than 10 minutes is
			// treated alike.
			long timeDiff = Math.abs(systemTime - nextLoc.getTime());

			locResult = LocationFilterResult.GOOD;

			if(timeDiff > MAXIMUM_TIME_DIFF_UPDATE) {
				// Past the limit the first point keeps GOOD and is only logged.
				negativeTimeFilterCt++;

				// give up after too many negative time filters
				if(negativeTimeFilterCt > MAXIMUM_NEGATIVE_TIME_FILTERS) {
					MmfLogger.warn("DataManager checkLocationByTime giving up on negative time filter. now="
							+ systemTime + " loc=" + nextLoc.getTime());
				} else {
					locResult = LocationFilterResult.NEGATIVE_TIME;
				}
			}
		} else if(nextLoc.getTime() < prevLoc.getTime()){
			// Equal timestamps pass here; only strictly earlier fixes count as negative time.
			negativeTimeFilterCt++;

			// give up after too many negative time filters
			if(negativeTimeFilterCt > MAXIMUM_NEGATIVE_TIME_FILTERS) {
				MmfLogger.warn("DataManager checkLocationByTime giving up on negative time filter. loc="
						+ nextLoc.getTime());
				locResult = LocationFilterResult.GOOD;
			} else {
				locResult = LocationFilterResult.NEGATIVE_TIME;
			}
		} else {
			// all is well
			locResult = LocationFilterResult.GOOD;
		}
		return locResult;
	}
	
	
	/**
	 * @param prevLoc previous location. can be null
	 * @param nextLoc location to check
	 * @return the filter result for the location
	 */
	protected LocationFilterResult checkLocationByAccuracy(Location prevLoc, Location nextLoc) {
		LocationFilterResult resultLocation;

		if (prevLoc == null) 
		{
			//special case for first location. we don't know a previous point to tell if this point is ok or not.

			boolean nextLocationIsGps = "gps".contentEquals(nextLoc.getProvider());
			// First point: GPS fixes use the GPS grading and every other provider the network
			// grading; anything worse than FAIR is rejected.
			if(nextLocationIsGps)
			{
				LocationAccuracyGrade nextGrade = LocationAccuracyGrade.gradeForAccuracy(nextLoc.getAccuracy());
				if(nextGrade.isAtLeastAsAccurateAs(LocationAccuracyGrade.FAIR))
				{
					//good
				}
				else
				{
					//bad. 
					return LocationFilterResult.BEYOND_USABLE_ACCURACY;
				}
			}
			else
			{
				LocationAccuracyGrade nextGrade = LocationAccuracyGrade.gradeForNetworkAccuracy(nextLoc.getAccuracy());
				if(nextGrade.isAtLeastAsAccurateAs(LocationAccuracyGrade.FAIR))
				{
					//good
				}
				else
				{
					//bad. 
					return LocationFilterResult.BEYOND_USABLE_ACCURACY;
				}
			}
			
			//the first point is good, continue with additional checks
			resultLocation = LocationFilterResult.GOOD;
		}
		else
		{

			// we want the timestamp to be increasing (forward)
			long nextTimeMinusPrevTimeMs = nextLoc.getTime() - prevLoc.getTime();
			// Unlike checkLocationByTime, equal timestamps are rejected here too.
			if(nextTimeMinusPrevTimeMs <= 0)
			{
				return LocationFilterResult.NEGATIVE_TIME;
			}

			boolean isNextProviderGps = "gps".contentEquals(nextLoc.getProvider());
			boolean isPrevProviderGps = "gps".contentEquals(prevLoc.getProvider());

			//first of all, disregard the point based on its accuracy.
			LocationAccuracyGrade gpsGrade = LocationAccuracyGrade.gradeForAccuracy(nextLoc.getAccuracy());
			// Both grades come from the same accuracy; the provider decides which one applies.
			LocationAccuracyGrade networkGrade = LocationAccuracyGrade.gradeForNetworkAccuracy(nextLoc.getAccuracy());
			if(isNextProviderGps)
			{
				if(gpsGrade.isAtLeastAsAccurateAs(LocationAccuracyGrade.FAIR))
				{
					//good
				}
				else
				{
					//bad. 
					return LocationFilterResult.BEYOND_USABLE_ACCURACY;
				}
			}
			else
			{
				if(networkGrade.isAtLeastAsAccurateAs(LocationAccuracyGrade.FAIR))
				{
					//good
				}
				else
				{
					//bad. 
					return LocationFilterResult.BEYOND_USABLE_ACCURACY;
				}
			}

			//only start accepting wifi location points after a lengthy delay
			if(!isNextProviderGps && isPrevProviderGps)
			{
				// A network fix right after GPS waits until 30 s have passed since the last GPS
				// fix and the recording has run 30 s.
				Location lastGps = GpsManager.getInstance().getLastGpsLocation();
				if(lastGps != null)
				{
					// With >=, a fix exactly 30 s after the last GPS fix is still refused.
					if ((lastGps.getTime() + MIN_MS_BEFORE_USING_WIFI) >= nextLoc.getTime()) 
					{
						return LocationFilterResult.WIFI_NOT_NEEDED;
					}
				}
				if(RecordTimer.getInstance().getTotalSeconds() * 1000 < MIN_MS_BEFORE_USING_WIFI)
				{
					return LocationFilterResult.WIFI_NOT_NEEDED;
				}
			}

			//gps is good.
			if(isNextProviderGps && gpsGrade == LocationAccuracyGrade.GOOD)
			{
				//this point matters because it's a GOOD gps point
				return LocationFilterResult.GOOD;
			}
			// FAIR GPS fixes need at least 9 s since the previous point; a GOOD fix is accepted at
			// any spacing.
			if(isNextProviderGps && gpsGrade.isAtLeastAsAccurateAs(LocationAccuracyGrade.FAIR) && nextTimeMinusPrevTimeMs >= MS_TO_ACCEPT_USABLE)
			{
				if(nextTimeMinusPrevTimeMs >= MS_TO_ACCEPT_USABLE)
				{
					return LocationFilterResult.GOOD;
				}
			}

			//this might be ok. the next point is wifi and the old point was gps
			if(isPrevProviderGps && !isNextProviderGps) 
			{
				// Network after GPS also needs a 30 s gap to the previous point, on top of the
				// wifi checks above.
				if(networkGrade.isAtLeastAsAccurateAs(LocationAccuracyGrade.FAIR) && nextTimeMinusPrevTimeMs >= MIN_MS_BEFORE_USING_WIFI)
				{
					return LocationFilterResult.GOOD;
				}
			}

			// Network after network needs only FAIR accuracy. Anything left, such as FAIR GPS
			// within 9 s, ends as UNKNOWN.
			if(!isPrevProviderGps)
			{
				//The previous is wifi and the point has good network accuracy.
				if(networkGrade.isAtLeastAsAccurateAs(LocationAccuracyGrade.FAIR))
				{
					//this point may matter
					return LocationFilterResult.GOOD;
				}
			}
			//unknown
			return LocationFilterResult.UNKNOWN;
		}
		return resultLocation;

	}

	/**
	 * Check if they are far enough appart from each other to be valid
	 * @param prev first location. can be null. if null, this is considered to be ok.
	 * @param next second location.
	 * @return the filter result for the locations
	 */
	protected LocationFilterResult checkLocationByDistance(Location prev, Location next) 
	{
		if(prev == null)
		{
			//no previous point
			return LocationFilterResult.GOOD;
		}

		long nextTimeMinusPrevTimeMs = next.getTime() - prev.getTime();
		float distance = prev.distanceTo(next);

		// The 3 m minimum is tested first, so short hops never reach the accuracy or speed checks.
		if(distance < MINIMUM_DISTANCECHANGE_FOR_UPDATE)
		{
			// not moved far enough
			return LocationFilterResult.DISTANCE_TO_LOW;
		}

		// Example: with both accuracies at 40 m the quarter radius is 10 m, so an 8 m move is
		// inside both circles.
		float nextQuarterAccuracy = next.getAccuracy() / 4;
		float prevQuarterAccuracy = prev.getAccuracy() / 4;

		if(distance < nextQuarterAccuracy && distance < prevQuarterAccuracy)
		{
			// they are both within each other's accuracy circle.
			return LocationFilterResult.INSIDE_ACCURACY_CIRCLES;
		}
		else if(distance < nextQuarterAccuracy)
		{
			//the new point isn't significantly different from the previous point
			return LocationFilterResult.NEW_POINT_NOT_SIGNIFICANT;
		}
		else if (distance < prevQuarterAccuracy)
		{
			//the distance is within the previous point's accuracy
			return LocationFilterResult.OLD_POINT_NOT_SIGNIFICANT;
		}

		//excessive speed, don't use this location
		float mps = 1000 * distance / nextTimeMinusPrevTimeMs;
		// Example: 100 m in 1000 ms is 100 m/s, above the 88 m/s cap. Equal timestamps divide by
		// zero, giving infinity and EXCESSIVE_SPEED.
		if(mps > MAX_METERS_PER_SECOND)
		{
			return LocationFilterResult.EXCESSIVE_SPEED;
		}

		return LocationFilterResult.GOOD;
	}

	/**
	 * Method to reset the stats for data manager.
	 */
	protected void resetStats()
	{
		MmfLogger.debug("resetStats() called");

		// Reset the recording stats, set totals to 0.
		UserInfo.setUserInfoDataFloat("totalDistanceMeters", 0.0f);
		UserInfo.setUserInfoDataInt(totalCaloriesKey, 0);

		// Reset the speed data.
		UserInfo.setUserInfoDataFloat(curSpeedMetersPerSecKey, 0.0f);
		UserInfo.setUserInfoDataFloat(avgSpeedMetersPerSecKey, 0.0f);
		UserInfo.setUserInfoDataFloat(maxSpeedMetersPerSecKey, 0.0f);

		// remove gps location data
		UserInfo.setUserInfoDataString(prevRouteUpdatedLocationKey, "");
		UserInfo.setUserInfoDataLong(prevDistanceUpdatedSystemMsKey, 0);
		UserInfo.setUserInfoDataString(prevGpsUpdatedLocationKey, "");
		
		currentSpeedAvg.reset();
		gpsPointUsage.reset();
		gpsAccuracy.reset();

		// update stats by firing on event bus		
		// Fired after zeroing so listeners show the reset values.
		eventBus.dispatch(new DistanceEvent());
	}

	public static boolean isUseSensorDistance() {
		boolean useSensorDistance = true;
		int sensorId = HwSensorController.getSensorForDataUpdateType(HwSensorType.DISTANCE);
		// A sensor id of 0 means no distance sensor is assigned.
		if(sensorId == HwSensorEnum.SENSOR_NONE) {
			// don't use sensor distance if we don't have one
			useSensorDistance = false;
		}
		return useSensorDistance;
	}		


	protected void updateLocationStats(Location location, boolean locationUsed)
	{
		// Samples are taken only while recording and not paused; used points add 100 and skipped
		// ones 0, so the average is the percentage of points used.
		if(RecordTimer.isRecordingWorkout() && !RecordTimer.isRecordingPaused())
		{
			//determine the percentage use based on if the point was used by the user or not
			if(locationUsed) {
				gpsPointUsage.addValue(100f);
				// Accuracy is averaged only over points that were used.
				gpsAccuracy.addValue(location.getAccuracy());
			} else {
				gpsPointUsage.addValue(0f);
			}
		}
	}

	public float getPointUsageAverage() {
		return gpsPointUsage.getAverage();
	}

	public float getGpsAccuracyAverage() {
		return gpsAccuracy.getAverage();
	}

}
