/*
 * Uploads one pending save in up to three steps (route, workout, photos), each run only while the
 * result is still SAVED. On success the pending save is deleted; otherwise the failing step and
 * error id are stored on it. A static set of local ids stops two uploads of the same workout from
 * running at once. Start and end feedback are posted to the main thread, while the network and
 * database work stay on the caller's thread.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velvadex.android.api.MMFAPIRoutes;
import com.velvadex.android.api.Result;
import com.velvadex.android.api.data.WorkoutPrivacy;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.api3.Response31;
import com.velvadex.android.dal.routes.AssignPhotosRequest;
import com.velvadex.android.dal.workouts.SaveManager.SaveProcecessFeedback;
import com.velvadex.android.dal.workouts.SaveManager.SaveResponse;
import com.velvadex.android.storage.UserInfo;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uploads one stored pending save: its route (when it has one), the workout and its photos. On
 * success the pending save is deleted, on failure the failure is recorded on it. Runs on the
 * calling (background) thread; the feedback is posted to the main thread.
 */
class SaveProcess {

	/**
	 * Stored with a failure to tell which step failed; save moves to the next value just before
	 * each step starts.
	 */
	private static final int FAILURE_LOCATION_ROUTE = 1;
	private static final int FAILURE_LOCATION_WORKOUT = 2;
	private static final int FAILURE_LOCATION_PHOTOS = 3;

	/** Local ids of the workouts being uploaded now. */
	private static final Set<Long> savingLocalIds = Collections.synchronizedSet(new HashSet<Long>());

	static boolean isCurrentlySaving(Long localId) {
		return savingLocalIds.contains(localId);
	}

	private Context context;
	private SaveProcecessFeedback feedback;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	SaveProcess(Context context, SaveProcecessFeedback feedback) {
		this.context = context;
		this.feedback = feedback;
	}

	SaveResponse save(final PendingSave pendingSave) {
		WorkoutInfo workoutInfo = pendingSave.getWorkoutInfo();
		Long localId = workoutInfo.getLocalId();
		// add returns false when the id is already present. A second concurrent save of the same
		// workout then returns at once, with no feedback and no change to the stored pending save.
		if (!savingLocalIds.add(localId)) {
			return new SaveResponse(workoutInfo, SaveManager.Result.ALREADY_IN_PROGRESS);
		}

		if (feedback != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					feedback.saveStarted(pendingSave);
				}
			});
		}

		WorkoutDatabase database = WorkoutDatabase.getInstance(context);
		SaveManager.Result result = SaveManager.Result.SAVED;
		// Starts at the route step, so an exception raised before the workout step (for example
		// while reading the route) is recorded as a route failure.
		int failureLocation = FAILURE_LOCATION_ROUTE;
		try {
			String user = pendingSave.getSaveUser();
			String password = pendingSave.getSavePassword();
			// A pending save of the signed-in user is stored without the password (see SaveRequest)
			if (Utils.isEmpty(password) && user != null && user.equals(UserInfo.getUserName())) {
				password = UserInfo.getPassword();
			}
			// A null manual flag counts as not manual.
			boolean manual = Boolean.TRUE.equals(pendingSave.getManual());

			// The route is uploaded once; its key is kept on the pending save for later attempts
			List<?> locations = manual ? null : new WorkoutManager(context).getRouteLocationsBlocking(localId);
			// The route step is skipped for manual workouts, empty routes, or when a key was
			// stored by an earlier attempt; in that last case only the workout and photos are
			// retried.
			if (pendingSave.getRouteKey() == null && locations != null && !locations.isEmpty()) {
				// Falls back to the saved default privacy when the workout has none of its own.
				WorkoutPrivacy privacy = workoutInfo.getPrivacy() != null ? workoutInfo.getPrivacy() : WorkoutManager.getSavedWorkoutPrivacy();
				MMFAPIRoutes.CreateRoute createRoute = new MMFAPIRoutes.CreateRoute(String.valueOf(privacy.getId()), context,
						String.valueOf(workoutInfo.getDistance()), pendingSave.getRouteType(), workoutInfo.getRouteName(),
						localId.intValue(), user, password);
				Result routeResult = (Result) createRoute.execute().getData();
				if (!routeResult.isSuccessful()) {
					result = SaveManager.Result.FAILED_SERVER_ERROR;
				} else {
					// The key is written at once, so a later failure in the workout step does not
					// upload the route again on the next attempt.
					pendingSave.setRouteKey(routeResult.getResultKey());
					database.savePendingSave(pendingSave);
				}
			}
			// Copied even when null, so a workout without a route is sent with no route key.
			workoutInfo.setRouteKey(pendingSave.getRouteKey());

			if (result == SaveManager.Result.SAVED) {
				failureLocation = FAILURE_LOCATION_WORKOUT;
				CreateWorkoutRequest request = new CreateWorkoutRequest(user, password, manual, workoutInfo);
				result = getResult(request.doRequest(), request.getHttpResponse());
				if (result == SaveManager.Result.SAVED) {
					WorkoutInfo saved = request.getHttpResponse().getData();
					// The server's workout id and create date go into the local row; the photo
					// step then sends this workout id.
					workoutInfo.setWorkoutId(saved.getWorkoutId());
					workoutInfo.setServerCreateDate(saved.getServerCreateDate());
					database.saveWorkoutInfo(workoutInfo);
				}
			}

			if (result == SaveManager.Result.SAVED && !Utils.isEmpty(pendingSave.getPhotoInfo())) {
				failureLocation = FAILURE_LOCATION_PHOTOS;
				AssignPhotosRequest request = new AssignPhotosRequest(user, password, workoutInfo.getWorkoutId(), pendingSave.getPhotoInfo());
				result = getResult(request.doRequest(), request.getHttpResponse());
			}
		} catch (Exception e) {
			MmfLogger.error("SaveProcess failed", e);
			// failureLocation keeps the step that was running when the exception was thrown.
			result = SaveManager.Result.FAILED_EXCEPTION;
		}

		if (result == SaveManager.Result.SAVED) {
			database.deletePendingSave(pendingSave);
		} else {
			// The pending save is kept for another attempt, now carrying the step and the result's
			// error id.
			pendingSave.setFailure(failureLocation, result.getErrorId());
			database.savePendingSave(pendingSave);
		}
		// Removed on both success and failure, so a later attempt at the same workout can run.
		savingLocalIds.remove(localId);

		return finished(new SaveResponse(workoutInfo, result));
	}

	/**
	 * Posts the end of a save to the feedback and hands the response back.
	 */
	SaveResponse finished(final SaveResponse response) {
		// The response is returned at once, while the feedback call runs later on the main thread.
		if (feedback != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					feedback.saveFinished(response);
				}
			});
		}
		return response;
	}

	/**
	 * Any status other than HTTP 200 gives FAILED_HTTP_ERROR, whatever the body. HTTP 200 with no
	 * reply, no output, or a result status below zero (for example -1) gives FAILED_SERVER_ERROR.
	 * HTTP 200 with output and a null or non-negative result status gives SAVED.
	 */
	private static SaveManager.Result getResult(int httpStatus, Response31<?> response) {
		if (httpStatus != HttpURLConnection.HTTP_OK) {
			return SaveManager.Result.FAILED_HTTP_ERROR;
		}
		if (response == null || response.getData() == null || (response.getResultStatus() != null && response.getResultStatus() < 0)) {
			return SaveManager.Result.FAILED_SERVER_ERROR;
		}
		return SaveManager.Result.SAVED;
	}
}
