/*
 * Gives app code a single entry point for workout data and for the user's saved workout choices.
 * Static helpers keep the chosen workout activity and privacy as ints in UserInfo, where an
 * activity id of 0 means nothing is saved and the Branding default fills that gap. Instance
 * methods create a new retriever on each call. The asynchronous forms set a callback, start the
 * retriever with execute and return it so the caller can keep a handle to it. The "Blocking" forms
 * call retrieveData directly and return its result on the calling thread.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;
import android.location.Location;

import com.velvadex.android.api.data.WorkoutPrivacy;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.storage.UserInfo;

import java.util.List;
import java.util.Set;

public class WorkoutManager {

	/**
	 * Holds the application context instead of the context passed in, so retrievers built from it
	 * do not keep a short-lived Activity reachable.
	 */
	private Context appContext;

	public WorkoutManager(Context context) {
		this.appContext = context.getApplicationContext();
	}

    /**
     * Returns the saved activity if there is one. Otherwise it looks up the Branding default on
     * the calling thread, stores that id and returns it. Because the stored id is then nonzero,
     * later calls take the else branch and read it back through getSavedWorkoutActivity.
     */
    public static WorkoutActivity getUsersWorkoutActivity(Context context) {

        WorkoutActivity workoutActivity;
        if (!isWorkoutActivitySaved()) {
            //if there is no saved workout activity, use the branding default
            int workoutActivityId = Branding.getDefaultActivityType();
            WorkoutManager workoutManager = new WorkoutManager(context);

            workoutActivity = workoutManager.getWorkoutActivityBlocking(workoutActivityId);
            saveWorkoutActivity(workoutActivity);
        } else {
            workoutActivity = getSavedWorkoutActivity();
        }
        return workoutActivity;
    }

    public static WorkoutActivity getSavedWorkoutActivity() {
        // Returns null when the stored id is 0. Otherwise it looks up the activity using the
        // global MMFApplication.context, so callers need no context of their own.
        return !isWorkoutActivitySaved() ? null: getWorkoutActivityBlocking(MMFApplication.context, getSavedWorkoutActivityId());
    }

    /**
     * Overwrites the stored id with the Branding default in two cases: nothing is saved, or the
     * saved activity reports getForRoutes() as false. A saved activity that is usable for routes
     * is left unchanged.
     */
    public static void ensureSavedWorkoutActivityForRoutes() {
        WorkoutActivity workoutActivity = getSavedWorkoutActivity();
        if (workoutActivity == null || !workoutActivity.getForRoutes()) {
            // no saved activity usable for routes, save the default activity
            int workoutActivityId = Branding.getDefaultActivityType();
            WorkoutManager workoutManager = new WorkoutManager(MMFApplication.context);
            saveWorkoutActivity(workoutManager.getWorkoutActivityBlocking(workoutActivityId));
        }
    }

    public static int getSavedWorkoutActivityId() {
        // Reads the same UserInfo key that saveWorkoutActivity writes, so the two must keep the
        // key string identical.
        return UserInfo.getUserInfoDataInt("workoutActivityTypeId");
    }

    public static boolean isWorkoutActivitySaved() {        //will return true as long as getSavedWorkoutActivityId != zero
        return getSavedWorkoutActivityId() != 0;
    }

    public static void saveWorkoutActivity(WorkoutActivity workoutActivity) {
        // Persists only the activity id, not the object. Reading it back always needs a fresh
        // lookup by id.
        UserInfo.setUserInfoDataInt("workoutActivityTypeId", workoutActivity.activityId);
    }
    public static WorkoutActivity getWorkoutActivityBlocking(Context context, int workoutActivityId) {
        // Builds a throwaway manager so static code can reach the instance lookup.
        WorkoutManager workoutManager = new WorkoutManager(context);
        return workoutManager.getWorkoutActivityBlocking(workoutActivityId);
    }

    public static void saveWorkoutPrivacy(WorkoutPrivacy workoutPrivacy) {
        UserInfo.setUserInfoDataInt("workoutPrivacyId", workoutPrivacy.getId());
    }
    public static WorkoutPrivacy getSavedWorkoutPrivacy() {
        // Falls back to the PUBLIC id when no privacy has been stored, then maps the int back to
        // the enum value through fromId.
        int id = UserInfo.getUserInfoDataInt("workoutPrivacyId", WorkoutPrivacy.PUBLIC.getId());
        return WorkoutPrivacy.fromId(id);
    }

    /**
     * Gets mets and speed from
     * the workout activity database
     */
    public static List<MetsSpeedInfo> getMetsSpeedByWorkoutActivityType(Context context, Integer activityTypeId) {
        // Reads straight from the WorkoutActivityDatabase singleton instead of through a
        // retriever, so the result comes back synchronously.
        WorkoutActivityDatabase database = WorkoutActivityDatabase.getInstance();
        return database.getMetsSpeedInfoByWorkoutActivityTypeId(activityTypeId);
    }

    public void addTimeSeries(TimeSeries... timeSeries) {
        AddTimeSeries retriever = new AddTimeSeries(appContext);
        retriever.execute(timeSeries);
    }

    public void deleteTimeSeries(long localWorkoutId) {
        DeleteTimeSeries retriever = new DeleteTimeSeries(appContext);
        retriever.execute(localWorkoutId);
    }

    public void deleteWorkoutInfo(WorkoutInfo workoutInfo) {
        // Passes a null callback, so the delete runs without the caller learning the outcome.
        deleteWorkoutInfo(workoutInfo, null);
    }

    public Retriever<?,?,?> deleteWorkoutInfo(WorkoutInfo workoutInfo, DeleteWorkoutCallback callback) {
        DeleteWorkoutInfo retriever = new DeleteWorkoutInfo(appContext);
        retriever.setCallback(callback);
        retriever.execute(workoutInfo);
        return retriever;
    }

    public void deleteWorkoutInfo(Set<WorkoutInfo> workoutSet) {
        deleteWorkoutInfo(workoutSet, null);
    }

    public Retriever<?,?,?> deleteWorkoutInfo(Set<WorkoutInfo> workoutSet, DeleteMultipleWorkoutsCallback callback) {
        // The set goes to the constructor, which is why execute is called with no arguments.
        DeleteMultipleWorkoutInfos retriever = new DeleteMultipleWorkoutInfos(appContext, workoutSet);
        retriever.setCallback(callback);
        retriever.execute();
        return retriever;
    }


        public void deleteWorkoutInfoFromHandset() {
        // Starts with no arguments and no callback, and nothing is returned, so the caller cannot
        // tell when the removal finishes.
        RemoveUserWorkoutsFromPhone retriever = new RemoveUserWorkoutsFromPhone(appContext);
        retriever.execute();
    }

    // used to only retrieve locations from localId
    public Retriever<?,?,?> getRouteLocations(long workoutLocalId, LocationListCallback callback) {
        // Fetches every location stored for the local workout id, with no time range set.
        RouteRetriever retriever = new RouteRetriever(appContext);
        retriever.setCallback(callback);
        retriever.execute(workoutLocalId);
        return retriever;
    }

    /**
     * retrieve sub-portion of locations for a given workoutLocalId
     * @param workoutLocalId
     * @param callback
     */
    public Retriever<?,?,?> getRouteLocations(long workoutLocalId, long startOffsetMs, long endOffsetMs, LocationListCallback callback) {
        RouteRetriever retriever = new RouteRetriever(appContext);

        // The range must be set before execute. Once the retriever is running, a later
        // setTimeRange call cannot be counted on to take effect.
        retriever.setTimeRange(startOffsetMs, endOffsetMs);

        retriever.setCallback(callback);
        retriever.execute(workoutLocalId);
        return retriever;
    }

    public List<Location> getRouteLocationsBlocking(long workoutLocalId) {
        RouteRetriever retriever = new RouteRetriever(appContext);
        // Runs retrieveData on the calling thread instead of through execute.
        return retriever.retrieveData(workoutLocalId);
    }

    public List<Location> getRouteLocationsBlocking(long workoutLocalId, long startOffsetMs, long endOffsetMs) {
        RouteRetriever retriever = new RouteRetriever(appContext);

        // Sets the same time window as the asynchronous overload, then reads synchronously.
        retriever.setTimeRange(startOffsetMs, endOffsetMs);

        return retriever.retrieveData(workoutLocalId);
    }

    public Retriever<?,?,?> getTimeSeries(long localWorkoutId, TimeSeriesListCallback callback) {
        TimeSeriesRetriever retriever = new TimeSeriesRetriever(appContext);
        retriever.setCallback(callback);
        retriever.execute(localWorkoutId);
        return retriever;
    }

    public List<TimeSeries> getTimeSeriesBlocking(long localWorkoutId) {
        TimeSeriesRetriever retriever = new TimeSeriesRetriever(appContext);
        // Synchronous counterpart of getTimeSeries, with no callback involved.
        return retriever.retrieveData(localWorkoutId);
    }

	public Retriever<?,?,?> getAllWorkoutActivities(WorkoutActivityListCallback callback) {
		// Passes false to the shared loader, which selects all activities rather than only the
		// recent ones.
		return getWorkoutActivities(callback, false);
	}

	public Retriever<?,?,?> getRecentWorkoutActivities(WorkoutActivityListCallback callback) {
		// Passes true, so only recent activities are loaded.
		return getWorkoutActivities(callback, true);
	}

    public List<WorkoutActivity> getWorkoutActivitiesBlocking(boolean isRecentActivity) {
		// Uses the overridable factory, so a subclass's retriever also serves the synchronous
		// path.
		WorkoutActivityListRetriever retriever = getWorkoutActivitiesRetriever(appContext);
		return retriever.retrieveData(isRecentActivity);
	}

	/**
	 * Loads either only the recent workout activities or all of them.
	 */
	protected Retriever<?,?,?> getWorkoutActivities(WorkoutActivityListCallback callback, boolean recent) {
		WorkoutActivityListRetriever retriever = getWorkoutActivitiesRetriever(appContext);
		retriever.setCallback(callback);
		retriever.execute(recent);
		return retriever;
	}

	public Retriever<?,?,?> getWorkoutActivity(int activityTypeId, WorkoutActivityCallback callback) {
		WorkoutActivityRetriever retriever = getWorkoutActivityRetriever(appContext);
		retriever.setCallback(callback);
		retriever.execute(activityTypeId);
		return retriever;
	}
	public Retriever<?,?,?> getWorkoutActivityParent(int activityTypeId, WorkoutActivityCallback callback) {
        // Hands the child's id to ParentWorkoutActivityRetriever, which resolves the parent
        // itself.
        ParentWorkoutActivityRetriever retriever = new ParentWorkoutActivityRetriever(appContext);
        retriever.setCallback(callback);
        retriever.execute(activityTypeId);
        return retriever;
    }

    public Retriever<?,?,?> getWorkoutActivityParent(WorkoutActivity activityType, WorkoutActivityCallback callback) {
        // Reads parentActivityTypeId from the object and looks that id up as an ordinary activity.
        // For example, a child whose parentActivityTypeId is 5 results in a plain lookup of
        // activity 5.
        WorkoutActivityRetriever retriever = getWorkoutActivityRetriever(appContext);
        retriever.setCallback(callback);
        retriever.execute(activityType.parentActivityTypeId);
        return retriever;
    }

    public WorkoutActivity getWorkoutActivityParentBlocking(int activityTypeId) {
        // Synchronous form of the id-based parent lookup.
        ParentWorkoutActivityRetriever retriever = new ParentWorkoutActivityRetriever(appContext);
        return retriever.retrieveData(activityTypeId);
    }

    public WorkoutActivity getWorkoutActivityParentBlocking(WorkoutActivity activityType) {
        WorkoutActivityRetriever retriever = getWorkoutActivityRetriever(appContext);
        // Synchronous form of the object-based parent lookup. It reads parentActivityTypeId from
        // the object, so it needs the object, not just an id.
        return retriever.retrieveData(activityType.parentActivityTypeId);
    }

    public WorkoutActivity getWorkoutActivityBlocking(int activityTypeId) {
		WorkoutActivityRetriever retriever = getWorkoutActivityRetriever(appContext);

        return retriever.retrieveData(activityTypeId);
	}

	public Retriever<?,?,?> getWorkoutList(Long userId, int page, int pageSize, boolean forceRefresh, WorkoutsListCallback callback) {
		// pageSize is fixed at construction and the page number goes to execute. forceRefresh is
		// set before execute so that this run uses it.
		WorkoutsListRetriever retriever = getWorkoutsListRetriever(appContext, userId, pageSize);
		retriever.setCallback(callback);
		retriever.setForceRefresh(forceRefresh);
		retriever.execute(page);
		return retriever;
	}

	public WorkoutsList getWorkoutListBlocking(Long userId, int page, int pageSize) {
		// Same construction as the asynchronous list call, but with no forceRefresh setting.
		WorkoutsListRetriever retriever = getWorkoutsListRetriever(appContext, userId, pageSize);
		return retriever.retrieveData(page);
	}

	/**
	 * Retrieves a workoutInfo by its server workout id
	 */
	public Retriever<?,?,?> getWorkoutInfo(Long serverWorkoutId, WorkoutInfoCallback callback) {
		// The id passed here is the server id; getWorkoutInfoByLocalId handles local ids.
		WorkoutInfoRetriever retriever = getWorkoutInfoRetriever(appContext);
		retriever.setCallback(callback);
		retriever.execute(serverWorkoutId);
		return retriever;
	}

    public Retriever<?,?,?> getWorkoutInfoByLocalId(Long localId, WorkoutInfoCallback callback) {
        WorkoutInfoByLocalIdRetriever retriever;
        // Unlike the other retrievers, this one is constructed without a context.
        retriever = new WorkoutInfoByLocalIdRetriever();
        retriever.setCallback(callback);
        retriever.execute(localId);
        return retriever;
    }

	public WorkoutInfo getWorkoutInfoBlocking(Long serverWorkoutId) {
		WorkoutInfoRetriever retriever = getWorkoutInfoRetriever(appContext);
		return retriever.retrieveData(serverWorkoutId);
	}

    public void updateRecentWorkoutActivity(int activityID) {
        // Runs the by-id update variant with no callback.
        UpdateRecentActivityById retriever = new UpdateRecentActivityById(appContext);
        retriever.execute(activityID);
    }
    public void updateRecentWorkoutActivity(WorkoutActivity workoutActivity) {
        // Stamps the entry with the current wall-clock time in milliseconds.
        updateRecentWorkoutActivity(workoutActivity, System.currentTimeMillis());
    }

	public void updateRecentWorkoutActivity(WorkoutActivity workoutActivity, long time) {
        UpdateRecentActivity retriever = new UpdateRecentActivity(appContext);
        // Pairs the activity id with the time so the update can record when the activity was used.
        RecentActivity recentActivity = new RecentActivity(workoutActivity.getActivityId(), time);
        retriever.execute(recentActivity);
    }

    /**
     * The protected factories let a subclass supply its own retrievers for activity,
     * activity-list, workout-info and workouts-list lookups. The other calls, such as the id-based
     * parent lookup, construct their retrievers directly.
     */
    protected WorkoutActivityRetriever getWorkoutActivityRetriever(Context context) {
		return new WorkoutActivityRetriever(context);
	}

	protected WorkoutActivityListRetriever getWorkoutActivitiesRetriever(Context context) {
		return new WorkoutActivityListRetriever(context);
	}

	protected WorkoutInfoRetriever getWorkoutInfoRetriever(Context context) {
		return new WorkoutInfoRetriever(context);
	}

	protected WorkoutsListRetriever getWorkoutsListRetriever(Context context, Long userId, int pageSize) {
		return new WorkoutsListRetriever(context, userId, pageSize);
	}

	/**
	 * Each interface only fixes the ResponseCallback type parameter for one kind of result.
	 */
	public interface CreateWorkoutCallback extends ResponseCallback<CreateWorkoutResponse> {}
	public interface DeleteWorkoutCallback extends ResponseCallback<Boolean> {}
	public interface DeleteMultipleWorkoutsCallback extends ResponseCallback<Set<WorkoutInfo>> {}
    public interface LocationListCallback extends ResponseCallback<List<Location>> {}
	public interface TimeSeriesListCallback extends ResponseCallback<List<TimeSeries>> {}
	public interface WorkoutActivityCallback extends ResponseCallback<WorkoutActivity> {}
	public interface WorkoutActivityListCallback extends ResponseCallback<List<WorkoutActivity>> {}
	public interface WorkoutInfoCallback extends ResponseCallback<WorkoutInfo> {}
	public interface WorkoutsListCallback extends ResponseCallback<WorkoutsList> {}
}
