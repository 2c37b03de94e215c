/*
 * Measures the elapsed time of a workout recording, excluding paused time, and drives
 * live-tracking uploads and calorie updates from a one-second pulse. Recording, pause and
 * start-time state is kept in UserInfo so that onRecoverRoute and registerUI can rebuild the timer
 * from storage. The route calls (onStartRoute, onPauseRoute, onResumeRoute, onStopRoute) switch
 * the pause flags, pulse handler, wake lock and live-tracking requests. Each pulse reposts itself,
 * recomputes totalSec, may upload tracking points, recalculates calories and dispatches a
 * TimeEvent. Pausing records pauseTime; resuming shifts mStartTime forward by the paused span.
 */
package com.velvadex.android.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.velvadex.android.api.ApiRequest;
import com.velvadex.android.api.MMFAPITracking;
import com.velvadex.android.api.data.TrackingRouteInfo;
import com.velvadex.android.event.type.RecordPausedEvent;
import com.velvadex.android.event.type.RecordResumedEvent;
import com.velvadex.android.event.type.TimeEvent;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.thread.NetworkThread;
import com.velvadex.android.time.NtpSystemTime;

public class RecordTimer extends DataManager {

	/**
	 * The value is 29, and updateLiveTrackingStats sends when the incremented count reaches it, so
	 * one upload goes out on every 29th pulse.
	 */
	private static final int LIVE_UPDATE_PERIOD = 30 - 1; // Number of timer pulses (1 pulse per second) between live tracking uploads.
	
	private static final int TIMER_MESSAGE_ID = 60929;
	private static final String RECORD_WAKELOCK_TAG = "Record_Workout_Wake_Lock";
	
	/**
	 * Created lazily by getInstance; the test hooks below can replace or clear it.
	 */
	private static RecordTimer instance = null;
	private Context context = null;
	
	/**
	 * Start timestamp in NTP-corrected milliseconds, moved forward by each paused span so that now
	 * minus mStartTime counts only running time.
	 */
	private long mStartTime;
	/**
	 * Built in the field initializer with no Looper argument, so it binds to the Looper of the
	 * thread that constructs RecordTimer, and that thread must have one.
	 */
	private MyTimerPulseHandler timerPulseHandler = new MyTimerPulseHandler(this);
	
    private int livePeriodCount = 0;
    private ApiRequest.MMFAPIRequestChain liveTrackingUpdateRequest;
    
	private int totalSec = 0;
	
    private CalorieCalculator calorieCalculator;
    
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
	
