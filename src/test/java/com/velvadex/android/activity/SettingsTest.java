/*
 * Walks through the settings screen opened from the home screen, tapping list rows by title and
 * answering their dialogs. After each choice it checks where the choice was stored: UserInfo for
 * units, auto-pause and social posting, TireSize for the tire, VoiceSettingsDao for voice
 * feedback, and HwSensorController for the heart-rate sensor. The second test logs in, opens live
 * tracking from the dashboard's Live button and toggles it both ways.
 */
package com.velvadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvadex.android.R;
import com.velvadex.android.activity.format.DistanceFormat;
import com.velvadex.android.common.TireSize;
import com.velvadex.android.dal.settings.voice.FeedbackSettings;
import com.velvadex.android.dal.settings.voice.FeedbackType;
import com.velvadex.android.dal.settings.voice.VoiceSettings;
import com.velvadex.android.dal.settings.voice.VoiceSettingsDao;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.socialutils.SocialProviderFactory;
import com.velvadex.android.storage.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen and live tracking settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ScreenTestCase {

	@Test
	public void settingsStoreUnitsTireVoiceFeedbackAndConnectSensors() {
		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnSettings).performClick();
		Settings settings = next(dashboard, Settings.class);

		clickRow(settings, settings.getString(R.string.units));
		// Item 1 of the units dialog leaves English units.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(UserInfo.isEnglishUnits());
		clickRow(settings, settings.getString(R.string.tireSize));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, TireSize.getSelectedTire());
		clickRow(settings, settings.getString(R.string.autoPause));
		// Auto-pause is a plain toggle row: one tap, with no dialog, stores true.
		assertTrue(UserInfo.getUserInfoDataBoolean("useAutoPause"));
		clickRow(settings, settings.getString(R.string.postDuringWorkout, "twitter"));
		assertTrue(UserInfo.getSocialPostOnInterval(SocialProviderFactory.Provider.TWITTER, true));

		VoiceSettingsDao dao = new VoiceSettingsDao();
		// The voice row toggles, so its starting state is read first and the check below expects
		// the opposite.
		boolean spoken = dao.getVoiceSettings().getFeedbackEnabled();
		clickRow(settings, settings.getString(R.string.voiceFeedbackOn));
		clickRow(settings, settings.getString(R.string.feedbackEveryDistance));
		// Item 3 of the distance dialog is the 1000 m interval, which the row then shows through
		// DistanceFormat.
		shadowOf(dialog(settings, "FeedbackDistanceDialog")).clickOnItem(3);
		VoiceSettings voice = dao.getVoiceSettings();
		FeedbackSettings feedback = voice.getFeedbackSettings();
		// The nested feedback settings are refreshed through the dao before their type and
		// distance are read.
		dao.refresh(feedback);
		assertEquals(!spoken, voice.getFeedbackEnabled());
		assertEquals(FeedbackType.DISTANCE, feedback.getType());
		assertEquals(1000.0, feedback.getGoalDistanceMeters(), 1e-9);
		assertEquals(new DistanceFormat().format(1000), rowExtra(settings, settings.getString(R.string.feedbackEveryDistance)));

		String heartRate = HwSensorEnum.HEART_RATE.getName();
		clickRow(settings, heartRate);
		// The sensor state is read only after the work this tap queued on the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(HwSensorController.isSensorActive(HwSensorEnum.SENSOR_HEARTRATE));
		clickRow(settings, heartRate);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(HwSensorController.isSensorActive(HwSensorEnum.SENSOR_HEARTRATE));

		// Both rows are started from Settings itself, and next() takes each start in turn.
		clickRow(settings, settings.getString(R.string.pendingWorkouts));
		next(settings, PendingWorkouts.class);
		clickRow(settings, settings.getString(R.string.liveTracking));
		next(settings, LiveSettings.class);
	}

	@Test
	public void liveButtonTurnsLiveTrackingOn() {
		logIn();
		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnLive).performClick();
		LiveSettings live = next(dashboard, LiveSettings.class);
		// Live tracking is off for a fresh user store, and each tap on its row flips it.
		assertFalse(UserInfo.getLiveTracking());
		clickRow(live, live.getString(R.string.liveTracking));
		assertTrue(UserInfo.getLiveTracking());
		clickRow(live, live.getString(R.string.liveTracking));
		assertFalse(UserInfo.getLiveTracking());
	}
}
