/*
 * Shows a recording in progress and ends it. setupViews binds the views, reconnects the singleton
 * managers if the stats manager has lost the recording, and registers the screen with them. While
 * the screen is resumed, one UpdateHandler per event type redraws every value from UserInfo and
 * RecordTimer. Finish copies the totals into a WorkoutInfo, then stops the timer, stats, sensors
 * and GPS, and hands the record to RecordFinish.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvadex.android.R;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.activity.format.CaloriesFormat;
import com.velvadex.android.activity.format.DistanceFormat;
import com.velvadex.android.activity.format.PaceSpeedFormat;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.DataManager;
import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.RecordTimer;
import com.velvadex.android.common.SensorDataManager;
import com.velvadex.android.common.StatsDataManager;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.event.type.AbstractEvent;
import com.velvadex.android.event.type.DistanceEvent;
import com.velvadex.android.event.type.HeartRateEvent;
import com.velvadex.android.event.type.RecordPausedEvent;
import com.velvadex.android.event.type.RecordResumedEvent;
import com.velvadex.android.event.type.TimeEvent;
import com.velvadex.android.sensor.gps.GpsManager;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.time.NtpSystemTime;
import com.velvadex.android.voice.VoiceFeedbackManager;

import java.util.Date;

/**
 * The screen of a running recording: time, distance, pace or speed, calories and heart rate as
 * they change, Pause/Resume and Finish.
 */
public class RecordWorkout extends MMFActivityWithAds implements View.OnClickListener
{
	private TextView tvTime;
	private TextView tvDistance;
	private TextView tvPace;
	private TextView tvCalories;
	private TextView tvHeartRate;
	private Button btnPause;

	/**
	 * Read once in setupViews from the saved choice; it decides between pace and speed and
	 * supplies the type ids written on finish.
	 */
	private WorkoutActivity workoutActivity;
	private PaceSpeedFormat paceSpeedFormat = new PaceSpeedFormat();

	/** Every event that changes a shown value redraws the screen. */
	private final DataEventBus.DataEventHandler<?>[] handlers = {
			new UpdateHandler<TimeEvent>(TimeEvent.class),
			new UpdateHandler<DistanceEvent>(DistanceEvent.class),
			new UpdateHandler<HeartRateEvent>(HeartRateEvent.class),
			new UpdateHandler<RecordPausedEvent>(RecordPausedEvent.class),
			new UpdateHandler<RecordResumedEvent>(RecordResumedEvent.class) };