    protected RecordTimer() {
    	context = MMFApplication.context;
    	powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static synchronized RecordTimer getInstance() {
        if (instance == null)
            instance = new RecordTimer();
        
        return instance;
    }
    
    public static synchronized void testSetInstance(RecordTimer instance) {
        RecordTimer.instance = instance;
    }

    public static synchronized void testResetInstance() {
        RecordTimer.instance = null;
    }
    
    
	public static boolean isRecordingWorkout() {
		return UserInfo.getUserInfoDataBoolean("isRecordingWorkout");
		
	}
	
	public static boolean isAutoPaused() {
		return UserInfo.getUserInfoDataBoolean("isAutoPaused");
		
	}
	
	/**
	 * The timer is paused or resumed only when the user has not also paused, but the flag is
	 * stored either way, so lifting an auto-pause during a user pause leaves the timer stopped.
	 */
	public static void setAutoPause(boolean isAutoPause) {
		if (!isUserPaused()) {
			if (isAutoPause && !isAutoPaused()) {
				getInstance().pauseTimer();
				
			}
			else if (!isAutoPause && isAutoPaused()) {
				getInstance().unpauseTimer();
				
			}
		}
		UserInfo.setUserInfoDataBoolean("isAutoPaused", isAutoPause);
		
	}
	
	/**
	 * Stores the wall-clock time from System.currentTimeMillis, not the NTP clock, then lifts the
	 * auto-pause through setAutoPause.
	 */
	public static void autoPauseOverride() {
		if (isAutoPaused()) {
			long systemTime = System.currentTimeMillis();
			UserInfo.setUserInfoDataLong("autoPauseOverride", systemTime);
			setAutoPause(false);			
			
		}
	}
	
	public static boolean isUserPaused() {
		return UserInfo.getUserInfoDataBoolean("isPaused");
		
	}
	
	/**
	 * Mirrors setAutoPause: the timer changes only when no auto-pause is active, and the flag is
	 * always stored.
	 */
	public static void setIsUserPause(boolean isUserPause) {
		if (!isAutoPaused()) {
			if (isUserPause && !isUserPaused()) {
				getInstance().pauseTimer();
				
			}
			else if (!isUserPause && isUserPaused()) {
				getInstance().unpauseTimer();
				
			}
		}
		UserInfo.setUserInfoDataBoolean("isPaused", isUserPause);
		
	}
	
	public static boolean isRecordingPaused() {
		return (isUserPaused() || isAutoPaused()); 
		
	}
	
	private void setIsRecordingWorkout(boolean isRecordingWorkout) {
		UserInfo.setUserInfoDataBoolean("isRecordingWorkout", isRecordingWorkout);
		
	}
	
	/**
	 * Removing pending pulses before sending keeps a single pulse chain running, so repeated
	 * starts do not speed up the ticks.
	 */
	private void startTimerPulse() {
		timerPulseHandler.removeMessages(TIMER_MESSAGE_ID);
		timerPulseHandler.sendEmptyMessage(TIMER_MESSAGE_ID);
		
	}
	
	private void stopTimerPulse() {
		timerPulseHandler.removeMessages(TIMER_MESSAGE_ID);
		
	}
	
	@Override
	public void registerUI(Activity activity) {
		// Reloads the stored start so elapsed time is computed from persisted state rather than
		// whatever this instance last held.
		mStartTime = UserInfo.getUserInfoDataLong("startTimeMsec");
		
		//stop just in case if was going
		stopTimerPulse();

		if (isRecordingWorkout()) {
			if (isRecordingPaused()) {
				long systemTime = NtpSystemTime.getInstance().currentTimeMillis();
				mStartTime += systemTime - UserInfo.getUserInfoDataLong("pauseTime");
				updateTimer();
				
				// Restore the stored start time, dropping the pause adjustment above
				mStartTime = UserInfo.getUserInfoDataLong("startTimeMsec");
				
			}
			else {
				startTimerPulse();
			}
		}
		else {
			// When no workout is recording, zeroes the stored start times and dispatches a
			// TimeEvent so listeners show zero.
			resetTimer();
			
		}		
		
	}

	@Override
	public void unregisterUI() {
	}
	
	public void onStartRoute(CalorieCalculator calorieCalculator) {
		this.calorieCalculator = calorieCalculator;

		setIsRecordingWorkout(true);
		// Both pause flags are written directly rather than through the setters, which avoids
		// calling pauseTimer or unpauseTimer while starting.
		UserInfo.setUserInfoDataBoolean("isAutoPaused", false);
		UserInfo.setUserInfoDataBoolean("isPaused", false);
		
		startLiveTracking();
		
		startWakeLock(); // ensureWakeLock keeps the lock held while recording.
		startTimer();
	
	}

	/**
	 * Rebuilds the running state from storage; the pulse restarts only when recording and not
	 * paused, so a paused route stays frozen until resumed.
	 */
	public void onRecoverRoute(CalorieCalculator calorieCalculator) {
		this.calorieCalculator = calorieCalculator;

		this.mStartTime = UserInfo.getUserInfoDataLong("startTimeMsec");
		
		ensureWakeLock(); // Attempts to obtain a wake lock based on the route's current recording state.
		
		if (isRecordingWorkout() && !isRecordingPaused()) {
			startTimerPulse();
			
		}
		
	}
	
	public void onPauseRoute() {
		setIsUserPause(true);
		
	}

	public void onResumeRoute() {
		setIsUserPause(false);
		
	}

	/**
	 * The recording flag is cleared first, so getTotalMsec returns 0 from here on.
	 */
	public void onStopRoute() {
		setIsRecordingWorkout(false);
		stopTimer();
		resetTimer();
		
		stopLiveTracking();		
		stopWakeLock();
		
	}

	/**
	 * Sets both the actual start and the adjustable start to the same instant; only startTimeMsec
	 * is later shifted by unpauseTimer.
	 */
	protected void startTimer() {
		mStartTime  = NtpSystemTime.getInstance().currentTimeMillis();
		
		UserInfo.setUserInfoDataLong("actualStartTimeMsec", mStartTime);
		UserInfo.setUserInfoDataLong("startTimeMsec", mStartTime);
		
		startTimerPulse();
		
	}

	protected void stopTimer() {
		stopTimerPulse();
		
	}

	/**
	 * pauseTime is what getTotalMsec subtracts from while paused, and what unpauseTimer uses to
	 * measure the pause.
	 */
	protected void pauseTimer() {
		MmfLogger.info("PAUSE RECORDING");
		long systemTime = NtpSystemTime.getInstance().currentTimeMillis();
		UserInfo.setUserInfoDataLong("pauseTime", systemTime);
		
		stopTimerPulse();
		
		eventBus.dispatch(new RecordPausedEvent());
		
	}

	protected void unpauseTimer() {
		MmfLogger.info("RESUME RECORDING");
		long systemTime = NtpSystemTime.getInstance().currentTimeMillis();
		// Example: start 0, pause at 10000, resume at 15000 gives mStartTime 5000, so at 20000 the
		// elapsed time is 15000 ms.
		mStartTime += systemTime - UserInfo.getUserInfoDataLong("pauseTime");
		UserInfo.setUserInfoDataLong("startTimeMsec", mStartTime);
		
		startTimerPulse();
		
		eventBus.dispatch(new RecordResumedEvent());
		
	}
	
	/**
	 * Reuses the existing lock if there is one; acquire has no timeout, so the lock stays held
	 * until stopWakeLock.
	 */
	private void startWakeLock() {
		if (wakeLock == null) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, RECORD_WAKELOCK_TAG);
			// Without reference counting, the repeated acquire from every pulse is undone by a
			// single release.
			wakeLock.setReferenceCounted(false);
		}
		
