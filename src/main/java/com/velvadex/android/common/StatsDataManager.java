/*
 * Keeps workout stats and the recorded route up to date from raw GPS fixes, as one shared
 * instance. Starting a route resets the stored stats and subscribes an inner handler to the event
 * bus. Each fix the handler passes on is screened by time, then by accuracy, then smoothed with
 * the Kalman filter and screened by distance. The screening result decides whether the fix extends
 * the route, only updates speed and auto-pause, or only feeds location stats. The previous route
 * and GPS fixes live in UserInfo storage, so they last between events, and resetting stats also
 * unsubscribes the handler.
 */
package com.velvadex.android.common;

import android.app.Activity;
import android.location.Location;

import com.google.analytics.tracking.android.EasyTracker;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.event.type.DistanceEvent;
import com.velvadex.android.event.type.RawLocationEvent;
import com.velvadex.android.event.type.RouteLocationEvent;
import com.velvadex.android.sensor.gps.KalmanFilter;
import com.velvadex.android.sensor.gps.LocationFilterResult;
import com.velvadex.android.sensor.gps.LocationLogger;
import com.velvadex.android.socialutils.SocialProviderFactory;
import com.velvadex.android.storage.UserInfo;

public class StatsDataManager extends DataManager {
		
	// Singleton instance for this class.
	private static StatsDataManager instance = null;
	/**
	 * Created at route start only when debug logging is enabled, and closed and cleared on stop,
	 * so it stays null otherwise and logLocation skips it.
	 */
	private LocationLogger locationLogger = null;;

	private MyRawLocationEventHandler rawLocationEventHandler;
	
	/**
	 * True from reconnectStats until the next resetStats, matching whether this class has the
	 * handler registered.
	 */
	private boolean isConnected = false;

	protected StatsDataManager() {
		// The handler is built once and reused, so the same instance that was registered can later
		// be removed from the bus.
		rawLocationEventHandler = new MyRawLocationEventHandler();
	}

	public static synchronized StatsDataManager getInstance() {
		// create the instance if not already existing
		if (instance == null) {
			instance = new StatsDataManager();
		}
		// return singleton instance
		return instance;
	}
	
	/**
	 * Lets a test install a substitute, such as a subclass made through the protected constructor,
	 * for later getInstance calls.
	 */
	public static synchronized void testSetInstance(StatsDataManager instance) {
		StatsDataManager.instance = instance;
	}

	public static synchronized void testResetInstance() {
		// The next getInstance call then builds a fresh manager.
		instance = null;
	}
	
    @Override
    public void registerUI(Activity activity) {
    	// register activity
        super.registerUI(activity);
        
        // Reopening the UI during a recorded workout keeps its stats; otherwise they start from
        // zero.
        if(!UserInfo.getUserInfoDataBoolean("isRecordingWorkout")) {
            resetStats();
    	}
    }

    public void reconnectStats() {
    	// register us to receive location updates ASAP
        eventBus.register(rawLocationEventHandler);
        
        isConnected = true;
    }
    
    public boolean isConnectedStats() {
    	return isConnected;
    }
    
    public void onStartRoute() {    	
        if(MmfLogger.isLoggable(MmfLogger.Severity.DEBUG)) {
            locationLogger = new LocationLogger("filter");
        }

        boolean useAutoPause = UserInfo.getUserInfoDataBoolean("useAutoPause");
        if (useAutoPause) {
            EasyTracker.getTracker().sendEvent("Feature", "record_workout_autopause", MMFApplication.getTrackingInfo(), 0L);
        }
        
        // Reset must come before reconnect because resetStats removes the handler from the bus; in
        // the reverse order the route would get no location updates.
        resetStats();
        reconnectStats();
    }
        
    public void onStopRoute() {
        if (locationLogger != null) {
        	locationLogger.close();
        	locationLogger = null;        	
        }

        // This also unsubscribes the handler, so no fixes are processed until the next route
        // start.
        resetStats();
    }
    
    @Override
    protected void resetStats() {    	
        UserInfo.setVoiceFeedbackLastSec(0);
        UserInfo.setVoiceFeedbackLastMeter(0);

        // Clear the social posting progress for the workout.
        UserInfo.setSocialPostedInterval(SocialProviderFactory.Provider.FACEBOOK, 0.0f, 0);
        UserInfo.setSocialPostedInterval(SocialProviderFactory.Provider.TWITTER, 0.0f, 0);
        
        // Stop receiving location events.
    	eventBus.remove(rawLocationEventHandler);
        isConnected = false;

        // Stats from super.
        super.resetStats();
    }
    
    /**
     * Bridges the bus to onRawLocationEvent; getEventType tells the bus which event class to
     * deliver here.
     */
    protected class MyRawLocationEventHandler implements DataEventBus.DataEventHandler<RawLocationEvent> {

    	@Override
		public Class<RawLocationEvent> getEventType() {
			return RawLocationEvent.class;
		}

		@Override
		public void handleEvent(RawLocationEvent event) {
			// Forward to the enclosing manager.
			StatsDataManager.this.onRawLocationEvent(event);
		}
    }
    
