/*
 * Reads this build's configuration from the Android resources held in the static
 * MMFApplication.res: app, product and brand names, third-party keys, version data, logging limits
 * and flags. Each getter fetches its value again on every call and keeps no copy. Every getter
 * dereferences MMFApplication.res, so that field must be set before the first call.
 */
package com.velvadex.android.config;

import com.velvadex.android.R;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.MMFApplication;

/**
 * QA, Production config. Being used for Branding, Debug flags, etc..
 * For configuration, values are being brought from the app resources
 **/
public class AppConfig {

    public static String getAppName(){
        return MMFApplication.res.getString(R.string.app_name);
    }

    public static String getProductName() { return MMFApplication.res.getString(R.string.product_name); }

    public static String getBrandLink(){
        return "www."+MMFApplication.res.getString(R.string.site);
    }

    /**
     * Turns the same brand string that getBrandName returns into an int code through
     * Branding.convertBrandType.
     */
    public static int getBrand() {
        return Branding.convertBrandType(MMFApplication.res.getString(R.string.brand));
    }

    public static String getBrandName() {
        return MMFApplication.res.getString(R.string.brand);
    }

    /**
     * Read from a boolean resource, so each build variant can turn this flag on or off without a
     * code change.
     */
    public static boolean getForcePremium(){
        return MMFApplication.res.getBoolean(R.bool.forcePremium);
    }

    public static String getFacebookAppId(){
        return MMFApplication.res.getString(R.string.facebookAppId);
    }

    public static String getTwitterCallback(){
        return MMFApplication.res.getString(R.string.twitterCallbackScheme);
    }

    public static String getTwitterConsumerKey(){
        return MMFApplication.res.getString(R.string.twitterConsumerKey);
    }

    public static String getTwitterConsumerSecret(){
        return MMFApplication.res.getString(R.string.twitterConsumerSecret);
    }

    public static String getVersionName(){
        return MMFApplication.res.getString(R.string.versionName);
    }

    public static String getVersionHash(){
        return MMFApplication.res.getString(R.string.versionHash);
    }

    public static String getVersionStatusUrl(){
        return MMFApplication.res.getString(R.string.versionStatusUrl);
    }

    public static String getGoogleMapsApiKey(){
        return MMFApplication.res.getString(R.string.googleMapsApiKey);
    }

    public static String getStoreName() { return MMFApplication.res.getString(R.string.storeName); }

    public static String getLogLevel() {
        return MMFApplication.res.getString(R.string.logLevel);
    }

    public static int getLogSizeLimit() {

        // The size limit is stored as a string resource and parsed here, so "512" gives 512, while
        // an empty or non-numeric value throws NumberFormatException to the caller.
        return Integer.parseInt(MMFApplication.res.getString(R.string.logSize));
    }

    public static int getLogCountLimit() {
        // Parsed the same way as the size limit, and it throws NumberFormatException on a
        // non-numeric value.
        return Integer.parseInt(MMFApplication.res.getString(R.string.logCount));
    }

    public static String getSupportEmailAddress(){
        return MMFApplication.res.getString(R.string.supportEmailAddress);
    }

    public static boolean isDebug(){
        return MMFApplication.res.getBoolean(R.bool.debug);
    }

    public static String getRunSpotStationId(){
        return MMFApplication.res.getString(R.string.runSpotStationId);
    }
}
