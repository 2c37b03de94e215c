package com.velvadex.android.voice;

import android.content.Context;
import android.media.AudioManager;

import com.velvadex.android.common.MMFApplication;

/**
 * Holds the audio stream that spoken feedback plays on: takes the audio focus (other audio ducks
 * when allowed), sets the stream volume from the voice volume level, and gives both back on
 * release. Stream volumes are kept per output, so a change between speaker and headset needs the
 * stream to be released and acquired again.
 */
public class AudioStreamManager {

	private static final int STREAM = AudioManager.STREAM_MUSIC;
	// voice volume levels run from 0 to this (the default level is 5)
	private static final int MAX_VOLUME_LEVEL = 10;

	private static AudioStreamManager instance;

	private AudioManager audioManager;
	private boolean acquired = false;
	private int previousVolume;
	private boolean acquiredOnHeadset;

	private AudioStreamManager() {
		audioManager = (AudioManager) MMFApplication.context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized AudioStreamManager getInstance() {
		if (instance == null) {
			instance = new AudioStreamManager();
		}
		return instance;
	}

	/**
	 * @return the stream type to speak on
	 */
	public synchronized int acquireStream(int volume, boolean allowDuck) {
		if (!acquired) {
			audioManager.requestAudioFocus(null, STREAM,
					allowDuck ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			previousVolume = audioManager.getStreamVolume(STREAM);
			acquiredOnHeadset = isHeadsetOn();
			audioManager.setStreamVolume(STREAM, volume * audioManager.getStreamMaxVolume(STREAM) / MAX_VOLUME_LEVEL, 0);
			acquired = true;
		}
		return STREAM;
	}

	public synchronized void releaseStream() {
		if (acquired) {
			audioManager.setStreamVolume(STREAM, previousVolume, 0);
			audioManager.abandonAudioFocus(null);
			acquired = false;
		}
	}

	/**
	 * @return true when the output changed (speaker / headset) since the stream was acquired
	 */
	public synchronized boolean shouldChangeStream() {
		return acquired && acquiredOnHeadset != isHeadsetOn();
	}

	private boolean isHeadsetOn() {
		return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
	}
}
