package com.velvadex.android.ads;

import com.velvadex.android.R;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.voice.TextToSpeechManager;

/**
 * Stand-in for the audio ad service's initial ad of a recorded workout (the ad service is not
 * available): instead of a downloaded audio ad it speaks a short sponsor line, once per workout.
 */
public class RecordAudioAdInitial {

	private static final String PLAYED_WORKOUT_KEY = "audioAdInitialWorkoutId";
	// the default voice volume level
	private static final int VOLUME_LEVEL = 5;

	private long localWorkoutId;
	private boolean released = false;

	public RecordAudioAdInitial(long localWorkoutId) {
		this.localWorkoutId = localWorkoutId;
	}

	/**
	 * Plays the ad unless it was released or already played for this workout; either way the ad
	 * is done afterwards.
	 */
	public void playOrCancel() {
		if (!released && UserInfo.getUserInfoDataLong(PLAYED_WORKOUT_KEY) != localWorkoutId) {
			UserInfo.setUserInfoDataLong(PLAYED_WORKOUT_KEY, localWorkoutId);
			new TextToSpeechManager().speak(MMFApplication.res.getString(R.string.audioAdInitial, Branding.txtProductName), VOLUME_LEVEL);
		}
		release();
	}

	public void release() {
		released = true;
	}
}
