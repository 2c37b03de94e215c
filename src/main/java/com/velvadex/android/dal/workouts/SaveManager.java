/*
 * Gives callers one place to save workouts and to manage the ones still pending. Each action
 * method builds a request object (SaveRequest, SavePending, GetPendingSaves, DeletePendingSave or
 * DeleteAllPendingSave) on the application context. It wires in the callbacks, executes the
 * request and, in most cases, returns it as a Retriever handle. The nested types carry the
 * results: SaveResponse for one workout, SavePendingResponse for a batch, and Result for the
 * outcome codes. A static UserSpecificId supplies local workout ids.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.api.data.PhotoInfo;
import com.velvadex.android.common.UserSpecificId;
import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;

import java.util.ArrayList;
import java.util.List;

public class SaveManager {

	/**
	 * This field is static, so every SaveManager instance shares the same id source.
	 */
	protected static UserSpecificId userWorkoutId = new UserSpecificId("workoutId");
	
	/**
	 * The loop repeats randomizeAndGet until it gets a value other than 0, so this method never
	 * returns 0.
	 */
	public static long updateLocalId(){
		long ret;
		do {
			ret = userWorkoutId.randomizeAndGet();
		} while (ret == 0);
		return ret;
	}

	/**
	 * Returns the current value without randomizing it.
	 */
	public static long getLocalId(){return userWorkoutId.get();}
	
	private Context appContext;
	
	public SaveManager(Context context){
		// The manager keeps only the application context, so neither it nor the requests it
		// creates hold on to a short-lived context such as an Activity.
		appContext = context.getApplicationContext();
	}
	
	public static class SaveResponse {
		
		/**
		 * The result starts as UNKNOWN, and isSuccess is true only once it is set to SAVED.
		 */
		private Result savedResult = Result.UNKNOWN;
		private WorkoutInfo savedWorkoutInfo;
		
		protected SaveResponse() {}
		
		protected SaveResponse(WorkoutInfo newInfo, Result saveResult) {
			savedResult = saveResult;
			savedWorkoutInfo = newInfo;
		}
		
		public Result getResult() {
			return savedResult;
		}
		
		public WorkoutInfo getSavedWorkoutInfo() {
			return savedWorkoutInfo;
		}
	
		public void setResult(Result newResult) {
			savedResult = newResult;
		}
		
		public void setSavedWorkoutInfo(WorkoutInfo info) {
			savedWorkoutInfo = info;
		}
		
		public boolean isSuccess() {return getResult() == Result.SAVED; }
	}
	
	public enum Result {
		/**
		 * UNKNOWN and ALREADY_IN_PROGRESS both have errorId 0, so errorId cannot tell them apart.
		 * Compare the enum constants instead.
		 */
		UNKNOWN(0),
		ALREADY_IN_PROGRESS(0),
		
		FAILED_CAN_NOT_ADD_RECORD_TO_DATABASE(1),
		
		FAILED_WORKOUT_DOES_NOT_EXIST_IN_DB(2),
		
		FAILED_NO_NETWORK(3),
		
		FAILED_EXCEPTION(4),
		
		FAILED_HTTP_ERROR(5),
		
		FAILED_SERVER_ERROR(6),
		
		SAVED(7);
		
		private int errorId = 0;
		
		private Result(int errorId) {
			this.errorId = errorId;
		}
		
		public int getErrorId() {
			return errorId;
		}
	}
	
	public interface SaveRequestCallback extends ResponseCallback<SaveResponse>{}
	
	public interface GetPendingSavesCallback extends ResponseCallback<List<PendingSave>>{}
	
	public interface SaveProcecessFeedback {
		public void saveFinished(SaveResponse response);
		public void saveStarted(PendingSave saveInfo);
	}
	
	public static class SavePendingResponse {
		private int saved;
		private int failed;
		private List<SaveResponse> savedResponses;
		
		protected SavePendingResponse(int totalSaved, int totalFailed, List<SaveResponse> pendingResponses) {
			saved = totalSaved;
			failed = totalFailed;
			
			// The constructor copies the list, so later changes to the caller's list do not show
			// here. A null list throws a NullPointerException. getSavedResponses returns this
			// internal copy itself, not a further copy.
			savedResponses = new ArrayList<SaveResponse>(pendingResponses.size());
			savedResponses.addAll(pendingResponses);
		}
		
		public int getNumberSaved() {
			return saved;
		}
		
		public int getNumberFailed() {
			return failed;
		}
		
		public List<SaveResponse> getSavedResponses(){
			return savedResponses;
		}
	}
	
	public interface SavePendingRequestCallback extends ResponseCallback<SavePendingResponse> {}
	
	public Retriever<?, ?, ?> createOrUpdateWorkoutInfo(WorkoutInfo workoutInfo, String user, String password, boolean isManual, int routeType, List<PhotoInfo> photoInfo, SaveProcecessFeedback saveFeedback, SaveRequestCallback callback){
		
		// The workout data, the photos, the feedback and the callback must all be set before
		// execute(). The request is returned so the caller can keep a handle to the running work.
		SaveRequest request = new SaveRequest(appContext);
		request.addWorkoutInfo(workoutInfo, user, password, isManual, routeType);
		request.addPhotoInfo(photoInfo);
		request.setSaveFeedbackCall(saveFeedback);
		request.setCallback(callback);
		request.execute();
		
		return request;
	}
	 
	
	public void deleteAllPendingWorkouts(){
		DeleteAllPendingSave request = new DeleteAllPendingSave(appContext);
		request.execute();
	}
	
	public void deletePendingSave(PendingSave save){
		DeletePendingSave request = new DeletePendingSave(appContext);
		request.execute(save);
	}
	
	/**
	 * Unlike the other methods, this one queries the database directly on the calling thread.
	 */
	public long getPendingWorkoutCount(){
        WorkoutDatabase db = WorkoutDatabase.getInstance(appContext);
        return db.getPendingSaveCount();
	}
	
	
	public Retriever<?, ?, ?> getPendingSaves(GetPendingSavesCallback callback){
		GetPendingSaves request = new GetPendingSaves(appContext);
		request.setCallback(callback);
		request.execute();
		return request;
	}
	
	public List<PendingSave> getPendingSavesBlocking(){
		GetPendingSaves request = new GetPendingSaves(appContext);
		// retrieveData(null) runs on the calling thread with no callback, so this call blocks
		// until the list is read.
		return request.retrieveData(null);
	}
	
	public Retriever<?, ?, ?> savePendingWorkout(PendingSave saveInfo, SaveRequestCallback callback) {
		// This overload saves with no progress feedback (null).
		return savePendingWorkout(saveInfo, callback, null);
	}
	
	public Retriever<?, ?, ?> savePendingWorkout(PendingSave saveInfo, SaveRequestCallback callback, SaveProcecessFeedback saveFeedback){
		SaveRequest request = new SaveRequest(appContext);
		request.setSaveFeedbackCall(saveFeedback);
		request.setCallback(callback);
		request.addPendingSaveInfo(saveInfo);
		request.execute();
		return request;
	}
	
	public Retriever<?, ?, ?> saveAllPendingWorkouts(SavePendingRequestCallback endCallback){
		return saveAllPendingWorkouts(endCallback, null);
	}
	
	public Retriever<?, ?, ?> saveAllPendingWorkouts(SavePendingRequestCallback endCallback, SaveProcecessFeedback saveFeedback){
		SavePending request = new SavePending(appContext);
		request.setSaveFeedbackCall(saveFeedback);
		request.setCallback(endCallback);
		request.execute();
		return request;
	}
	
	/**
	 * The check goes to SaveProcess's static state, keyed by the local workout id.
	 */
	public boolean isCurrentlySaving(Long localWorkoutId) {
		return SaveProcess.isCurrentlySaving(localWorkoutId);
	}

}
