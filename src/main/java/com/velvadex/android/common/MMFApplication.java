package com.velvadex.android.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.velvadex.android.config.AppConfig;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.gps.GpsManager;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.voice.VoiceFeedbackManager;

/**
 * The application: holds the context and resources every class reads, and the settings that
 * point the app at its servers.
 */
public class MMFApplication extends Application {

	public static Context context;
	public static Resources res;
	/**
	 * Base of the API (and tracker) URLs; null or empty for the production hosts.
	 */
	public static String apiEndpoint = null;
	/**
	 * Base of the mobile web URLs; null for the production host.
	 */
	public static String mowebEndpoint = null;
	/**
	 * NTP server of the start-up clock sync; null for the public pool.
	 */
	public static String ntpServer = null;
	/**
	 * Base (scheme and host) of the points-of-interest URLs; null for the production host.
	 */
	public static String poiEndpoint = null;

	private static String trackingInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		// first, MmfLogger, AppConfig and the data managers read these as they load
		context = getApplicationContext();
		res = getResources();

		UserInfo.init();
		updateTrackingInfo();
		// the timer's handler binds to the looper of the thread that creates it: the main thread
		RecordTimer.getInstance();
	}

	/**
	 * @return the label sent with the analytics events: app version and user
	 */
	public static String getTrackingInfo() {
		return trackingInfo;
	}

	public static void updateTrackingInfo() {
		trackingInfo = AppConfig.getVersionName() + "|" + (UserInfo.getIsLoggedIn() ? UserInfo.getUserId() : "guest");
	}

	/**
	 * Forgets the user and the web session (cookies of the sign-in pages).
	 */
	public static void logout(Activity activity) {
		UserInfo.logout();
		updateTrackingInfo();
		CookieSyncManager.createInstance(activity);
		CookieManager.getInstance().removeAllCookie();
	}

	/**
	 * Stops a running recording, the GPS, the sensors and the voice, and writes UserInfo out.
	 */
	public void exitApplication() {
		if (RecordTimer.isRecordingWorkout()) {
			VoiceFeedbackManager.getInstance().onStopWorkout();
			RecordTimer.getInstance().onStopRoute();
			StatsDataManager.getInstance().onStopRoute();
			SensorDataManager.getInstance().onStopRoute();
		}
		GpsManager.getInstance().stop();
		HwSensorController.disconnectAllSensors();
		UserInfo.releaseInstance();
	}
}