		wakeLock.acquire();
		
	}
	
	private void ensureWakeLock() {
		if (isRecordingWorkout()) {
			startWakeLock(); // Acquires the wake lock if recording, reusing an existing one.
			
		}
		
	}
	
	/**
	 * Clearing the field makes the next startWakeLock create a new lock.
	 */
	private void stopWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
			
		}
		
	}
	
	private void updateTimer() {
		//only if running
		if (!isRecordingPaused()) {
			try {
				// Integer division drops the fraction, so 1999 ms gives 1 second.
				totalSec = (int) (getTotalMsec() / 1000);

				if (MmfLogger.isLoggable(MmfLogger.Severity.DEBUG)) {
					MmfLogger.debug("RecordTimer time=" + getDisplayTime());
				}

				updateLiveTrackingStats();
				updateCalorieStats();

				eventBus.dispatch(new TimeEvent());
			} catch (Exception e) {
				MmfLogger.error("RecordTimer exception during updateTimer.", e);
			}
		}


	}
	
	protected void updateLiveTrackingStats() {
    	++livePeriodCount;
    	if (livePeriodCount >= LIVE_UPDATE_PERIOD) {
    		 sendLiveTracking();	
    		 livePeriodCount = 0;
    	
    	}
	}
	
	/**
	 * Uses the stored total distance and the totalSec from the latest update; a null result is
	 * stored as 0 calories.
	 */
	protected void updateCalorieStats() {
        if (calorieCalculator == null) {
        	MmfLogger.error("RecordTimer CalorieCalculator is null. calories will not be calculated.");
        }
        else {
         	float totalDistanceMeters = UserInfo.getUserInfoDataFloat("totalDistanceMeters");
        	Integer calories = calorieCalculator.calculateCalories(totalDistanceMeters, totalSec);
        	
        	if (calories != null) {
        		UserInfo.setUserInfoDataInt(totalCaloriesKey, calories);
        	}
        	else {
        		// calories could not be calculated
        		UserInfo.setUserInfoDataInt(totalCaloriesKey, 0);
        	}
        }
	}
	
	protected void resetTimer() {
		mStartTime = 0;
		
		UserInfo.setUserInfoDataLong("actualStartTimeMsec", 0);
		UserInfo.setUserInfoDataLong("startTimeMsec", 0);
		
		totalSec = 0;
		
		eventBus.dispatch(new TimeEvent());
		
	}

	/**
	 * Example: totalSec 3725 gives minute 62, hour 1, seconds 5, then minute 2, producing
	 * "1:02:05"; hours are not zero-padded.
	 */
	public String getDisplayTime() {
		
		// Because getDisplayTime() is sometimes called even when updateTimer() is paused,
		// we recalculate totalSec inside getDisplayTime() 
		totalSec = (int) (getTotalMsec() / 1000);
		int minute = totalSec / 60;
		int hour = minute / 60;
		int seconds =  totalSec % 60;
		minute = minute % 60;
		
		return "" + hour + (minute < 10 ? ":0" : ":") + minute + (seconds < 10 ? ":0" : ":") + seconds;
	}
	
	public int getTotalSeconds() {
		totalSec = (int) (getTotalMsec() / 1000);
		return totalSec;
		
	}
	
	/**
	 * Returns 0 when not recording; while paused, time is frozen at pauseTime so the value stops
	 * growing.
	 */
	public long getTotalMsec() {
		long totalMsec = 0;
		
		if (isRecordingWorkout()) {
			if (isRecordingPaused()) {
				totalMsec = UserInfo.getUserInfoDataLong("pauseTime") - mStartTime;
			}
			else {
				long systemTime = NtpSystemTime.getInstance().currentTimeMillis();
				totalMsec = systemTime - mStartTime;
			}
		}
		
		return totalMsec;
		
	}

	/* LIVE TRACKING */

    protected void startLiveTracking() {
    	// Any pending live-tracking request is cancelled first so only one request is tracked in
    	// liveTrackingUpdateRequest.
    	try {  		
	    	if (liveTrackingUpdateRequest != null) {
				liveTrackingUpdateRequest.cancelRequest();
				liveTrackingUpdateRequest = null;
			}
	    	
   			if (UserInfo.getLiveTracking()) {
   				liveTrackingUpdateRequest = NetworkThread.getInstance().execute(context, 
   		    			new MMFAPITracking.InitializeTracking(),
   		    			new ApiRequest.OnCompleteListener() {
   		
   		    		@Override
   		    		public void onComplete(ApiRequest.MMFAPIRequestChain mmfapiRequestChain, ApiRequest.MMFAPIResponse mmfapiResponse) {
   		    			// Only a TrackingRouteInfo response sets the route key; any other data
   		    			// leaves the key unset, and sendLiveTracking will then try to initialize
   		    			// again.
   		    			if (mmfapiResponse.getData() instanceof TrackingRouteInfo) {
   		    				TrackingRouteInfo trackingRouteInfo = (TrackingRouteInfo) mmfapiResponse.getData();
   		    				UserInfo.setLiveTrackingKey(trackingRouteInfo.routeKey);
   		    			}
   		    		}
   
   		        }, 
   		        null,
   		        true);
   				
   				EasyTracker.getTracker().sendEvent("Feature", "record_workout_live_tracking", MMFApplication.getTrackingInfo(), 0L);
   	    	
   			}
   			else {
   				stopLiveTracking();
   			}
   			
    	}
    	catch (Exception e) {
			MmfLogger.error("RecordTimer.startLiveTracking failed.", e);
		}
    
    }
    
   	/**
   	 * Called from updateLiveTrackingStats on each upload period.
   	 */
   	protected void sendLiveTracking() {
    	try {
	    	if (liveTrackingUpdateRequest != null) {
				liveTrackingUpdateRequest.cancelRequest();
				liveTrackingUpdateRequest = null;
			}
   			
   			if (UserInfo.getLiveTracking()) {
   				// Without a route key there is nowhere to upload, so initialization is requested
   				// again instead.
   				if (Utils.isEmpty(UserInfo.getLiveTrackingKey())) {
   					startLiveTracking();
   		    	}
   		    	else {
   		    		long currentTime = NtpSystemTime.getInstance().currentTimeMillis();
   		    		// Uploads the points between the last stored update time and now, for the
   		    		// current route key.
   		    		liveTrackingUpdateRequest = NetworkThread.getInstance().execute(context,
   		            		new MMFAPITracking.UploadTrackingPoints(context, UserInfo.getLiveTrackingKey(), UserInfo.getLiveTrackingLastUpdated(), currentTime),
   		            		null,
   		            		null,
   		            		true);
   		    	}
   			}
   			else {
   				stopLiveTracking();
   			}
   			
    	}
    	catch (Exception e) {
			MmfLogger.error("RecordTimer.sendLiveTracking failed.", e);
		}
    	
	}

    /**
     * Does nothing over the network when no route key is stored, after cancelling any pending
     * request.
     */
    protected void stopLiveTracking() {
    	try {
    		if (liveTrackingUpdateRequest != null) {
				liveTrackingUpdateRequest.cancelRequest();
				liveTrackingUpdateRequest = null;
			}

			if (!Utils.isEmpty(UserInfo.getLiveTrackingKey())) {
				ApiRequest.MMFAPIRequestChain mmfapiRequestChain = new ApiRequest.MMFAPIRequestChain();
				long currentTime = NtpSystemTime.getInstance().currentTimeMillis();
				mmfapiRequestChain.setStartMMFAPIRequest(new MMFAPITracking.UploadTrackingPoints(context, UserInfo.getLiveTrackingKey(), UserInfo.getLiveTrackingLastUpdated(), currentTime));

				// The transition runs after the upload whatever its result, reading the key before
				// resetLiveTracking clears it so the disconnect still names the route.
				mmfapiRequestChain.addTransition(new ApiRequest.MMFAPIRequestChain.MMFAPITransition() {
					
					@Override
					public ApiRequest.MMFAPIRequest transition(ApiRequest.MMFAPIResponse prevMMFAPIOutput) {
						// Even if upload tracking points failed, proceed with disconnect...
						String routeId = UserInfo.getLiveTrackingKey();
						resetLiveTracking();
						return new MMFAPITracking.DisconnectTracker(routeId);
						
					}
					
				});
				
				NetworkThread.getInstance().execute(context, mmfapiRequestChain, null, null, true);
			}
			
    	}
    	catch (Exception e) {
			MmfLogger.error("RecordTimer.stopLiveTracking failed.", e);
		}
    	    	
    }
    
    /**
     * Clears the pending request, the pulse count, the route key and the last update time, so the
     * next start begins from nothing.
     */
    protected void resetLiveTracking() {
    	if (liveTrackingUpdateRequest != null) {
			liveTrackingUpdateRequest.cancelRequest();
			liveTrackingUpdateRequest = null;
		}
    	
    	livePeriodCount = 0;
    	UserInfo.setLiveTrackingKey(null);
    	UserInfo.setLiveTrackingLastUpdate(0L);
    	  	
    }
    
    /* INNER CLASSES */
    
	static private class MyTimerPulseHandler extends Handler {
	    private RecordTimer recordTimer;

	    public MyTimerPulseHandler(RecordTimer recordTimer) {
	        this.recordTimer = recordTimer;
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	// The next pulse is queued before updating, so the one-second cadence continues until
	    	// stopTimerPulse removes it.
	    	recordTimer.timerPulseHandler.sendEmptyMessageDelayed(TIMER_MESSAGE_ID, 1000);
	        recordTimer.updateTimer();
	        // Each pulse reacquires the lock while recording; once onStopRoute clears the
	        // recording flag, this call does nothing.
	        recordTimer.ensureWakeLock(); // Call to keep the wake lock alive as long as we're updating the timer (pulse heartbeat).
	       
	    }
	    
	}
}
