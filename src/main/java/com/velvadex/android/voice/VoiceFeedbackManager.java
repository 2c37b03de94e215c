/*
 * Speaks workout feedback while a recording runs: short announcements when recording starts,
 * stops, pauses or resumes, and periodic spoken summaries of stats. onStartWorkout registers five
 * event handlers on the DataEventBus and then announces the start. After that, each TimeEvent
 * drives onRecording, which reads running totals from UserInfo and asks shouldVoiceFeedback
 * whether a new duration or distance period has been crossed. If so, it stores the crossing point
 * and starts a MyVoiceFeedbackTask that builds the summary text and speaks it. The shared
 * voiceSettings and feedbackSettings fields are loaded lazily by MyVoiceSettingsRetriever, and
 * each announcement method calls itself again once loading finishes. For users who are not
 * premium, an audio ad is played after the summary is spoken.
 */
package com.velvadex.android.voice;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.analytics.tracking.android.EasyTracker;
import com.velvadex.android.R;
import com.velvadex.android.ads.RecordAudioAdInitial;
import com.velvadex.android.common.DataManager;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.RecordTimer;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.ExecutorTask;
import com.velvadex.android.dal.Request;
import com.velvadex.android.dal.settings.voice.FeedbackSettings;
import com.velvadex.android.dal.settings.voice.FeedbackType;
import com.velvadex.android.dal.settings.voice.VoiceSettings;
import com.velvadex.android.dal.settings.voice.VoiceSettingsDao;
import com.velvadex.android.dal.user.UserManager;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.event.type.FeedbackSettingsUpdatedEvent;
import com.velvadex.android.event.type.RecordPausedEvent;
import com.velvadex.android.event.type.RecordResumedEvent;
import com.velvadex.android.event.type.TimeEvent;
import com.velvadex.android.event.type.VoiceSettingsUpdatedEvent;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.time.NtpSystemTime;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class VoiceFeedbackManager {

	//============================//
	//===== Singleton method =====//
	//============================//
	public static VoiceFeedbackManager instance;
	/**
	 * Creates the single instance on first call. The method is synchronized, so two threads
	 * calling it at once cannot both see null and build two managers. The field itself is public
	 * and replaceable through testSetInstance.
	 */
	public static synchronized VoiceFeedbackManager getInstance() {
		if (instance == null) {
			instance = new VoiceFeedbackManager();
		}
		return instance;
	}

	/**
	 * Replaces the shared instance, for example with a test double. Later getInstance calls return
	 * this object until it is replaced again.
	 */
	public static void testSetInstance(VoiceFeedbackManager voiceFeedbackManager) {
		instance = voiceFeedbackManager;
	}
	
	//===================================//
	//===== Private Instance Members =====//
	//===================================//
	private Context context = MMFApplication.context;
	
	/**
	 * The bus that the handlers are registered on and removed from, and through which TimeEvents
	 * and record events arrive.
	 */
	private DataEventBus eventBus = DataEventBus.getInstance();
	/**
	 * Speaks every announcement, always at the volume level taken from voiceSettings.
	 */
	private TextToSpeechManager textToSpeechManager = new TextToSpeechManager();

	/**
	 * Created lazily inside MyVoiceSettingsRetriever.onExecute and then reused for later loads.
	 */
	private VoiceSettingsDao voiceSettingsDao;
	/**
	 * A null value here means the settings are not loaded. Every on* method checks this and starts
	 * a retriever instead of speaking. install and uninstall reset it to null.
	 */
	private VoiceSettings voiceSettings;
	/**
	 * Loaded together with voiceSettings and also refreshed through the DAO. It selects which
	 * stats are spoken and whether feedback is driven by duration or by distance.
	 */
	private FeedbackSettings feedbackSettings;
	
	/**
	 * Used in speakVoiceFeedback to decide whether an audio ad follows the spoken summary.
	 */
	private UserManager userManager = new UserManager();
	
	/**
	 * The handler instances are kept in fields so that uninstall can remove the exact objects that
	 * install registered.
	 */
	private MyTimeEventHandler timeEventHandler;
	private MyRecordPausedEventHandler recordPausedEventHandler;
	private MyRecordResumedEventHandler recordResumedEventHandler;
	private MyVoiceSettingsUpdatedHandler voiceSettingsUpdatedHandler;
	private MyFeedbackSettingsUpdatedHandler feedbackSettingsUpdatedHandler;
	

	/**
	 * Re-registers fresh handlers and drops cached settings, like onStartWorkout does, but speaks
	 * no start announcement.
	 */
	public void reconnect() {
		install();
	}

	/**
	 * Calls uninstall first so that handlers from an earlier install are removed before new ones
	 * are registered. Without this, each event would be delivered twice and trigger duplicate
	 * speech.
	 */
	private void install() {
		uninstall();

		timeEventHandler = new MyTimeEventHandler();
		recordPausedEventHandler = new MyRecordPausedEventHandler();
		recordResumedEventHandler = new MyRecordResumedEventHandler();
		voiceSettingsUpdatedHandler = new MyVoiceSettingsUpdatedHandler();
		feedbackSettingsUpdatedHandler = new MyFeedbackSettingsUpdatedHandler();

		eventBus.register(timeEventHandler);
		eventBus.register(recordPausedEventHandler);
		eventBus.register(recordResumedEventHandler);
		eventBus.register(voiceSettingsUpdatedHandler);
		eventBus.register(feedbackSettingsUpdatedHandler);
	}

	/**
	 * Clearing both settings fields forces the next announcement to reload them from the DAO, so a
	 * new workout never speaks with settings cached from an earlier one.
	 */
	private void uninstall() {
		voiceSettings = null;
		feedbackSettings = null;
		
		eventBus.remove(timeEventHandler);
		eventBus.remove(recordPausedEventHandler);
		eventBus.remove(recordResumedEventHandler);
		eventBus.remove(voiceSettingsUpdatedHandler);
		eventBus.remove(feedbackSettingsUpdatedHandler);
	}
	
	/**
	 * install runs before onRecordStarted, so the start announcement always loads fresh settings
	 * through the retriever.
	 */
	public void onStartWorkout() {
		install();
		onRecordStarted();
	}
	
	/**
	 * uninstall runs first, so TimeEvents stop driving periodic feedback. Because it also clears
	 * the settings, onRecordStopped always takes the retriever path and loads them again before
	 * speaking.
	 */
	public void onStopWorkout() {
		uninstall();
		onRecordStopped();
	}

	/**
	 * If either settings field is null, this starts a retriever whose onLoaded calls this same
	 * method again, and returns at once. The second pass finds both fields set and goes on to the
	 * checks below.
	 */
	protected void onRecordStarted() {
		if (voiceSettings==null || feedbackSettings==null) {
			MyVoiceSettingsRetriever task = new MyVoiceSettingsRetriever() {
				public void onLoaded() {
					onRecordStarted();
				}
			};
			task.execute();
			return;
		}
		
		// The analytics event is sent whenever voice feedback is enabled, whether or not record
		// event announcements are turned on.
		if (voiceSettings.getFeedbackEnabled()) {
			EasyTracker.getTracker().sendEvent("Feature", "record_workout_voice_feedback",
					  MMFApplication.getTrackingInfo(), 0L);	
		}
		
		// The start is spoken only when both the master feedback switch and the record events
		// option are enabled.
		if (voiceSettings.getFeedbackEnabled() 
				&& feedbackSettings.getRecordEventsEnabled()) {
			textToSpeechManager.speak(getString(R.string.voiceRecordStarted), voiceSettings.getVolumeLevel().intValue());
		}
	}
	
	/**
	 * Uses the same load-then-retry pattern as onRecordStarted. After onStopWorkout this is the
	 * only step that loads settings again.
	 */
	protected void onRecordStopped() {
		if (voiceSettings==null || feedbackSettings==null) {
			MyVoiceSettingsRetriever task = new MyVoiceSettingsRetriever() {
				public void onLoaded() {
					onRecordStopped();
				}
			};
			task.execute();
			return;
		}
		
		if (voiceSettings.getFeedbackEnabled() 
				&& feedbackSettings.getRecordEventsEnabled()) {
			textToSpeechManager.speak(getString(R.string.voiceRecordStopped), voiceSettings.getVolumeLevel().intValue());
		}
	}
	
	/**
	 * Called from MyRecordPausedEventHandler. It loads settings if needed, then speaks the pause
	 * message under the same two switches.
	 */
	protected void onRecordPaused() {
		if (voiceSettings==null || feedbackSettings==null) {
			MyVoiceSettingsRetriever task = new MyVoiceSettingsRetriever() {
				public void onLoaded() {
					onRecordPaused();
				}
			};
			task.execute();
			return;
		}
		
		if (voiceSettings.getFeedbackEnabled() 
				&& feedbackSettings.getRecordEventsEnabled()) {
			textToSpeechManager.speak(getString(R.string.voiceRecordPaused), voiceSettings.getVolumeLevel().intValue());
		}
	}
	
	/**
	 * Called from MyRecordResumedEventHandler. It follows the same pattern as onRecordPaused,
	 * using the resumed message.
	 */
	protected void onRecordResumed() {
		if (voiceSettings==null || feedbackSettings==null) {
			MyVoiceSettingsRetriever task = new MyVoiceSettingsRetriever() {
				public void onLoaded() {
					onRecordResumed();
				}
			};
			task.execute();
			return;
		}
		
		if (voiceSettings.getFeedbackEnabled() 
				&& feedbackSettings.getRecordEventsEnabled()) {
			textToSpeechManager.speak(getString(R.string.voiceRecordResumed), voiceSettings.getVolumeLevel().intValue());
		}
	}
	
	/**
	 * Runs on every TimeEvent. After settings are loaded, it decides whether a periodic summary is
	 * due.
	 */
	protected void onRecording() {
		if (voiceSettings == null || feedbackSettings == null) {
			MyVoiceSettingsRetriever task = new MyVoiceSettingsRetriever() {
				public void onLoaded() {
					onRecording();
				}
			};
			task.execute();
			return;
		}
		
		// only voice feedback when recording is not paused
		if (RecordTimer.isRecordingPaused()) {
			return;
		}
		
		if (!voiceSettings.getFeedbackEnabled()) {
			return;
		}
		
		// get Stats
		int totalDistanceMeters = (int)UserInfo.getUserInfoDataFloat("totalDistanceMeters");
		long now = NtpSystemTime.getInstance().currentTimeMillis();	
		long start = UserInfo.getUserInfoDataLong("startTimeMsec");
		int totalDurationMsec = (int)(now - start);
		int totalDurationSec = totalDurationMsec / 1000;
		// These are the second and meter values at which the last summary was triggered. They are
		// persisted in UserInfo, not held in this object.
		int lastUpdateDurationSec = UserInfo.getVoiceFeedbackLastSec();
		int lastUpdateDistanceMeters = UserInfo.getVoiceFeedbackLastMeter();
		
		// The new values are stored before the task runs, so the next TimeEvent compares against
		// this crossing and does not trigger again for the same period. The task still receives
		// the previous values so it can compute the split for the interval just finished.
		if (shouldVoiceFeedback(totalDurationSec, totalDistanceMeters, lastUpdateDurationSec, lastUpdateDistanceMeters)) {
			// set values
			UserInfo.setVoiceFeedbackLastSec(totalDurationSec);
			UserInfo.setVoiceFeedbackLastMeter(totalDistanceMeters);
			
			MyVoiceFeedbackTask task = new MyVoiceFeedbackTask(
					now,
					totalDurationSec,
					totalDistanceMeters,
					lastUpdateDurationSec,
					lastUpdateDistanceMeters);
			task.execute();			
		}
	}
	
	/**
	 * Returns true when the period count, meaning the total divided by the goal, differs from the
	 * count at the last summary. Example with a duration goal of 300: last 290 gives 0, total 301
	 * gives 1, so the result is true. At the next tick, last 301 and total 302 both give 1, so it
	 * is false. A current count of 0 stops any summary within the first period. The duration
	 * branch applies only to FeedbackType.DURATION, and every other type uses the distance branch.
	 * A goal below 1 is clamped to 1 to avoid division by zero.
	 */
	private boolean shouldVoiceFeedback(int totalDurationSec, int totalDistanceMeters,
			int lastUpdateDurationSec, int lastUpdateDistanceMeters) {

		boolean shouldVoiceFeedback = false;
		
		if (feedbackSettings.getType() == FeedbackType.DURATION) {
			int goalDurationSec = feedbackSettings.getGoalDurationSec();
			
			if (goalDurationSec < 1) {
				goalDurationSec = 1;
			}
			
			int prePeriodCount = lastUpdateDurationSec / goalDurationSec;
			int curPeriodCount = totalDurationSec / goalDurationSec;
			
			if (curPeriodCount != 0 && curPeriodCount != prePeriodCount) {
				shouldVoiceFeedback = true;
			}
		}
		else {
			int goalDistanceMeters = feedbackSettings.getGoalDistanceMeters().intValue();
			
			if (goalDistanceMeters<1) {
				goalDistanceMeters = 1;
			}
			
			// Same rule in meters. For example, with a goal of 1000, last 980 and total 1003 give
			// counts 0 and 1, so a summary is spoken.
			int prePeriodCount = lastUpdateDistanceMeters / goalDistanceMeters;
			int curPeriodCount = totalDistanceMeters / goalDistanceMeters;
			
			if (curPeriodCount != 0 && curPeriodCount != prePeriodCount) {
				shouldVoiceFeedback = true;
			}					
		}
		
		// return
		return shouldVoiceFeedback;
	}
	
	/**
	 * Runs on the MyVoiceFeedbackTask thread. It adds one phrase for each stat enabled in
	 * feedbackSettings, in a fixed order, each preceded by a space, with time of day and splits
	 * preceded by two spaces. If no stat is enabled, the spoken text is empty. For non-premium
	 * users, the ad object is created before speaking so it can be handed to the listener that
	 * runs after speech.
	 */
	private void speakVoiceFeedback(long now, int totalDurationSec, int totalDistanceMeters, int lastUpdateDurationSec, int lastUpdateDistanceMeters) {
		RecordAudioAdInitial initalAudioAd = null;
		if (!userManager.isUserPremium(true, false)) {
			initalAudioAd = new RecordAudioAdInitial(SaveManager.getLocalId());
		}

		// Unlike duration and distance, which arrive already captured from onRecording, these
		// stats are read from UserInfo when the task runs. The heart rate is stored as a string
		// and parsed with Utils.strToInt.
		int calories = UserInfo.getUserInfoDataInt(DataManager.totalCaloriesKey);

		int avgHeartRate = Utils.strToInt(UserInfo.getUserInfoDataString("avgHeartRate"));
		float avgSpeedMetersPerSec = UserInfo.getUserInfoDataFloat(DataManager.avgSpeedMetersPerSecKey);
		float curSpeedMetersPerSec = UserInfo.getUserInfoDataFloat("dmCurSpeed");
		// Paces are derived from the speeds through Utils.metersPerSecondToSecondsPerMeter.
		float avgPaceSecPerMeter = (float) Utils.metersPerSecondToSecondsPerMeter(avgSpeedMetersPerSec);
		float curPaceSecPerMeter = (float) Utils.metersPerSecondToSecondsPerMeter(curSpeedMetersPerSec);

		StringBuilder text = new StringBuilder();

		if (feedbackSettings.getDistanceEnabled()) {
			text.append(" ");
			text.append(getDistanceText(totalDistanceMeters));
		}
		if (feedbackSettings.getDurationEnabled()) {
			text.append(" ");
			text.append(getDurationText(totalDurationSec));
		}
		if (feedbackSettings.getCaloriesEnabled()) {
			text.append(" ");
			text.append(getCaloriesText(calories));
		}
		if (feedbackSettings.getAverageSpeedEnabled()) {
			text.append(" ");
			text.append(getString(R.string.voiceSpeedAverageLabel, getSpeedText(avgSpeedMetersPerSec)));
		}
		if (feedbackSettings.getCurrentSpeedEnabled()) {
			text.append(" ");
			text.append(getString(R.string.voiceSpeedCurrentLabel, getSpeedText(curSpeedMetersPerSec)));
		}
		if (feedbackSettings.getAveragePaceEnabled()) {
			text.append(" ");
			text.append(getString(R.string.voicePaceAverageLabel, getPaceText(avgPaceSecPerMeter)));
		}
		if (feedbackSettings.getCurrentPaceEnabled()) {
			text.append(" ");
			text.append(getString(R.string.voicePaceCurrentLabel, getPaceText(curPaceSecPerMeter)));
		}
		if (feedbackSettings.getAverageHeartRateEnabled()) {
			text.append(" ");
			text.append(getAverageHeartRateText(avgHeartRate));
		}

		if (feedbackSettings.getTimeOfDayEnabled()) {
			// update clock time during workout
			text.append("  ");
			text.append(getTimeOfDayText(now));
		}
		if (feedbackSettings.getSplitsEnabled()) {
			text.append("  ");
			text.append(getSplitText(totalDurationSec, totalDistanceMeters, lastUpdateDurationSec, lastUpdateDistanceMeters));
		}
		
		// With an ad, the listener plays or releases it once speech ends. Without an ad, the text
		// is spoken with no callback.
		if (initalAudioAd!=null) {
			textToSpeechManager.speak(text.toString(), voiceSettings.getVolumeLevel().intValue(),
					new MyRecordAudioAdAfterSpeakListener(initalAudioAd));
		}
		else {
			textToSpeechManager.speak(text.toString(), voiceSettings.getVolumeLevel().intValue());
		}
	}

	/**
	 * Splits the seconds into hours, minutes and seconds, then picks a format resource by whether
	 * each part is 0, 1 or more, so the singular or plural wording matches. Example: 3725 gives 1
	 * hour, then a remainder of 125 gives 2 minutes and 5 seconds, which selects
	 * voiceDurationHourMinutesSeconds. Zero selects voiceDurationSeconds with 0. All three numbers
	 * are passed to every format, and each resource uses the ones it needs.
	 */
	protected String getDurationText(int totalDurationSec) {
	
		int remainder = totalDurationSec;
		int hours = remainder / 60 / 60;
		remainder -= hours * 60 * 60;
		int minutes = remainder / 60;
		remainder -= minutes * 60;
		int seconds = remainder;
		
		int timeStringRes = 0;
		
		if (hours == 0) {
			if (minutes == 0) {
				if (seconds == 0) {
					timeStringRes = R.string.voiceDurationSeconds;
				}
				else if (seconds == 1) {
					timeStringRes = R.string.voiceDurationSecond;
				}
				else {
					timeStringRes = R.string.voiceDurationSeconds;
				}
			}
			else if (minutes == 1) {
				if (seconds == 0) {
					timeStringRes = R.string.voiceDurationMinute;
				}
				else if (seconds == 1) {
					timeStringRes = R.string.voiceDurationMinuteSecond;
				}
				else {
					timeStringRes = R.string.voiceDurationMinuteSeconds;
				}
			}
			else {
				if (seconds == 0) {
					timeStringRes = R.string.voiceDurationMinutes;
				}
				else if (seconds == 1) {
					timeStringRes = R.string.voiceDurationMinutesSecond;
				}
				else {
					timeStringRes = R.string.voiceDurationMinutesSeconds;
				}
			}
		}
		else if (hours == 1) {
			if (minutes == 0) {
				if (seconds == 0) {
					timeStringRes = R.string.voiceDurationHour;
				}
				else if (seconds == 1) {
					timeStringRes = R.string.voiceDurationHourSecond;
				}
				else {
					timeStringRes = R.string.voiceDurationHourSeconds;
				}
			}
			else if (minutes == 1) {
				if (seconds == 0) {
					timeStringRes = R.string.voiceDurationHourMinute;
				}
				else if (seconds == 1) {
					timeStringRes = R.string.voiceDurationHourMinuteSecond;
				}
				else {
					timeStringRes = R.string.voiceDurationHourMinuteSeconds;
				}
			}
			else {
				if (seconds == 0) {
					timeStringRes = R.string.voiceDurationHourMinutes;
				}
				else if (seconds == 1) {
					timeStringRes = R.string.voiceDurationHourMinutesSecond;
				}
				else {
					timeStringRes = R.string.voiceDurationHourMinutesSeconds;
				}
			}
		}
		else if (hours > 1) {
			if (minutes == 0) {
				if (seconds == 0) {
					timeStringRes = R.string.voiceDurationHours;
				}
				else if (seconds == 1) {
					timeStringRes = R.string.voiceDurationHoursSecond;
				}
				else {
					timeStringRes = R.string.voiceDurationHoursSeconds;
				}
			}
			else if (minutes == 1) {
				if (seconds == 0) {
					timeStringRes = R.string.voiceDurationHoursMinute;
				}
				else if (seconds == 1) {
					timeStringRes = R.string.voiceDurationHoursMinuteSecond;
				}
				else {
					timeStringRes = R.string.voiceDurationHoursMinuteSeconds;
				}
			}
			else {
				if (seconds == 0) {
					timeStringRes = R.string.voiceDurationHoursMinutes;
				}
				else if (seconds == 1) {
					timeStringRes = R.string.voiceDurationHoursMinutesSecond;
				}
				else {
					timeStringRes = R.string.voiceDurationHoursMinutesSeconds;
				}
			}
		}

		// timeStringRes is still 0 only when hours came out negative, which happens for input of
		// -3600 or less. In that case an empty string is returned instead of a labeled duration.
		String text = "";
		if (timeStringRes!=0) {
			String durationString = getString(timeStringRes, hours, minutes, seconds);
			text = getString(R.string.voiceDurationLabel, durationString);
		}
		
		return text;
	}
	
	/**
	 * Converts meters to kilometers or miles, depending on the user's unit setting, and rounds to
	 * hundredths. Quarter, half and three-quarter fractions get their own wording. Example with
	 * metric units: 1250 m gives 1.25, scaled to 125, so whole is 1 and fraction is 25, which
	 * selects voiceDistanceXQuarterKilometer with "1". Under 5 m in metric rounds to 0.00 and
	 * gives the "none" label.
	 */
	protected String getDistanceText(int totalDistanceMeters) {
		boolean metric = !UserInfo.isEnglishUnits();
		double value = 0;
		if (metric) {
			value = totalDistanceMeters / 1000.0;
		}
		else {
			value = Utils.metersToMiles(totalDistanceMeters);
		}

		int scaledValue = (int)(Math.round(100*value));
		
		int fraction = scaledValue % 100;
		int whole = scaledValue / 100;
		
		String wholeText = Integer.toString(whole);
		
		String text;
		if (whole==0 && fraction==0) {
			text = getString(R.string.voiceDistanceLabelNone);
		}
		else {
			String distText;
			if (fraction == 0) {
				if (whole == 1) {
					distText = getString(metric ? R.string.voiceDistanceKilometer: R.string.voiceDistanceMile, wholeText);
				}
				else {
					distText = getString(metric ? R.string.voiceDistanceKilometers: R.string.voiceDistanceMiles, wholeText);
				}
			}
			else if (fraction==25) {
				if (whole == 0) {
					distText = getString(metric ? R.string.voiceDistanceQuarterKilometer: R.string.voiceDistanceQuarterMile, wholeText);
				}
				else {
					distText = getString(metric ? R.string.voiceDistanceXQuarterKilometer: R.string.voiceDistanceXQuarterMile, wholeText);
				}
			}  
			else if (fraction==50) {
				if (whole == 0) {
					distText = getString(metric ? R.string.voiceDistanceHalfKilometer: R.string.voiceDistanceHalfMile, wholeText);
				}
				else {
					distText = getString(metric ? R.string.voiceDistanceXHalfKilometer: R.string.voiceDistanceXHalfMile, wholeText);
				}
			}
			else if (fraction==75) {
				if (whole == 0) {
					distText = getString(metric ? R.string.voiceDistanceThreeQuartersKilometer: R.string.voiceDistanceThreeQuartersMile, wholeText);
				}
				else {
					distText = getString(metric ? R.string.voiceDistanceXThreeQuartersKilometer: R.string.voiceDistanceXThreeQuartersMile, wholeText);
				}
			}
			else {
				// Any other fraction is spoken as a plain number of up to two decimals, using the
				// plural unit resource.
				DecimalFormat df = new DecimalFormat("#.##");
				String wholeValueText = df.format(value);
				distText = getString(metric ? R.string.voiceDistanceKilometers: R.string.voiceDistanceMiles, wholeValueText);
			}
			
			text = getString(R.string.voiceDistanceLabel, distText);
		}
		
		return text;
	}
	
	/**
	 * Computes the average speed over the interval since the last summary. Example: 1000 m over
	 * 300 s gives about 3.33 m/s. If the interval is zero or negative, the speed stays 0. Cycling
	 * activities are spoken as speed, and all others as pace.
	 */
	protected String getSplitText(int totalDurationSec, int totalDistanceMeters, int lastUpdateDurationSec, int lastUpdateDistanceMeters) {
		
		double totalDistanceDiffMeters = totalDistanceMeters - lastUpdateDistanceMeters;
		double totalDurationDiffSec = totalDurationSec - lastUpdateDurationSec; 
		double metersPerSecond = 0.0f;
		if (totalDurationDiffSec > 0.0f) {
			metersPerSecond = totalDistanceDiffMeters / totalDurationDiffSec;
		}
		WorkoutActivity wa = WorkoutManager.getSavedWorkoutActivity();
		
		String splitText;
		if (wa.isCyclingActivity()) {
			splitText = getString(R.string.voiceSplitSpeedLabel, getSpeedText(metersPerSecond));
		}
		else {
			double secondsPerMeter = Utils.metersPerSecondToSecondsPerMeter(metersPerSecond);
			splitText = getString(R.string.voiceSplitPaceLabel, getPaceText(secondsPerMeter));
		}
		
		return splitText;
	}
	
	protected String getCaloriesText(int calories) {
		return getString(R.string.voiceCalories, calories);
	}
	
	protected String getAverageHeartRateText(int avgHeartRate) {
		return getString(R.string.voiceCurrentHeartRate, avgHeartRate);
	}
	
	/**
	 * Reads the hour and minute of the given time in the default time zone. On a 12-hour device,
	 * HOUR gives 0 at midnight and noon, so it is mapped to 12. A minute of 0 uses the wording
	 * without minutes.
	 */
	protected String getTimeOfDayText(long now) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(new Date(now));
		
		int hourOfClock;
		if (DateFormat.is24HourFormat(MMFApplication.context)) {
			hourOfClock = cal.get(GregorianCalendar.HOUR_OF_DAY);
		}
		else {
			hourOfClock = cal.get(GregorianCalendar.HOUR);
			if (hourOfClock==0) {
				hourOfClock = 12;
			}
		}
		int minuteOfClock = cal.get(GregorianCalendar.MINUTE);
		
		String timeOfDayText;
		if (minuteOfClock == 0) {
			timeOfDayText = getString(R.string.voiceClockHourNoMinute,
					hourOfClock,
					minuteOfClock);
		}
		else {
			timeOfDayText = getString(R.string.voiceClockHourAndMinute,
					hourOfClock,
					minuteOfClock);				
			}
		
		return timeOfDayText;
	}
	
	/**
	 * Converts meters per second to seconds per meter and then to km/h or mph. Example: 3.33 m/s
	 * is about 12 km/h. Any result below 1 is spoken as the "none" text rather than a number.
	 */
	protected String getSpeedText(double speedMetersPerSecond) {
		boolean metric = !UserInfo.isEnglishUnits();
		double secondsPerMeter = Utils.metersPerSecondToSecondsPerMeter(speedMetersPerSecond);
		double speedLocal;
		if (metric) {
			speedLocal = Utils.secondsPerMeterToKilometersPerHour(secondsPerMeter);
		}
		else {
			speedLocal = Utils.secondsPerMeterToMilesPerHour(secondsPerMeter);
		}
		
		String speedText;
		if (speedLocal < 1.0) {
			speedText = getString(R.string.voiceSpeedNone);
		}
		else {
			if (metric) {
				speedText = getString(R.string.voiceSpeedKilometers,  speedLocal);
			}
			else {
				speedText = getString(R.string.voiceSpeedMiles,  speedLocal);
			}
		}

		return speedText;
	}
	
	/**
	 * Converts seconds per meter to minutes per kilometer or per mile. Paces below 0.1 or above 60
	 * are spoken as "none". Example: 5.5 min/km gives 330 total seconds, so 30 seconds and 5
	 * minutes, which selects voicePaceMinutesSecondsKilometers. Singular wording is used only when
	 * the minutes or seconds equal exactly 1.
	 */
	protected String getPaceText(double paceSecondsPerMeter) {
		boolean metric = !UserInfo.isEnglishUnits();
		double paceLocal;
		if (metric){
			paceLocal = Utils.secondsPerMeterToMinutesPerKilometer(paceSecondsPerMeter);
		}
		else {
			paceLocal = Utils.secondsPerMeterToMinutesPerMile(paceSecondsPerMeter);
		}
		
		int paceTotalSeconds;
		int paceSeconds;
		int paceMinutes;
		
		String pace;
		if (paceLocal < 0.1 || paceLocal > 60) {
			pace = getString(R.string.voicePaceNone);
		}
		else {
			paceTotalSeconds = (int) (paceLocal * 60);
			paceSeconds = paceTotalSeconds % 60;
			paceMinutes = (int) (paceLocal);

			if (paceMinutes == 1) {
				if (paceSeconds == 0) {
					pace = getString(metric ? R.string.voicePaceMinuteKilometers: R.string.voicePaceMinuteMiles, paceMinutes, paceSeconds);
				}
				else if (paceSeconds == 1) {
					pace = getString(metric ? R.string.voicePaceMinuteSecondKilometers: R.string.voicePaceMinuteSecondMiles, paceMinutes, paceSeconds);
				}
				else {
					pace = getString(metric ? R.string.voicePaceMinuteSecondsKilometers: R.string.voicePaceMinuteSecondsMiles, paceMinutes, paceSeconds);
				}
			}
			else {
				if (paceSeconds == 0) {
					pace = getString(metric ? R.string.voicePaceMinutesKilometers: R.string.voicePaceMinutesMiles, paceMinutes, paceSeconds);
				}
				else if (paceSeconds == 1) {
					pace = getString(metric ? R.string.voicePaceMinutesSecondKilometers: R.string.voicePaceMinutesSecondMiles, paceMinutes, paceSeconds);
				}
				else {
					pace = getString(metric ? R.string.voicePaceMinutesSecondsKilometers: R.string.voicePaceMinutesSecondsMiles, paceMinutes, paceSeconds);
				}
			}
		}
		
		return pace;
	}
	
	/**
	 * Resolves strings through the application context stored in the context field.
	 */
	private String getString(int resource) {
		return context.getString(resource);
	}
	
	private String getString(int resource, Object... args) {
		return context.getString(resource, args);
	}
	
	//============================//
	//===== Event Handlers =======//
	//============================//
	
	protected class MyTimeEventHandler implements DataEventBus.DataEventHandler<TimeEvent> {
		public Class<TimeEvent> getEventType() {
			return TimeEvent.class;
		}

		/**
		 * Each TimeEvent is the tick that drives the periodic summary check in onRecording.
		 */
		public void handleEvent(TimeEvent event) {
			onRecording();
		}
	}
	
	protected class MyRecordPausedEventHandler implements DataEventBus.DataEventHandler<RecordPausedEvent> {
		public Class<RecordPausedEvent> getEventType() {
			return RecordPausedEvent.class;
		}

		/**
		 * Forwards pause events from the bus to onRecordPaused.
		 */
		public void handleEvent(RecordPausedEvent event) {
			onRecordPaused();
		}
	}
	
	protected class MyRecordResumedEventHandler implements DataEventBus.DataEventHandler<RecordResumedEvent> {
		public Class<RecordResumedEvent> getEventType() {
			return RecordResumedEvent.class;
		}

		/**
		 * Forwards resume events from the bus to onRecordResumed.
		 */
		public void handleEvent(RecordResumedEvent event) {
			onRecordResumed();
		}
	}
	
	protected class MyVoiceSettingsUpdatedHandler implements DataEventBus.DataEventHandler<VoiceSettingsUpdatedEvent> {
		public Class<VoiceSettingsUpdatedEvent> getEventType() {
			return VoiceSettingsUpdatedEvent.class;
		}

		/**
		 * Replaces the cached settings only when some are already loaded and the event carries the
		 * same entity according to equalsEntity. Otherwise the event is ignored, and a null cache
		 * stays null until a retriever loads it.
		 */
		public void handleEvent(VoiceSettingsUpdatedEvent event) {
			if (voiceSettings!=null && voiceSettings.equalsEntity(event.getVoiceSettings())) {
				voiceSettings = event.getVoiceSettings();
			}
		}
	}
	
	protected class MyFeedbackSettingsUpdatedHandler implements DataEventBus.DataEventHandler<FeedbackSettingsUpdatedEvent> {
		public Class<FeedbackSettingsUpdatedEvent> getEventType() {
			return FeedbackSettingsUpdatedEvent.class;
		}

		/**
		 * Uses the same rule as the voice settings handler: only an already loaded, matching
		 * feedback settings entity is swapped for the updated one.
		 */
		public void handleEvent(FeedbackSettingsUpdatedEvent event) {
			if (feedbackSettings!=null && feedbackSettings.equalsEntity(event.getFeedbackSettings())) {
				feedbackSettings = event.getFeedbackSettings();
			}
		}
	}
	
	//============================//
	//===== Tasks ================//
	//============================//
	
	protected abstract class MyVoiceSettingsRetriever extends ExecutorTask<Void, Void, Void> {
	
		/**
		 * Runs off the calling thread. It loads the voice settings, takes their feedback settings,
		 * and refreshes those through the DAO. Only then does it publish both to the shared fields
		 * that the on* methods check.
		 */
		@Override
		protected Void onExecute(Void... params) {
			if (voiceSettingsDao == null) {
				voiceSettingsDao= new VoiceSettingsDao();
			}
			
			VoiceSettings voiceSettingsTmp = voiceSettingsDao.getVoiceSettings();
			FeedbackSettings feedbackSettingsTmp = voiceSettingsTmp.getFeedbackSettings();
			voiceSettingsDao.refresh(feedbackSettingsTmp);
			
			voiceSettings = voiceSettingsTmp;
			feedbackSettings = feedbackSettingsTmp;
			
			return null;
		}
	
		/**
		 * Hands control to onLoaded once loading is done. Each anonymous subclass uses this to
		 * call its caller again.
		 */
		@Override
		protected void onPostExecute(Void v) {
			onLoaded();
		}
		
		/**
		 * Implemented by each caller to re-run itself now that the settings are loaded.
		 */
		public abstract void onLoaded();
		
	}
	
	/**
	 * Carries the duration and distance values captured in onRecording, so the spoken totals and
	 * split match the crossing that triggered it.
	 */
	protected class MyVoiceFeedbackTask extends Request<Void, Void, Void> {
		
		private long now;
		private int totalDurationSec;
		private int totalDistanceMeters;
		private int lastUpdateDurationSec;
		private int lastUpdateDistanceMeters;
		
		public MyVoiceFeedbackTask(long now, int totalDurationSec, int totalDistanceMeters, int lastUpdateDurationSec, int lastUpdateDistanceMeters) {
			super();
			this.now = now;
			this.totalDurationSec = totalDurationSec;
			this.totalDistanceMeters = totalDistanceMeters;
			this.lastUpdateDurationSec = lastUpdateDurationSec;
			this.lastUpdateDistanceMeters = lastUpdateDistanceMeters;
		}

		@Override
		protected Void onExecute(Void... paramVarArgs) {
			// Any exception while building or speaking the text is logged and not rethrown.
			// Because onRecording has already stored the new last values, the missed summary is
			// not retried for that period.
			try {
				speakVoiceFeedback(now, totalDurationSec, totalDistanceMeters, lastUpdateDurationSec,
						lastUpdateDistanceMeters);
			}
			catch (Exception e) {
				MmfLogger.error("Error during voice feedback.", e);
			}
			return null;		
		}
	}
	
	/**
	 * Plays the ad only after speech succeeds. If the ad throws or speech fails, the ad is
	 * released instead.
	 */
	private class MyRecordAudioAdAfterSpeakListener implements TextToSpeechManager.SpeakListener {

		private RecordAudioAdInitial initalAudioAd;
		
		public MyRecordAudioAdAfterSpeakListener(RecordAudioAdInitial initalAudioAd) {
			this.initalAudioAd = initalAudioAd;
		}

		@Override
		public void onSpeakSuccess() {
			try {
				initalAudioAd.playOrCancel();
			}
			catch (Exception e) {
				initalAudioAd.release();
				MmfLogger.error("", e);
			}
		}

		@Override
		public void onSpeakFailed() {
			MmfLogger.warn("VoiceFeedbackManager failed to TextToSpeech, so no RecordAudioAd.");
			initalAudioAd.release();
		}
		
	}
}