	/**
	 * RecordSetup does not use this; it starts the screen with FLAG_ACTIVITY_FORWARD_RESULT in its
	 * own place.
	 */
	public static void show(int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, RecordWorkout.class);
		caller.startActivityForResult(intent, requestCode);
	}

	public RecordWorkout()
	{
		super(R.layout.recordworkout, R.string.recordWorkout);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));

		tvTime = (TextView) findViewById(R.id.tvTime);
		tvDistance = (TextView) findViewById(R.id.tvDistance);
		tvPace = (TextView) findViewById(R.id.tvPace);
		tvCalories = (TextView) findViewById(R.id.tvCalories);
		tvHeartRate = (TextView) findViewById(R.id.tvHeartRate);
		btnPause = (Button) findViewById(R.id.btnPause);
		btnPause.setOnClickListener(this);
		findViewById(R.id.btnFinish).setOnClickListener(this);

		workoutActivity = WorkoutManager.getSavedWorkoutActivity();
		((TextView) findViewById(R.id.tvPaceLabel)).setText(paceSpeedFormat.getPaceOrSpeedLabel(this, workoutActivity));

		// After the app was restarted during a recording, the managers are new: pick the recording up.
		if (!StatsDataManager.getInstance().isConnectedStats())
		{
			// As at start, the timer goes first. The calorie calculator is rebuilt from the saved
			// activity, the same one RecordSetup saved before starting.
			RecordTimer.getInstance().onRecoverRoute(RecordSetup.createCalorieCalculator(this, workoutActivity));
			StatsDataManager.getInstance().reconnectStats();
			SensorDataManager.getInstance().reconnectSensors(this);
			VoiceFeedbackManager.getInstance().reconnect();
			GpsManager.getInstance().start();
		}
		// Registration runs on both paths, for a new recording and for a recovered one.
		RecordTimer.getInstance().registerUI(this);
		StatsDataManager.getInstance().registerUI(this);
		SensorDataManager.getInstance().registerUI(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Handlers are live only between onResume and onPause, so a background screen is never
		// redrawn. The updateViews call right after catches up on any events missed meanwhile.
		for (DataEventBus.DataEventHandler<?> handler : handlers)
			DataEventBus.getInstance().register(handler);
		updateViews();
	}

	@Override
	protected void onPause()
	{
		for (DataEventBus.DataEventHandler<?> handler : handlers)
			DataEventBus.getInstance().remove(handler);
		super.onPause();
	}

	private void updateViews()
	{
		tvTime.setText(RecordTimer.getInstance().getDisplayTime());
		tvDistance.setText(new DistanceFormat().format(UserInfo.getUserInfoDataFloat("totalDistanceMeters")));
		float speed = UserInfo.getUserInfoDataFloat(DataManager.curSpeedMetersPerSecKey);
		// Only a positive speed is converted to seconds per meter; for example, 2.5 m/s gives 0.4
		// s/m. A stopped or unknown speed passes 0.
		tvPace.setText(paceSpeedFormat.format(speed > 0 ? Utils.metersPerSecondToSecondsPerMeter(speed) : 0, workoutActivity));
		tvCalories.setText(new CaloriesFormat().format(UserInfo.getUserInfoDataInt(DataManager.totalCaloriesKey)));
		tvHeartRate.setText(UserInfo.getUserInfoDataString("intHeartRate"));
		// The label names what the next tap does: Resume while paused, Pause otherwise.
		btnPause.setText(RecordTimer.isRecordingPaused() ? R.string.resume : R.string.pause);
	}

	@Override
	public void onClick(View v)
	{
		// Any click other than Finish comes from the pause button. An auto-pause is checked before
		// a user pause and gets overridden; a user pause is resumed; a running recording is
		// paused. updateViews then fixes the label at once.
		if (v.getId() == R.id.btnFinish)
			finishWorkout();
		else if (RecordTimer.isAutoPaused())
			RecordTimer.autoPauseOverride();
		else if (RecordTimer.isUserPaused())
			RecordTimer.getInstance().onResumeRoute();
		else
			RecordTimer.getInstance().onPauseRoute();
		updateViews();
	}

	private void finishWorkout()
	{
		// Voice feedback stops before the timer resets its start time.
		VoiceFeedbackManager.getInstance().onStopWorkout();

		// The totals are read before the managers zero them.
		RecordTimer timer = RecordTimer.getInstance();
		StatsDataManager stats = StatsDataManager.getInstance();
		// The start time serves as both the date and the start; the end time comes from the
		// NtpSystemTime clock, not the device clock.
		long start = UserInfo.getUserInfoDataLong("actualStartTimeMsec");
		WorkoutInfo workoutInfo = new WorkoutInfo();
		// This is the id that SaveManager.updateLocalId set when RecordSetup started the
		// recording.
		workoutInfo.setLocalId(SaveManager.getLocalId());
		workoutInfo.setUserId(UserInfo.getUserIdAsLong());
		workoutInfo.setDate(new Date(start));
		workoutInfo.setStartTime(new DateTime(start));
		workoutInfo.setEndTime(new DateTime(NtpSystemTime.getInstance().currentTimeMillis()));
		workoutInfo.setActivityTypeId(workoutActivity.getActivityId());
		workoutInfo.setParentWorkoutTypeId(workoutActivity.getParentActivityId());
		workoutInfo.setPrivacy(WorkoutManager.getSavedWorkoutPrivacy());
		workoutInfo.setDistanceMeters((double) UserInfo.getUserInfoDataFloat("totalDistanceMeters"));
		workoutInfo.setTimeTaken(timer.getTotalSeconds());
		workoutInfo.setCaloriesBurned(UserInfo.getUserInfoDataInt(DataManager.totalCaloriesKey));
		workoutInfo.setAvgHr(heartRateStat("avgHeartRate"));
		workoutInfo.setMinHr(heartRateStat("minHeartRate"));
		workoutInfo.setMaxHr(heartRateStat("maxHeartRate"));
		float avgSpeed = UserInfo.getUserInfoDataFloat(DataManager.avgSpeedMetersPerSecKey);
		// Speed and pace stay unset when the average speed is not positive. For example, 4.4704
		// m/s is about 0.2237 s/m, which becomes 10 mph and 6 minutes per mile.
		if (avgSpeed > 0)
		{
			// the API takes speed in mph and pace in minutes per mile
			double secondsPerMeter = Utils.metersPerSecondToSecondsPerMeter(avgSpeed);
			workoutInfo.setAvgSpeed(Utils.secondsPerMeterToMilesPerHour(secondsPerMeter));
			workoutInfo.setAvgPace(Utils.secondsPerMeterToMinutesPerMile(secondsPerMeter));
		}
		// Read while the stats still hold this recording; the flag goes to RecordFinish.
		boolean learnMoreGps = stats.getPointUsageAverage() < DataManager.MINIMUM_PERCENT_POINTS_USED;

		timer.onStopRoute();
		stats.onStopRoute();
		SensorDataManager.getInstance().onStopRoute();
		GpsManager.getInstance().stop();

		startActivity(RecordFinish.createIntent(workoutInfo, workoutActivity, learnMoreGps, this));
		finish();
	}

	/**
	 * A heart-rate stat that a sensor gave, or null while it shows dashes.
	 */
	private static Integer heartRateStat(String key)
	{
		String value = UserInfo.getUserInfoDataString(key);
		// Only an all-digit string becomes a number, so dashes, an empty value or null give null.
		return (value != null && value.matches("\\d+")) ? Integer.valueOf(value) : null;
	}

	/**
	 * One handler class serves every event type in handlers: getEventType reports the type it was
	 * built with, and each delivery ignores the event and redraws everything.
	 */
	private class UpdateHandler<T extends AbstractEvent> implements DataEventBus.DataEventHandler<T>
	{
		private final Class<T> eventType;

		UpdateHandler(Class<T> eventType)
		{
			this.eventType = eventType;
		}

		@Override
		public Class<T> getEventType()
		{
			return eventType;
		}

		@Override
		public void handleEvent(T event)
		{
			updateViews();
		}
	}
}
