/*
 * Saves a workout through a single retrieval that needs its setters called first. When no pending
 * save was given, it builds one from the workout, user, password, manual flag, route type and
 * photos, and writes both the workout and the pending save to WorkoutDatabase. It then hands the
 * pending save to SaveProcess, which reports through the feedback set here.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.api.data.PhotoInfo;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.storage.UserInfo;

import java.util.List;

/**
 * Saves a workout: a new one is first stored on the phone with a pending save, then the pending
 * save (new or given) is uploaded by {@link SaveProcess}.
 */
class SaveRequest extends Retriever<Void, SaveManager.SaveResponse, SaveManager.SaveRequestCallback> {

	private Context context;
	private WorkoutInfo workoutInfo;
	private String user;
	private String password;
	private boolean isManual;
	private int routeType;
	private List<PhotoInfo> photos;
	private PendingSave pendingSave;
	private SaveManager.SaveProcecessFeedback feedback;

	SaveRequest(Context context) {
		this.context = context;
	}

	void addWorkoutInfo(WorkoutInfo workoutInfo, String user, String password, boolean isManual, int routeType) {
		this.workoutInfo = workoutInfo;
		this.user = user;
		this.password = password;
		this.isManual = isManual;
		this.routeType = routeType;
	}

	void addPhotoInfo(List<PhotoInfo> photos) {
		this.photos = photos;
	}

	void addPendingSaveInfo(PendingSave pendingSave) {
		this.pendingSave = pendingSave;
	}

	void setSaveFeedbackCall(SaveManager.SaveProcecessFeedback feedback) {
		this.feedback = feedback;
	}

	@Override
	protected SaveManager.SaveResponse retrieveData(Void key) {
		// The process is built first so that a database failure can also be reported through its
		// finished call.
		SaveProcess process = new SaveProcess(context, feedback);
		// A given pending save is uploaded as it is, and the workout fields set by addWorkoutInfo
		// are then ignored.
		if (pendingSave == null) {
			pendingSave = new PendingSave();
			pendingSave.setWorkoutInfo(workoutInfo);
			pendingSave.setSaveUser(user);
			// The signed-in user's password is not stored; SaveProcess takes it from the session
			boolean signedIn = user != null && user.equals(UserInfo.getUserName()) && password != null && password.equals(UserInfo.getPassword());
			// For example, with the user and password both equal to the session's, an empty string
			// is stored; a null user or a different password keeps the password as given.
			pendingSave.setSavePassword(signedIn ? "" : password);
			pendingSave.setManual(isManual);
			pendingSave.setRouteType(routeType);
			pendingSave.setPhotoInfo(photos);

			WorkoutDatabase database = WorkoutDatabase.getInstance(context);
			// A return of 0 from either write counts as failure. Because of the short-circuit, a
			// failed workout write skips the pending-save write.
			if (database.saveWorkoutInfo(workoutInfo) == 0 || database.savePendingSave(pendingSave) == 0) {
				return process.finished(new SaveManager.SaveResponse(workoutInfo, SaveManager.Result.FAILED_CAN_NOT_ADD_RECORD_TO_DATABASE));
			}
		}
		return process.save(pendingSave);
	}
}