    protected void onRawLocationEvent(RawLocationEvent event) {        
        Location nextGpsLocation = event.getLocation();
    	// Kept so the raw fix can be logged next to the Kalman output, since nextGpsLocation is
    	// reassigned; whenever the Kalman step runs, the smoothed version is what gets stored as
    	// the previous GPS fix at the end.
    	final Location originalNextGpsLocation = nextGpsLocation;

        // Both previous fixes are stored as strings, and an empty value means there is none yet
        // and yields null.
        String tempPrevRouteUpdatedLocationString = UserInfo.getUserInfoDataString(prevRouteUpdatedLocationKey);

        final Location prevRouteLocation = Utils.isEmpty(tempPrevRouteUpdatedLocationString) ? null : Utils.locationFromString(tempPrevRouteUpdatedLocationString);
        
        String tempPrevGpsUpdatedLocationString = UserInfo.getUserInfoDataString(prevGpsUpdatedLocationKey);

        final Location prevGpsLocation = Utils.isEmpty(tempPrevGpsUpdatedLocationString) ? null : Utils.locationFromString(tempPrevGpsUpdatedLocationString);

        // Quick checks to see if we should even process this new data
        LocationFilterResult locationFilterResult = checkLocationByTime(prevRouteLocation, nextGpsLocation);

        // Each check runs only if the one before returned GOOD, so the first failing check decides
        // the result; only fixes that passed time and accuracy reach the Kalman filter, and the
        // distance check sees the smoothed fix.
        if (locationFilterResult == LocationFilterResult.GOOD) {
            locationFilterResult = checkLocationByAccuracy(prevRouteLocation, nextGpsLocation);
            if (locationFilterResult == LocationFilterResult.GOOD) {
                // Apply Kalman filter.
                nextGpsLocation = KalmanFilter.getInstance().applyKalmanFilter(nextGpsLocation);
                locationFilterResult = checkLocationByDistance(prevRouteLocation, nextGpsLocation);
            }
        }
        
        // Outside a recorded workout no stats change, though the fix is still saved as the
        // previous GPS location.
        if (RecordTimer.isRecordingWorkout()) {
            long totalTimeMs = RecordTimer.getInstance().getTotalMsec();
        	
            switch (locationFilterResult) {
                case GOOD:      // This is the only case that adds locations to the route.
                    // Distance is measured from the last route point and speed from the last GPS
                    // fix, so both must exist.
                    if(prevGpsLocation != null && prevRouteLocation != null) {
                        if (!isUseSensorDistance()) {                            
                        	// Only extend the route while not paused
                        	if (!RecordTimer.isRecordingPaused()) {
                            	updateDistanceStat(prevRouteLocation, nextGpsLocation);
                    
                                updateCurrentRoute(nextGpsLocation, totalTimeMs);
                                eventBus.dispatch(new RouteLocationEvent(prevRouteLocation, nextGpsLocation));
                                logLocation(nextGpsLocation);
                            }
     
                            // Speed, auto-pause and the distance event update even while paused;
                            // only the distance stat and the route wait for the pause to end.
                            updateSpeedStat(prevGpsLocation, nextGpsLocation, totalTimeMs);
                            updateAutoPause();
                            eventBus.dispatch(new DistanceEvent());

                        } else {
                        	// If we are using the sensors for distance, we just append to the route:
                        	// only while not paused
                        	if (!RecordTimer.isRecordingPaused()) {
                                // With sensor distance, GPS only extends the route, and distance,
                                // speed and auto-pause are not touched here.
                                updateCurrentRoute(nextGpsLocation, totalTimeMs);
                                eventBus.dispatch(new RouteLocationEvent(prevRouteLocation, nextGpsLocation));
                                logLocation(nextGpsLocation);
                            }
                        }
                    } else {
                    	// Without previous locations to work with, we assume that we just started the route
                        updateCurrentRoute(nextGpsLocation, totalTimeMs);
                        // The event carries no previous location because none is stored yet.
                        eventBus.dispatch(new RouteLocationEvent(null, nextGpsLocation));
                        logLocation(nextGpsLocation);
                    }
                    // Always call updateLocationStats if status is GOOD
                    updateLocationStats(nextGpsLocation, true);
                    break;
                // Case where we want to update stats based on the data, but it shouldn't ever generate a routelocationevent
                case OLD_POINT_NOT_SIGNIFICANT:
                case NEW_POINT_NOT_SIGNIFICANT:
                case DISTANCE_TO_LOW:
                case INSIDE_ACCURACY_CIRCLES:
                    if (prevGpsLocation != null) {
                        if (!isUseSensorDistance()) {
                            updateSpeedStat(prevGpsLocation, nextGpsLocation, totalTimeMs);
                            updateAutoPause();                        	
                            eventBus.dispatch(new DistanceEvent());
                        }
                    }
                    updateLocationStats(nextGpsLocation, true);
                    break; 
                // Case where even the stats shouldn't be updated
                case NEGATIVE_TIME:
                case WIFI_NOT_NEEDED:
                case BEYOND_USABLE_ACCURACY:
                case EXCESSIVE_SPEED:
                case NULL_POINTS:
                case UNKNOWN:
                    // Rejected fixes still reach updateLocationStats, but with false instead of
                    // true.
                    updateLocationStats(nextGpsLocation, false);
                    break;
            }
        	
			// Logs the raw and the possibly smoothed fix together with the filter result.
			MmfLogger.logWorkout(originalNextGpsLocation, nextGpsLocation, locationFilterResult);
        } else {
            if(MmfLogger.isLoggable(MmfLogger.Severity.DEBUG)) {
                MmfLogger.debug("unused location:isRecordingWorkout=" + RecordTimer.isRecordingWorkout() + " isUserPaused=" + RecordTimer.isUserPaused());
            }
        }
        
        // Remember this location as the previous GPS location.
        UserInfo.setUserInfoDataString(prevGpsUpdatedLocationKey, Utils.locationToString(nextGpsLocation));
    }
        
    /**
     * Writes only when onStartRoute opened a debug logger.
     */
    private void logLocation(Location location) {
        if(locationLogger != null) {
            locationLogger.log(location);
        }
    }
}
