/*
 * Serves pages of one user's workouts. It reads the page from WorkoutDatabase first, and goes to
 * the server when a refresh is forced or the page is empty locally. Server rows take the local id
 * of any stored copy with the same server id before all of them are written back. Without a usable
 * server reply it returns the local rows with the database's count, and it returns null on any
 * exception.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.api.MMFAPI;
import com.velvadex.android.api.MMFAPIParameters;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.dal.ServerRequest;
import com.velvadex.android.dal.api3.Response31;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Loads a page of a user's workouts from the phone, or from the server (and keeps it) when a
 * refresh is forced or the phone has none of it.
 */
class WorkoutsListRetriever extends Retriever<Integer, WorkoutsList, WorkoutManager.WorkoutsListCallback> {

	private static final String GET_WORKOUTS_METHOD = "get_workouts";

	private Context context;
	private Long userId;
	private int pageSize;

	WorkoutsListRetriever(Context context, Long userId, int pageSize) {
		this.context = context;
		this.userId = userId;
		this.pageSize = pageSize;
	}

	@Override
	protected WorkoutsList retrieveData(Integer page) {
		WorkoutDatabase database = WorkoutDatabase.getInstance(context);
		// Pages start at 0; page 2 with a page size of 20 gives offset 40, so rows 40 to 59. The
		// page must not be null, because it is unboxed here, before the try.
		int offset = page * pageSize;
		try {
			List<WorkoutInfo> workouts = database.getWorkoutInfoList(userId, offset, pageSize);
			if (getForceRefresh() || workouts.isEmpty()) {
				MMFAPIParameters params = new MMFAPIParameters("json");
				params.put(ApiKeys.USER_ID, userId);
				params.put("start_record", offset);
				params.put("limit", pageSize);
				WorkoutsListRequest request = new WorkoutsListRequest();
				// The request status is recorded for the callback whether or not the reply is
				// usable.
				setStatus(request.doGetRequest(MMFAPI.composeUrl(ApiKeys.API_PART_WORKOUTS, GET_WORKOUTS_METHOD, params.getParameters())));
				// Anything but HTTP 200 leaves this null and falls through to the local result.
				WorkoutsList serverList = request.getHttpStatus() == HttpURLConnection.HTTP_OK ? request.getHttpResponse().getData() : null;
				if (serverList != null) {
					// kept on the phone by server id; workouts made elsewhere have no local id
					for (WorkoutInfo workoutInfo : serverList.getWorkouts()) {
						WorkoutInfo stored = database.getWorkoutInfoByWorkoutId(workoutInfo.getWorkoutId());
						if (stored != null) {
							// Workouts not yet stored keep the id the server reply gave them.
							workoutInfo.setId(stored.getId());
						}
					}
					database.addWorkoutInfo(serverList.getWorkouts());
					return serverList;
				}
			}
			// This is reached after a failed server call too, possibly with an empty list. The
			// long count is cast to int.
			return new WorkoutsList((int) database.getWorkoutInfoCount(), workouts);
		} catch (Exception e) {
			// Any failure, local or remote, ends in null for the callback rather than an
			// exception.
			MmfLogger.error("WorkoutsListRetriever failed", e);
			return null;
		}
	}

	private static class WorkoutsListRequest extends ServerRequest<WorkoutsListResponse> {
		@Override
		public WorkoutsListResponse parseResponse(InputStream inputStream) {
			return Response31.fromJson(inputStream, WorkoutsListResponse.class);
		}
	}

	public static class WorkoutsListResponse extends Response31<WorkoutsList> {
	}
}
