package com.velvadex.android.sync;

import android.os.Handler;
import android.os.Looper;

import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.workouts.SaveManager;

/**
 * Retries the upload of the workouts whose save is still pending.
 */
public class SyncRetryManager {

	/** The retry waits so that the start-up work of the calling screen goes first. */
	private static final long RETRY_DELAY_MS = 30 * 1000L;

	private SaveManager saveManager = new SaveManager(MMFApplication.context);
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Schedules one upload of all pending saves when there are any.
	 */
	public void scheduleIfNecessary() {
		long pending = saveManager.getPendingWorkoutCount();
		if (pending > 0) {
			MmfLogger.info("SyncRetryManager: retrying " + pending + " pending saves in " + RETRY_DELAY_MS + " ms");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					saveManager.saveAllPendingWorkouts(null);
				}
			}, RETRY_DELAY_MS);
		}
	}
}
