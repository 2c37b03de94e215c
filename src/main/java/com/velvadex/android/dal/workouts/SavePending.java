/*
 * Uploads every stored pending save one after another through a single SaveProcess and counts how
 * many succeeded and failed.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;

import com.velvadex.android.dal.Retriever;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads every pending save in turn.
 */
class SavePending extends Retriever<Void, SaveManager.SavePendingResponse, SaveManager.SavePendingRequestCallback> {

	private Context context;
	private SaveManager.SaveProcecessFeedback feedback;

	SavePending(Context context) {
		this.context = context;
	}

	/**
	 * Takes effect only if set before the retriever runs, since it is handed to the SaveProcess
	 * made in retrieveData; null means no progress callbacks.
	 */
	void setSaveFeedbackCall(SaveManager.SaveProcecessFeedback feedback) {
		this.feedback = feedback;
	}

	@Override
	protected SaveManager.SavePendingResponse retrieveData(Void key) {
		SaveProcess process = new SaveProcess(context, feedback);
		List<SaveManager.SaveResponse> responses = new ArrayList<SaveManager.SaveResponse>();
		int saved = 0;
		for (PendingSave pendingSave : WorkoutDatabase.getInstance(context).getAllPendingSaveWithWorkoutInfo()) {
			SaveManager.SaveResponse response = process.save(pendingSave);
			responses.add(response);
			if (response.isSuccess()) {
				saved++;
			}
		}
		// Failures are the total minus the successes; for example, three pending saves with one
		// success give 1 saved and 2 failed.
		return new SaveManager.SavePendingResponse(saved, responses.size() - saved, responses);
	}
}
