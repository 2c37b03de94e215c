/*
 * Drives spoken feedback through shadowed text-to-speech engines, starting each engine by hand
 * with its init listener. The workout test stores voice settings, an average heart rate and a
 * start time. It then expects the start phrase, a timed report after a time event, and after that
 * report is done, the ad. Two further tests cover the speech manager alone: an engine that fails
 * to start fails its queued phrase, and the language check shuts its engine down.
 */
package com.velvadex.android.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.velvadex.android.dal.settings.voice.FeedbackSettings;
import com.velvadex.android.dal.settings.voice.FeedbackType;
import com.velvadex.android.dal.settings.voice.VoiceSettings;
import com.velvadex.android.dal.settings.voice.VoiceSettingsDao;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.event.type.TimeEvent;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.time.NtpSystemTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VoiceFeedbackManagerTest {

	private VoiceFeedbackManager manager;
	/**
	 * This set records which engines have already been initialised, so each one gets its init
	 * callback only once.
	 */
	private final Set<TextToSpeech> inited = new HashSet<TextToSpeech>();

	/** Runs the main looper until the last engine has spoken the text, or fails after 5 s. */
	private String awaitSpoken(String expected) throws InterruptedException {
		String spoken = null;
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			// Set.add returns true only for an engine not seen before.
			if (tts != null && inited.add(tts)) {
				// the engine is ready
				shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			}
			spoken = (tts == null) ? null : shadowOf(tts).getLastSpokenText();
			if (spoken != null && spoken.contains(expected)) {
				return spoken;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("not spoken: " + expected + ", last: " + spoken);
	}

	@After
	public void tearDown() {
		if (manager != null)
			manager.onStopWorkout();
		// Clearing the singleton makes the next test build a fresh manager.
		VoiceFeedbackManager.testSetInstance(null);
	}

	@Test
	public void speaksStartThenTheEnabledStatsEachPeriodThenTheAd() throws Exception {
		VoiceSettingsDao dao = new VoiceSettingsDao();
		VoiceSettings voiceSettings = dao.getVoiceSettings();
		voiceSettings.setFeedbackEnabled(true);
		dao.save(voiceSettings);
		FeedbackSettings feedback = voiceSettings.getFeedbackSettings();
		dao.refresh(feedback);
		feedback.setType(FeedbackType.DURATION);
		// A duration feedback type with a 60 s goal, where only the duration and average heart
		// rate are enabled, limits the report to those two stats.
		feedback.setGoalDurationSec(60);
		feedback.setDistanceEnabled(false);
		feedback.setSplitsEnabled(false);
		feedback.setDurationEnabled(true);
		feedback.setAverageHeartRateEnabled(true);
		dao.save(feedback);
		// as SensorDataManager stores it
		UserInfo.setUserInfoDataString("avgHeartRate", "142");
		UserInfo.setVoiceFeedbackLastSec(0);
		SaveManager.updateLocalId();
		// A start time 3,725,000 ms ago is 3725 s, which is 1 hour 2 minutes 5 seconds.
		UserInfo.setUserInfoDataLong("startTimeMsec", NtpSystemTime.getInstance().currentTimeMillis() - 3725000L);

		VoiceFeedbackManager.testSetInstance(null);
		manager = VoiceFeedbackManager.getInstance();
		manager.onStartWorkout();
		assertEquals("Workout started.", awaitSpoken("started"));

		// A time event triggers the periodic report.
		DataEventBus.getInstance().dispatch(new TimeEvent());
		String spoken = awaitSpoken("Heart rate");
		assertTrue(spoken, spoken.contains("Time 1 hour 2 minutes 5 seconds."));
		assertTrue(spoken, spoken.contains("Heart rate 142 beats per minute."));

		// a user who is not premium hears the audio ad once the feedback is spoken
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Marking the report's utterance as done is what lets the ad follow it.
		shadowOf(tts).getUtteranceProgressListener().onDone(
				ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
		assertEquals("This workout is brought to you by Velvadex.", awaitSpoken("brought to you"));
	}

	@Test
	public void anEngineThatFailsToStartFailsTheQueuedPhrases() {
		final boolean[] failed = new boolean[1];
		TextToSpeechManager speech = new TextToSpeechManager();
		speech.speak("One", 5, new TextToSpeechManager.SpeakListener() {
			public void onSpeakSuccess() {
			}

			public void onSpeakFailed() {
				failed[0] = true;
			}
		});
		// An init error on the first engine fails the phrase that was waiting for it.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertTrue(failed[0]);

		// the failed phrase is not spoken by the next engine
		speech.speak("Two", 5);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Only "Two" is spoken, because the failed "One" was dropped from the queue.
		assertEquals("Two", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void theLanguageCheckShutsItsEngineDown() {
		final boolean[] answered = new boolean[1];
		new TextToSpeechManager().checkLanguageSupport(new TextToSpeechManager.LanguageSupportedCallback() {
			public void onLanguageIsSupported(boolean isSupported) {
				answered[0] = true;
			}

			public void onLanguageSupportedError() {
			}
		});
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The engine stays open until its init reports back.
		assertFalse(shadowOf(tts).isShutdown());
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answered[0]);
		// The engine shuts down once the language check has answered.
		assertTrue(shadowOf(tts).isShutdown());
	}
}
