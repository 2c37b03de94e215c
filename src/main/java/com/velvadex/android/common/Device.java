/*
 * Static helpers that report facts about the device: the mobile network operator, the default
 * locale, the build maker and model, and whether the phone is on a US network.
 */
package com.velvadex.android.common;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class Device {
	private static String carrier;
	
	/**
	 * Caches the operator name in a static field on the first call, so later calls ignore their
	 * Context. When no telephony service is returned, "unknown" is cached instead.
	 */
	public static String getCarrier(Context c) {
		if (carrier == null) {
			TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			carrier = telephonyManager == null ? "unknown" : telephonyManager.getNetworkOperatorName();
		}
		
		return carrier;
	}
	
	public static String getLocale() {
		return Locale.getDefault().toString();
	}
	
	public static String getLocaleName() {
		return Locale.getDefault().getDisplayName();
	}

	public static String getManufacturer() { 
		return android.os.Build.MANUFACTURER;
	}

	public static String getModel() {
		return android.os.Build.MODEL;
	}
	
	// true for the "Galaxy Nexus" and "SCH-I500" models
	public static boolean shouldUseWifi() {
		
		return (android.os.Build.MODEL.equalsIgnoreCase("Galaxy Nexus"))
				|| (android.os.Build.MODEL.equalsIgnoreCase("SCH-I500"));
	}
	
	 /**
	  * Uses the application-wide context rather than a passed one. The result is false only for a
	  * non-empty country code other than "us", in any letter case: "gb" gives false, while "" or
	  * "US" give true.
	  */
	 public static boolean inTheUS() {
	    	TelephonyManager tm = (TelephonyManager) MMFApplication.context.getSystemService(Context.TELEPHONY_SERVICE);
	    	boolean inTheUS = true; // default to US until proven otherwise
	    	if(tm != null) {
	    		String networkCountryCode = tm.getNetworkCountryIso();
	    		if(networkCountryCode != null && networkCountryCode.length() != 0 && !networkCountryCode.equalsIgnoreCase("us")) {
	    			inTheUS = false;
	    		}
	    	}
	    	return inTheUS;
	    }
}
