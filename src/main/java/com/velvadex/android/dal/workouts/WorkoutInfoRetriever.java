package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.api.MMFAPI;
import com.velvadex.android.api.MMFAPIParameters;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.dal.ServerRequest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Loads a workout by its server id from the phone, or from the server (and keeps it) when the
 * phone does not have it or a refresh is forced.
 */
class WorkoutInfoRetriever extends Retriever<Long, WorkoutInfo, WorkoutManager.WorkoutInfoCallback> {

	private static final String GET_WORKOUT_METHOD = "get_workout";

	private Context context;

	WorkoutInfoRetriever(Context context) {
		this.context = context;
	}

	@Override
	protected WorkoutInfo retrieveData(Long serverWorkoutId) {
		WorkoutDatabase database = WorkoutDatabase.getInstance(context);
		WorkoutInfo workoutInfo = database.getWorkoutInfoByWorkoutId(serverWorkoutId);
		if (workoutInfo == null || getForceRefresh()) {
			try {
				MMFAPIParameters params = new MMFAPIParameters("json");
				params.put(ApiKeys.WORKOUT_ID, serverWorkoutId);
				WorkoutInfoRequest request = new WorkoutInfoRequest();
				setStatus(request.doGetRequest(MMFAPI.composeUrl(ApiKeys.API_PART_WORKOUTS, GET_WORKOUT_METHOD, params.getParameters())));
				WorkoutInfo fetched = request.getHttpStatus() == HttpURLConnection.HTTP_OK ? request.getHttpResponse().getData() : null;
				if (fetched != null) {
					// kept on the phone by server id; workouts made elsewhere have no local id
					if (workoutInfo != null) {
						fetched.setId(workoutInfo.getId());
					}
					database.addWorkoutInfo(Collections.singletonList(fetched));
					workoutInfo = fetched;
				}
			} catch (Exception e) {
				MmfLogger.error("WorkoutInfoRetriever failed", e);
			}
		}
		return workoutInfo;
	}

	/**
	 * The reply has the shape of a create_workout reply: the workout as output.
	 */
	private static class WorkoutInfoRequest extends ServerRequest<CreateWorkoutResponse> {
		@Override
		public CreateWorkoutResponse parseResponse(InputStream inputStream) {
			return CreateWorkoutResponse.parseData(inputStream);
		}
	}
}
