/*
 * Gives the values that depend on the brand: texts, a drawable, ad site ids and the default
 * activity type. Most getters read MMFApplication.res on every call, while the five public text
 * fields are filled once, at class load, from AppConfig and the resources. Brand names are turned
 * into brand numbers without regard to case.
 */
package com.velvadex.android.common;

import android.graphics.drawable.Drawable;

import com.velvadex.android.R;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.config.AppConfig;

import java.util.Locale;

/**
 * The values that depend on the brand (R.string.brand). This build has one brand, "velvadex".
 * The fields are read from the resources when the class loads, so MMFApplication.res must be set
 * first.
 */
public class Branding {

	private static final String BRAND_VELVADEX = "velvadex";
	private static final int BRAND_TYPE_VELVADEX = 1;
	// workout activity "run"
	private static final int DEFAULT_ACTIVITY_TYPE = 16;

	public static String txtProductName = AppConfig.getProductName();
	public static String txtSiteName = AppConfig.getBrandLink();
	/**
	 * If res is still null here, class initialization throws ExceptionInInitializerError, and
	 * later uses of the class fail with NoClassDefFoundError.
	 */
	public static String txtBrandingTweetName = MMFApplication.res.getString(R.string.brandingTweetName);
	public static String txtCanonName = MMFApplication.res.getString(R.string.canonName);
	public static String txtConsumerKey = MMFApplication.res.getString(R.string.consumerKey);
	/**
	 * Holds only a drawable resource id; nothing is loaded here.
	 */
	public static int backgroundRes = R.drawable.common_background_dashboard;

	/**
	 * @return the brand number of the brand name; 0 for an unknown brand
	 */
	public static int convertBrandType(String brand) {
		// Case is ignored, so "VELVADEX" and "Velvadex" both give 1; null or any other name gives
		// 0.
		return BRAND_VELVADEX.equalsIgnoreCase(brand) ? BRAND_TYPE_VELVADEX : 0;
	}

	public static String getLiveTrackingIcon() {
		return MMFApplication.res.getString(R.string.liveTrackingIcon);
	}

	public static int getDefaultActivityType() {
		return DEFAULT_ACTIVITY_TYPE;
	}

	public static String getAdSiteId(MMFActivityWithAds.AD_KEY key) {
		// Joins the brand name, "_" and the constant's name in lower case, so a constant TOP gives
		// the brand name followed by "_top". Locale.US keeps the lower-casing the same on every
		// device locale.
		return AppConfig.getBrandName() + "_" + key.name().toLowerCase(Locale.US);
	}

	public static Drawable getRecordButtonBackground() {
		// The id is a color resource, which getDrawable returns as a ColorDrawable.
		return MMFApplication.res.getDrawable(R.color.recordButtonBackground);
	}

	public static CharSequence getRecordButtonText() {
		// getText keeps any styling of the string resource, which is why a CharSequence is
		// returned rather than a String.
		return MMFApplication.res.getText(R.string.dashboardRecord);
	}

	public static CharSequence getLogWorkoutBtnText() {
		return MMFApplication.res.getText(R.string.dashboardLogWorkout);
	}

	public static CharSequence getProfileText() {
		return MMFApplication.res.getText(R.string.dashboardProfile);
	}

	public static CharSequence getRoutesText() {
		return MMFApplication.res.getText(R.string.dashboardRoutes);
	}

	public static CharSequence getTrainingText() {
		return MMFApplication.res.getText(R.string.dashboardTraining);
	}

	public static CharSequence getFaqText() {
		return MMFApplication.res.getText(R.string.dashboardFaq);
	}

	public static CharSequence getNutritionText() {
		return MMFApplication.res.getText(R.string.dashboardNutrition);
	}

	public static CharSequence getSettingsText() {
		return MMFApplication.res.getText(R.string.dashboardSettings);
	}

	public static CharSequence getLiveText() {
		return MMFApplication.res.getText(R.string.dashboardLive);
	}

	public static CharSequence getFriendsText() {
		return MMFApplication.res.getText(R.string.dashboardFriends);
	}
}
