/*
 * Static helpers shared across the app, with no instance state. Unit conversions for distance,
 * weight, height, pace and speed all derive from the private factors declared below. Duration and
 * clock formatters turn seconds, minutes or epoch milliseconds into text. Tolerant parsers return
 * 0 or the raw input and log to MmfLogger instead of throwing. The rest serialises locations,
 * projects map coordinates, builds dialogs, e-mail intents and layout params, and composes
 * social-post text from MMFApplication.res, UserInfo, Branding and WorkoutManager, so the
 * resource-backed calls only work once those globals are ready.
 */
package com.velvadex.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.velvadex.android.R;
import com.velvadex.android.config.AppConfig;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.socialutils.SocialConnect;
import com.velvadex.android.socialutils.SocialProviderFactory.Provider;
import com.velvadex.android.storage.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * LB_IN_A_KILO holds pounds per kilogram. kilosToLbs multiplies by it and lbsToKilos divides
     * by it.
     */
    private static float KM_IN_A_MI = 1.609344f;
    private static float LB_IN_A_KILO = 2.2046225f;
    /**
     * inchesToCm multiplies by this factor and cmToInches divides by it, so 10 inches gives 25.4
     * cm and back.
     */
    private static float CM_IN_A_INCH = 2.54f;
	public static final String TIME_FORMAT = "hh:mm:ss";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd hh:mm:ss";
	public static final String MMF_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Separates the five fields that locationToString writes and locationFromString splits; split
     * reads its argument as a regex, and "!" has no special meaning there, so it matches
     * literally.
     */
    public static final String LOCATIONDELIMITER = "!";

	public static final boolean DISPLAY_INTERSTITIAL_ADS = true;

	/**
	 * Request codes for getting result from startActivityForResult
	 */
	public static final int REQUEST_PROMO_CODE = 1;
	
	/**
	 * @return The string cut to at most maxChars characters, or null for null input
	 */
	public static String getTruncated(String txt, int maxChars) {
		if (txt!=null) {
			// The limit counts characters, not lines. Math.min keeps substring in range for
			// shorter text. maxChars must not be negative.
			return txt.substring(0, Math.min(txt.length(), maxChars));
		}
		return null;
	}
	
	/**
	 * @return Time string padded with zeros
	 */
	public static String pad (int n) {
        // Only values below 10 get a leading zero, so 7 gives "07" and 12 stays "12"; three-digit
        // values pass through unchanged.
        return (n >= 10) ? String.valueOf(n) : ("0" + String.valueOf(n));
	}
	
	/**
	 * Java Bytes are signed, so we take a byte and treat it as if it were
	 * unsigned.
	 * 
	 * @param b
	 *            The byte you want to treat as unsigned.
	 * @return An int between 0 and 255 that represents the byte given.
	 */
	public static int byteToUnsignedInt(byte b) {
		// The low seven bits keep their value, and the sign bit is added back as 128: for -1
		// (0xFF), 127 + 128 = 255; for -128 (0x80), 0 + 128 = 128.
		int ret = 0x7f & b;
		if ((0x80 & b) != 0) {
			ret += 128;
		}
		return ret;
	}
	
	/**
	 * Divides by KM_IN_A_MI, so 10 km gives about 6.214 miles; milesToKilometers is the inverse.
	 */
	public static float kmToMiles(float kilometers) {
        return kilometers / KM_IN_A_MI;
    }

    public static float milesToKilometers(float mi) {
        return mi * KM_IN_A_MI;
    }

    /**
     * The float and double overloads both scale by 1609.344 metres per mile, so 1 mile gives
     * 1609.344 m and metersToMiles reverses it.
     */
    public static float milesToMeters(float mi) {
        return KM_IN_A_MI * 1000 * mi;
    }

    public static double milesToMeters(double mi) {
        return KM_IN_A_MI * 1000 * mi;
    }

    public static float metersToMiles(float meters) {
        return meters / (KM_IN_A_MI * 1000);
    }

    public static double metersToMiles(double meters) {
        return meters / (KM_IN_A_MI * 1000);
    }

    /**
     * A pace per mile is divided by 1.609344 because a kilometre is shorter, so 8 min/mi gives
     * about 4.97 min/km.
     */
    public static float minPerMiToMinPerKm(float minPerMi) {
        return minPerMi / KM_IN_A_MI;
    }

    public static float kmToMeters(float km) {
        return 1000.0f * km;
    }

    public static double kmToMeters(double km) {
        return 1000 * km;
    }

    public static float kilosToLbs(float kilos) {
        return LB_IN_A_KILO * kilos;
    }

    public static double kilosToLbs(double kilos) {
        return LB_IN_A_KILO * kilos;
    }

    public static float lbsToKilos(float lbs) {
        return (lbs / LB_IN_A_KILO);
    }

    public static double lbsToKilos(double lbs) {
        return (lbs / LB_IN_A_KILO);
    }

    public static float cmToInches(float cm) {
        return cm / CM_IN_A_INCH;
    }

    public static float inchesToCm(int inches) {
        return inches * CM_IN_A_INCH;
    }

    /**
     * Multiplies by 12, treating the argument as feet whatever its name; 5 gives 60.
     */
    public static float ftToInches(float inches) {
        return 12f * inches;
    }

    /**
     * Pace conversions to seconds per metre: 8 min/mi is 480 s over 1609.344 m, about 0.298 s/m,
     * and 5 min/km is 300/1000 = 0.3 s/m.
     */
    public static double minPerMileToSecondsPerMeter(double minPerMiles) {
        return (minPerMiles * 60.0)/(KM_IN_A_MI*1000.0);
    }

    public static double minPerKilometerToSecondsPerMeter(double minPerKilometer) {
        return (minPerKilometer * 60.0)/(1000.0);
    }

    /**
     * Speed and seconds per metre are reciprocals: 10 km/h gives 3600/10000 = 0.36 s/m. A zero
     * speed divides by 0.0 and yields Infinity under double arithmetic rather than throwing.
     */
    public static double kilometersPerHourToSecondsPerMeter(double kilometersPerHour) {
        return 3600.0/(kilometersPerHour*1000.0);
    }

    public static double milesPerHourToSecondsPerMeter(double milesPerHour) {
        return 3600.0/(milesPerHour*KM_IN_A_MI*1000);
    }

    /**
     * Inverses of the speed conversions above: 0.36 s/m gives 3600/360 = 10 km/h, or about 6.21
     * mph.
     */
    public static double secondsPerMeterToMilesPerHour(double secondsPerMeter) {
        return 3600.0/(secondsPerMeter*KM_IN_A_MI*1000);
    }

    public static double secondsPerMeterToKilometersPerHour(double secondsPerMeter) {
        return 3600.0/(secondsPerMeter*1000);
    }

    /**
     * Scales seconds per metre up to a whole unit distance and divides by 60, so 0.3 s/m gives
     * 300/60 = 5 min/km.
     */
    public static double secondsPerMeterToMinutesPerKilometer(double secondsPerMeter) {
        return (secondsPerMeter * 1000)/60.0;
    }

    public static double secondsPerMeterToMinutesPerMile(double secondsPerMeter) {
        return (secondsPerMeter * KM_IN_A_MI * 1000)/60.0;
    }

    /**
     * Plain reciprocals, so 0.0 in either direction gives Infinity.
     */
    public static double metersPerSecondToSecondsPerMeter(double metersPerSecond) {
        return 1.0/metersPerSecond;
    }

    public static double secondsPerMeterToMetersPerSecond(double secondsPerMeter) {
        return 1.0/secondsPerMeter;
    }

    /**
     * Distance helpers using fixed factors: 1 ft is 0.3048 m and 1 m is about 3.2808 ft.
     */
    public static double ftToMeters(double ft) {
        return 0.3048f * ft;
    }

    public static float metersToCm(float m) {
        return (100 * m);
    }

    public static double metersToFt(double m) {
        return m * 3.2808399;
    }

    /**
     * meters to kilometers conversion
     */
    public static double metersToKM(double meters) {
        return meters / 1000.0;
    }

    public static float metersToKilometers(float meters) {
        return meters/1000.0f;
    }

    /**
     * 90000 ms gives 90000 / 60000 = 1.5 minutes.
     */
    public static float msecToMin(float msec) {
		return msec / (1000 * 60);
	}
	
	public static float minToHr(float min) {
		return min / 60f;
	}

    public static double minToSec(double min) {
        return min * 60;
    }
	
	/**
	 * A utility method to format the time-picker display in 01:23 format
	 */
	public static void updateTimeDisplay (EditText et, int hours, int minutes, int seconds) {
		// Hours and minutes are always zero-padded; passing -1 for seconds drops the last field,
		// so (1, 5, -1) gives "01:05" and (1, 5, 9) gives "01:05:09".
		StringBuilder sb = new StringBuilder();
		sb.append(pad(hours)).append(":").append(pad(minutes));
		if (seconds != -1) {
			sb.append(":").append(pad(seconds));
		}
		
		et.setText(sb);
	}
	
	/**
	 * The milliseconds are read as an instant in the device's default time zone, so the fields
	 * shown are that instant's hour of day, minute and second.
	 */
	public static void updateTimeDisplay(EditText et, long timeInMilliSec) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMilliSec);
		updateTimeDisplay(et, cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	/**
	 * Reads the same clock fields as the EditText overload, but hours are not padded, so 9:05:07
	 * comes out as "9:05:07".
	 */
	public static String getTimeString (long timeInMilliSec) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMilliSec);
		
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		
		StringBuilder sb = new StringBuilder();
		sb.append(hours).append(":").append(pad(minutes));
		if (seconds != -1) {
			sb.append(":").append(pad(seconds));
		}
		
		return sb.toString();
	}
	
	/**
	 * Formats a number of seconds as "1h, 05m, 20s"
	 */
	public static String secs2hms (long secs) {

		// The arithmetic treats the argument as whole seconds, e.g. 3920 gives "1h, 05m, 20s". The
		// cast to int applies to secs before the division.
		int hours = (int) secs / 3600;
		// Each step subtracts the larger units already taken, so minutes and seconds stay within 0
		// to 59.
		int minutes = (int)(secs - hours*3600)/60;
		int seconds = (int)(secs - hours*3600 - minutes*60);
		
		StringBuilder sb = new StringBuilder();
		sb.append(hours).append("h, ").append(Utils.pad(minutes))
			.append("m, ");
		if (seconds != -1) {
			sb.append(Utils.pad(seconds)).append("s");
		}
		
		return sb.toString();
	}

	/**
	 * Covert seconds to "hh:mm:ss"
	 */
	public static String secs2hhmmss(String secs) {
		// Null or empty input counts as 0 and gives "00:00". Text that will not parse is logged
		// and returned unchanged.
		try{
			long longSecs = isEmpty(secs)?0:Long.parseLong(secs);
			return secs2hhmmss(longSecs);
		}catch(Exception ex){
			MmfLogger.error("Convertion exception", ex);
			return secs;
		}
	}
	
	/**
	 * Covert seconds to "hh:mm:ss"
	 */
	public static String secs2hhmmss(long secs) {
		// Minutes and hours are derived before the remainders are taken: 3725 gives min 62, hrs 1,
		// then sec 5 and min 2, so "01:02:05". The hour field appears only when non-zero, so 125
		// gives "02:05".
		long hrs, min, sec;
		sec = secs;
		min = sec/60;
		hrs = min/60;
		sec %= 60;
		min %= 60;
		return  (hrs > 0) ? ((hrs < 10) ? "0" : "") + hrs + ":" + ((min < 10) ? "0" : "") + min + ":" + ((sec < 10) ? "0" : "") + sec
		: ((min < 10) ? "0" : "") + min + ":" + ((sec < 10) ? "0" : "") + sec;
	}
	
	/**
	 * Same layout as secs2hhmmss, but parsed with Integer.parseInt, so a value beyond int range
	 * throws, is logged, and the input string comes back unchanged; 3725 gives "01:02:05".
	 */
	public static String secs2hhmmssExt(String secs) {
		try{
			long longSecs = isEmpty(secs)?0:Integer.parseInt(secs);
			int min = (int) (longSecs/60);
			int hrs = min/60;
			int sec = (int) (longSecs%60);
			min %= 60;
			return ((hrs==0)?"":((hrs < 10) ? "0" : "") + hrs + ":")
					+ ((min < 10) ? "0" : "") + min + ":"
					+ ((sec < 10) ? "0" : "") + sec;
		}catch(Exception ex){
			MmfLogger.error("Convertion exception", ex);
			return secs;
		}
	}

	/**
	 * Whole minutes come from truncation and seconds from the fractional part: 2.75 gives mins 2,
	 * (int) 165.0 % 60 = 45, so "02:45".
	 */
	public static String mins2mmss(float floatMinutes) {
		String result = null;
		try {
			int mins = (int) floatMinutes;
			int sec = ((int) (floatMinutes * 60)) % 60;
			result = ((mins < 10) ? "0" : "") + mins + ":"
					+ ((sec < 10) ? "0" : "") + sec;
		} catch (Exception ex) {
			MmfLogger.error("Convertion exception", ex);
			result = "0:00";
		}
		return result;
	}

	/**
	 * Turns "m:ss" into spoken words: minutes are included only when above zero, and the resource
	 * used depends on whether each count is above one. "2:30" gives "2 " + minuteFull + " 30 " +
	 * secondsFull, while "0:01" gives " 1 " + second, with a leading space.
	 */
	public static String getVoiceTimeFromMMSS(String mmss) {
		String result = "";
		if (isEmpty(mmss)) {
			return result;
		}
		String[] st = mmss.split(":");

		try {
			// Input without a colon has no st[1]; the resulting index exception falls to the
			// generic catch and yields "".
			int min = Integer.parseInt(st[0]);
			int sec = Integer.parseInt(st[1]);

			if (min > 0) {
				result = min + " ";

				if (min > 1) {
					result += MMFApplication.res
							.getString(R.string.minuteFull);

				} else {
					result += MMFApplication.res.getString(R.string.minutes);
				}
			}

			result += " " + sec + " ";

			if (sec > 1) {
				result += MMFApplication.res.getString(R.string.secondsFull);
			} else {
				result += MMFApplication.res.getString(R.string.second);
			}

		} catch (NumberFormatException e) {

			MmfLogger.warn("NumberFormatException when parse time for voice feedback.", e);
			result = "";

		} catch (Exception e) {
			MmfLogger.error("Failed to parse time for voice feedback.", e);
			result = "";
		}
		return result;
	}
	/**
	 * A utility method to format the time-picker display in 1:23 format
	 */
	public static void updateTimeDisplay(TextView tv, int hours, int minutes, int seconds) {
		
		// Unlike the EditText overload, the hour is not padded, giving "1:05:09".
		StringBuilder sb = new StringBuilder();
		sb.append(hours).append(":").append(Utils.pad(minutes));
		if (seconds != -1) {
			sb.append(":").append(Utils.pad(seconds));
		}
		
		tv.setText(sb);
	}
	
	/**
	 * Empty parts count as 0, but non-numeric parts throw NumberFormatException to the caller.
	 * ("1", "2", "3") gives (3600 + 120 + 3) * 1000 = 3723000.
	 */
	public static long convertToMilliseconds(String hours,String mins,String secs)
	{
		Long h = isEmpty(hours)?0:Long.parseLong(hours);
		Long m = isEmpty(mins)?0:Long.parseLong(mins);
		Long s = isEmpty(secs)?0:Long.parseLong(secs);
		return (((h*3600) + (m*60) + s ) * 1000) ;
 		
	}
	
	/**
	 * Null or empty input returns 0 without logging; unparsable text is logged and also gives 0,
	 * so a result of 0 does not show which case happened. The Int, Float and Double versions below
	 * follow the same rule.
	 */
	public static long strToLong(String str){
		try {
			if(!isEmpty(str)) return Long.parseLong(str); 
		} catch (Exception e) {
			MmfLogger.error("Convertion exception", e);
		}
		return 0;
	}
	
	public static int strToInt(String str){
		try {
			if(!isEmpty(str)) return Integer.parseInt(str); 
		} catch (Exception e) {
			MmfLogger.error("Convertion exception", e);
		}
		return 0;
	}
	
	public static float strToFloat(String str){
		try {
			if(!isEmpty(str)) return Float.parseFloat(str); 
		} catch (Exception e) {
			MmfLogger.error("Convertion exception", e);
		}
		return 0f;
	}
	
	public static double strToDouble(String str){
		try {
			if(!isEmpty(str)) return Double.parseDouble(str); 
		} catch (Exception e) {
			MmfLogger.error("Convertion exception", e);
		}
		return 0;
	}
	
	/**
	 * Writes latitude!longitude!time!accuracy!provider, for example "51.5!-0.12!1000!5.0!gps", the
	 * order locationFromString expects.
	 */
	public static String locationToString(Location location) {
    	StringBuilder sb = new StringBuilder();
        sb.append(location.getLatitude()).append(LOCATIONDELIMITER).append(location.getLongitude()).append(LOCATIONDELIMITER).append(location.getTime());
        sb.append(LOCATIONDELIMITER).append(location.getAccuracy()).append(LOCATIONDELIMITER).append(location.getProvider());
    	return sb.toString();
    }
	
	//return null if failed
    public static Location locationFromString(String lStr) {
    	// Returns null for null or empty input, and for any parse failure.
    	Location location = null;
    	try{
	    	if(!isEmpty(lStr)){
	    		// Fields are read by position. Fewer than two fields, or a bad latitude or
	    		// longitude, throws into the catch and gives null. Missing time or accuracy fields
	    		// are simply left unset.
	    		String[] split = lStr.split(Utils.LOCATIONDELIMITER);
	    		
	    		// With no fifth field, the provider defaults to GPS_PROVIDER.
	    		location = new Location((split.length>=5)?split[4]:LocationManager.GPS_PROVIDER); 
	    		location.setLatitude(Double.parseDouble(split[0]));
	    		location.setLongitude(Double.parseDouble(split[1]));
	    		if (split.length >= 3) {
	    			location.setTime(strToLong(split[2]));
	    		}
	    		if (split.length >= 4) {
	    			location.setAccuracy(strToFloat(split[3]));
	    		}
	    	}
    	}catch(Exception e){
    		MmfLogger.error("Convertion exception from "+lStr, e);
    		location = null;
    	}
    	return location;
    }
    
    /**
     * GeoPoint stores micro-degrees, so 51.5 becomes 51500000; the int cast truncates toward zero.
     */
    public static GeoPoint locToGeoPoint (Location loc) {
		int geoLat = (int) (loc.getLatitude() * 1E6);
		int geoLong = (int) (loc.getLongitude() * 1E6);
		
		return new GeoPoint(geoLat, geoLong);
	}
	
	/**
	 * Relies on the map's current projection, so the result changes as the map pans or zooms.
	 */
	public static Point geoToViewPoint (GeoPoint geo, MapView mapView) {
	
		return mapView.getProjection().toPixels(geo, null);
	}
	
	public static Point locToViewPoint (Location loc, MapView mapView) {
		
		return geoToViewPoint(Utils.locToGeoPoint(loc), mapView);
	}
	
	/**
	 * Separates minutes and seconds with a dot, not a colon: 3725 s gives "1:02.05".
	 */
	public static String secondsToTimeStr(long totalSecs) {
		long hours = totalSecs / 3600;
	    long minutes = (totalSecs / 60) % 60;
	    long seconds = totalSecs % 60;
	    return String.format("%d:%02d.%02d", hours, minutes, seconds);
	}
	
	/**
	 * Hours are dropped by the % 60 on minutes, so 3725 s gives "02:05", not "62:05".
	 */
	public static String secondsToMinSecStr(long totalSecs) {
		long minutes = (totalSecs / 60) % 60;
	    long seconds = totalSecs % 60;
	    return String.format("%02d:%02d", minutes, seconds);
	}
	
	/**
	 * Capitalize first letter
	 */
	public static String capitalize(String src) {
		// Null or empty gives ""; only the first char is upper-cased, so "run" gives "Run".
		return !isEmpty(src)?(Character.toUpperCase(src.charAt(0)) + src.substring(1)):"";
	}

	/**
	 * Converts a geo point to pixel coordinates in the map view, using the
	 * current map center and span
	 */
	public static Point getPixelXY(MapView map, GeoPoint loc) {
		// A linear approximation from the visible span, not the map projection. Integer division
		// means the span in micro-degrees must be at least the view size in pixels, or a per-pixel
		// factor is 0 and the division throws ArithmeticException; the view must also be laid out
		// with non-zero size.
		int pxY, pxX;
	  
      int zoomSpanHeight = map.getHeight();
      int zoomSpanWidth = map.getWidth();
      int latSpanInMicro = map.getLatitudeSpan();
      int lonSpanInMicro = map.getLongitudeSpan();
      GeoPoint gpC = map.getMapCenter();
      // For example, a width of 400 px and a longitude span of 4000000 give 10000 micro-degrees
      // per pixel.
      int microDegreePerPixelLongitude = lonSpanInMicro / zoomSpanWidth;
      int microDegreePerPixelLatitude = latSpanInMicro / zoomSpanHeight;
      int centerScreenX = zoomSpanWidth / 2;
      int centerScreenY = zoomSpanHeight / 2;
      // A point east of the centre has a larger longitude, so the bracket is negative and x grows:
      // 50000 micro-degrees east gives 200 + 5 = 205.
      pxX = centerScreenX - ((gpC.getLongitudeE6() - loc.getLongitudeE6()) / microDegreePerPixelLongitude);
      // Screen y grows downward while latitude grows northward, so a point south of the centre
      // gives a positive difference and a larger y.
      pxY = centerScreenY + ((gpC.getLatitudeE6() - loc.getLatitudeE6()) / microDegreePerPixelLatitude);
      
      return new Point(pxX, pxY);
	} 

	/**
	 * Factories for new RelativeLayout params in the four combinations of FILL_PARENT and
	 * WRAP_CONTENT, width first.
	 */
	public static RelativeLayout.LayoutParams relativeLayoutFillParent() {
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	}
	
	public static RelativeLayout.LayoutParams relativeLayoutWrapContent () {
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}
	
	public static RelativeLayout.LayoutParams relativeLayoutFillParent_WrapContent() {
		return new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	public static RelativeLayout.LayoutParams relativeLayoutWrapContent_FillParent () {
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.FILL_PARENT);
	}


    /**
     * Null check utility method
     */
    public static boolean isEmpty(String value){
        // Only null or zero length count as empty; a string of spaces does not.
        return value==null || value.length()==0;
    }

    /**
     * Null check utility method
     */
    public static boolean isEmpty(Object[] array){
        return array==null || array.length==0;
    }

    /**
     * Recursively searches the JSON for the given key (case-insensitive) and
     * returns its value, or an empty string if it is not found
     */
    public static String parseProfilesJson(String key, String the_json) {
        String val = "";

        try {
            JSONObject myjson = new JSONObject(the_json);
            JSONArray nameArray = myjson.names();
            // an empty object has no names
            if (nameArray == null) {
                return val;
            }
            // toJSONArray returns the values in the same order as nameArray, so index i pairs each
            // key with its value.
            JSONArray valArray = myjson.toJSONArray(nameArray);
            // Depth-first search in key order: a case-insensitive key match returns that value at
            // once. Otherwise the value is parsed as a nested object, so {"a":{"Key":"v"}}
            // searched for "key" gives "v".
            for (int i = 0; i < valArray.length(); i++) {
                if(nameArray.getString(i).equalsIgnoreCase(key)){
                    return valArray.getString(i);
                }else{
                    // Values that are not JSON objects, such as numbers, plain strings or arrays,
                    // make the recursive constructor throw a JSONException. That call then returns
                    // "", so the search does not go into arrays.
                    val = parseProfilesJson(key, valArray.getString(i));
                    if(!isEmpty(val)) break;
                }
            }

        } catch (JSONException e) {
        }
        return val;
    }

    /**
     * Convert height into feet and inches
     */
    public static String[] getHeightString(String strHeight) {

        // The input is a total height in inches: "70" gives {"5", "10"}. Empty input leaves both
        // slots null, and non-numeric input throws NumberFormatException.
        String[] friendlyHeight = new String[2];

        if (!isEmpty(strHeight)) {
            int heightFt = Integer.parseInt(strHeight) / 12;
            int heightInch = Integer.parseInt(strHeight) % 12;

            friendlyHeight[0] = String.valueOf(heightFt);
            friendlyHeight[1] = String.valueOf(heightInch);
        }

        return friendlyHeight;
    }

    /**
     * Get formatted weight
     */
    public static String getWeightStringValue(float weight) {
        // The weight is taken in pounds and truncated to whole units: 180 gives "180" plus the
        // pounds label, or (int) 81.6 = "81" plus the kilogram label. Zero or less gives "".
        return (weight > 0) ? (UserInfo.isEnglishUnits() ? String.format("%d %s", (int) weight,
                MMFApplication.res.getString(R.string.pounds)) : String.format("%d %s",
                (int) Utils.lbsToKilos(weight), MMFApplication.res.getString(R.string.kilogram))) : "";
    }
    /**
     * Convert height to format required by users
     */
    public static String getHeightStringValue(String strHeight) {

        // The input is total inches: "70" gives 5'10" in English units, or (int) 177.8 = "177"
        // plus the centimetre label. Any failure is logged and gives "".
        String friendlyHeight = "";

        try {
            if (!isEmpty(strHeight)) {
                int height = Integer.parseInt(strHeight) ;

                if (UserInfo.isEnglishUnits())
                    friendlyHeight = String.valueOf(height / 12) + "'" + String.valueOf(height % 12) + "\"";
                else {
                    int heightCm = (int) Utils.inchesToCm(height);
                    friendlyHeight = String.valueOf(heightCm) + " " + MMFApplication.res.getString(R.string.centimeter);
                }
            }
        } catch (Exception ex) {
            MmfLogger.error("Problem converting height " + strHeight, ex);
        }
        return friendlyHeight;
    }
    /**
     * Convert gender to friendly string
     */
    public static String getGenderString(char gender) {
        // Only lower-case 'm' and 'f' match; any other char, including 0, maps to the pleaseSelect
        // text.
        return (gender == 'm') ? MMFApplication.res.getString(R.string.male)
                : (gender == 'f') ? MMFApplication.res.getString(R.string.female) : MMFApplication.res
                .getString(R.string.pleaseSelect);
    }

    /**
     * Convert gender to friendly string
     */
    public static String getGenderString(String gender) {
        // Lower-cases just the first char, so "Male" and "m" both give the male string; null or
        // empty passes char 0 and gets pleaseSelect.
        return !isEmpty(gender)?getGenderString(gender.toLowerCase().charAt(0)):getGenderString((char)0);
    }
    
    /**
     * Create simple alert window
     */
    public static AlertDialog getAlertWindow(String title, String message, Context context) {
    	// The default listener only dismisses the dialog when its button is tapped.
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        };
        return getAlertWindow(title, message, context, listener);
    }
	    
    public static AlertDialog getAlertWindow(String title, String message, Context context, DialogInterface.OnClickListener listener) {
        // The dialog is created with one neutral button labelled with the ok string, but it is not
        // shown; the caller must call show().
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.ok), listener);
        return dialog;
    }

    /**
     * Send e-mail message
     * @param c - application context
     * @param subject - message subject
     * @param body - message body
     * @param to - To: field (single or multiple addresses)
     * @param cc - Cc: field (single or multiple addresses)
     * @param bcc - Bcc: field (single or multiple addresses)
     */
    public static void sendEmail(Context c, String subject, String body, String to, String cc, String bcc) {
        // Builds a mailto URI whose fields go into query parameters, which Uri.Builder encodes.
        // Null fields are left out. startActivity throws ActivityNotFoundException if no app
        // handles ACTION_SENDTO.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("mailto");


        if (to != null) uriBuilder.appendQueryParameter("to", to);
        if (cc != null) uriBuilder.appendQueryParameter("cc", cc);
        if (bcc != null) uriBuilder.appendQueryParameter("bcc", bcc);
        if (subject != null) uriBuilder.appendQueryParameter("subject", subject);
        if (body != null) uriBuilder.appendQueryParameter("body", body);
        
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
        intent.setData(uriBuilder.build());
        
        c.startActivity(intent);
    }

    /**
     * Send e-mail message with attachment
     * @param context - application context
     * @param subject - message subject
     * @param body - message body
     * @param to - To: field (comma separated addresses)
     * @param cc - Cc: field (comma separated addresses)
     * @param bcc - Bcc: field (comma separated addresses)
     * @param filePath     - email attachment path
     */
    public static void sendEmailWithAttachment(Context context, String subject, String body, String to, String cc, String bcc, String filePath) {

        Intent it = new Intent(Intent.ACTION_SEND);

        it.setType("plain/text");

        // Addresses are split on commas with no trimming, so "a, b" yields "a" and " b".
        if (to != null) it.putExtra(android.content.Intent.EXTRA_EMAIL, to.split(","));
        if (cc != null) it.putExtra(android.content.Intent.EXTRA_CC, cc.split(","));
        if (bcc != null) it.putExtra(android.content.Intent.EXTRA_BCC, bcc.split(","));
        if (subject != null) it.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (body != null) it.putExtra(android.content.Intent.EXTRA_TEXT, body);
        // A plain path is turned into a file URI by prefixing the file scheme. The intent goes
        // through a chooser titled with the sendMail string.
        if (filePath != null) it.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));

        context.startActivity(Intent.createChooser(it, context.getString(R.string.sendMail)));
    }


	/**
     * Deep file deletion utility method
     * @param dir - directory to be deleted recursively
     */
    public static void deleteDir(File dir) {
        // Children are deleted depth-first before the directory itself, because File.delete fails
        // on a non-empty directory.
        if (dir.isDirectory()) {
     String[] children = dir.list();
     for (int i=0; i<children.length; i++) {
         deleteDir(new File(dir, children[i]));
     }
 }

 // The directory is now empty so delete it
 if (!dir.delete()){
	 // A failed delete is only logged; the method neither throws nor reports it, and the remaining
	 // siblings are still processed.
	 MmfLogger.warn("Could not delete file "+dir.getAbsolutePath());
 }
    }

    /**
     * Set zoom level matching the location accuracy
     */
    public static void setMapZoom(MapController mc, float horizontalAccuracy) {
  	  	  
      // The first matching threshold wins, so 450 m gives zoom 13 and 30 m gives 17. Exactly 0 is
      // checked before the final else, so it gets 14 instead of 17; negative values get 17.
      if (horizontalAccuracy > 600) mc.setZoom(4);
      else if (horizontalAccuracy > 500) mc.setZoom(10);
      else if (horizontalAccuracy > 350) mc.setZoom(13);
      else if (horizontalAccuracy > 180) mc.setZoom(14);
      else if (horizontalAccuracy > 90) mc.setZoom(15);
      else if (horizontalAccuracy > 40) mc.setZoom(16);
	  else if (horizontalAccuracy == 0)	mc.setZoom(14);
      else mc.setZoom(17);
    }

    /**
     * Returns description of the effort level by type
     */
    public static String getStringForEffortType(int effortId) {
        // The id is used directly as an array index, so it must be within the resource array's
        // bounds; the same holds for getStringForFeltType.
        CharSequence[] effortArray = MMFApplication.res.getTextArray(R.array.workoutEffortArray);
        return (String) effortArray[effortId];
    }

    public static String getStringForFeltType(int feltId) {
        CharSequence[] itemArray = MMFApplication.res.getTextArray(R.array.workoutItemArray);
        return (String) itemArray[feltId];
    }


	public static String getDistanceText(double mDistanceMeters, boolean isEnglish) {
		String unit;
		if (isEnglish) {
			unit = MMFApplication.res.getString(R.string.mile);
		} else {
			unit = MMFApplication.res.getString(R.string.km);
		}
		// Formats with two decimals and appends the unit text directly: 1609.344 m in English
		// units gives "1.00" followed by the mile string.
		return String.format("%4.2f%s", (isEnglish ? Utils.metersToMiles(mDistanceMeters) : Utils.metersToKM(mDistanceMeters)), unit);
	}

	public static String getPace(double mDistanceMeters, float secondsElapsed, boolean isEnglish) {
		String pace;
		if (mDistanceMeters <= 0) {
			pace = "";
		} else {
			// Seconds per mile or per km, rounded, then split into m:ss: 5000 m in 1500 s metric
			// gives 1500 / 5 = 300, so "5:00".
			int secondsPerUnitDistance = (int) Math.round(secondsElapsed / (isEnglish ? Utils.metersToMiles(mDistanceMeters) : Utils.metersToKM(mDistanceMeters)));
			pace = String.format("%d:%02d", (secondsPerUnitDistance / 60), secondsPerUnitDistance % 60);
		}
		return pace;
	}

	public static String getPaceText (double mDistanceMeters, int elapsed, boolean isEnglish) {
		String s;
		// Only exactly zero gives NA; a negative distance goes through, getPace returns "", and
		// just the unit text is left.
		if (mDistanceMeters == 0) {
			s = MMFApplication.res.getString(R.string.NA);
		} else {
			String unit;
			if (isEnglish) {
				unit = MMFApplication.res.getString(R.string.workoutPaceMi);
			} else {
				unit = MMFApplication.res.getString(R.string.workoutPaceKm);
			}
			s = String.format("%s%s", (Utils.getPace (mDistanceMeters, elapsed, isEnglish)), unit);
		}
		return s;
	}
	public static String getSpeed(double mDistanceMeters, float secondsElapsed, boolean isEnglish) {
		String speed;
		if (secondsElapsed <= 0) {
			speed = "";
		} else {
			// Distance per hour with two decimals: 5000 m in 1500 s metric gives 3600 * 5 / 1500 =
			// "12.00".
			speed =  String.format("%4.2f", (3600.0 * (isEnglish ? Utils.metersToMiles(mDistanceMeters) : Utils.metersToKM(mDistanceMeters)) / secondsElapsed));
		}
		return speed;
	}

	/**
	 * As with getPaceText, only exactly zero elapsed gives NA; a negative value gets "" from
	 * getSpeed, followed by the unit.
	 */
	public static String getSpeedText (double mDistanceMeters, int elapsed, boolean isEnglish) {
		String s;
		if (elapsed == 0) {
			s = MMFApplication.res.getString(R.string.NA);
		} else {
			String unit;
			if (isEnglish) {
				unit = MMFApplication.res.getString(R.string.workoutMph);
			} else {
				unit = MMFApplication.res.getString(R.string.workoutKph);
			}
			s = String.format("%s%s", (Utils.getSpeed(mDistanceMeters, elapsed, isEnglish)), unit);
		}
		return s;
	}
	/**
	 * Returns image link
	 */
	public static String getImgLink(final String id){
		// A non-empty id is substituted, as is, as the route key in a fixed route-thumbnail URL;
		// otherwise the link points at the static live-tracking icon from Branding.
		if(id!=null && id.length()>0){
			return String.format("http://www.route-images.example/api/3.1/routes/view_route_image?route_key=%s&thumbnail_flag=1&width=180&height=180&dpi=50&line_width=80&distance_between_markers=1609.344&max_distance_markers=13&line_opacity=204&route_markers_flag=1&distance_markers_flag=1",id);
		}else{
			return String.format("http://static.route-images.example/d/facebook/assets/%s",Branding.getLiveTrackingIcon());
		}
	}
	/**
	 * Returns web link of the workout
	 */
	public static String getWebLink(final String id){
		// A null or empty id falls back to the user's profile link.
		return ((id!=null && id.length()>0)?String.format("http://%s/workout/%s",Branding.txtSiteName,id):getProfileLink());
	}
	/**
	 * Return live tracking picture
	 */
    public static String getLiveTrackingImg(){
    	return String.format("http://static.route-images.example/d/facebook/assets/%s", Branding.getLiveTrackingIcon());
	}
	/**
	 * Returns live tracking link
	 */
	public static String getLiveTrackingLink() {
		// Built from the branded site name and the current user name read from UserInfo.
		return String.format("http://%s/profile/%s/live",Branding.txtSiteName, UserInfo.getUserName());
	}
	/**
	 * Returns profile link
	 */
	public static String getProfileLink(){
		return String.format("http://%s/profile/%s",Branding.txtSiteName,UserInfo.getUserName());
	}
	/**
	 * Returns appropriate string resource depending on the given status and provider
	 */
	public static String getPostMessage (Provider provider, WorkoutStatus workoutStatus) {
		int resId = -1;
		// Each of the four statuses has its own branch; within it, FACEBOOK and TWITTER get their
		// own templates and every other provider gets the default template.
		switch(workoutStatus){
			case STARTED:
				if (provider == Provider.FACEBOOK) {
					resId = R.string.postFbWorkoutStarted;
				} else if (provider == Provider.TWITTER) {
					resId = R.string.postTweetWorkoutStarted;
				} else {
					resId = R.string.postDefaultWorkoutStarted;
				}
				break;
			case IN_PROGRESS:
				if (provider == Provider.FACEBOOK) {
					resId = R.string.postFbWorkoutInprogress;
				} else if (provider == Provider.TWITTER) {
					resId = R.string.postTweetWorkoutInprogress;
				} else {
					resId = R.string.postDefaultWorkoutInprogress;
				}
				break;
			case COMPLETED:
				if (provider == Provider.FACEBOOK) {
					resId = R.string.postFbWorkoutCompleted;
				} else if (provider == Provider.TWITTER) {
					resId = R.string.postTweetWorkoutCompleted;
				} else {
					resId = R.string.postDefaultWorkoutCompleted;
				}
				break;
			case DONE:
				if (provider == Provider.FACEBOOK) {
					resId = R.string.postFbWorkoutDone;
				} else if (provider == Provider.TWITTER) {
					resId = R.string.postTweetWorkoutDone;
				} else {
					resId = R.string.postDefaultWorkoutDone;
				}
				break;
		}
		
		return ((resId>=0)?MMFApplication.res.getString(resId):"");
	}
	/**
	 * Live tracking string
	 */
	public static String getLiveTracking(WorkoutStatus workoutStatus){
		// Appended only while a workout is STARTED or IN_PROGRESS and the user has live tracking
		// enabled. The leading space lets it follow the main message, and the link fills the
		// liveTrackMe resource.
		return (workoutStatus==WorkoutStatus.STARTED || workoutStatus == WorkoutStatus.IN_PROGRESS)&& UserInfo.getLiveTracking()?
				" "+MMFApplication.res.getString(R.string.liveTrackMe, getLiveTrackingLink()):"";
	}
	/**
	 * Returns appropriate branding text depending on the given provider
	 */
	public static String getBrandingText(Provider provider){
		String brandingText;
		
		// TWITTER gets the tweet branding name; every other provider gets the product name.
		switch(provider){
			case TWITTER:
				brandingText = Branding.txtBrandingTweetName;
				break;
			default:
				brandingText = Branding.txtProductName;
		}
		
		return brandingText;
	}
	/**
	 * The arguments must keep this order, since the "appDescription" text
	 * resource expects them in it.
	 * 
	 * Returns the basic app description, including the product name from Branding.
	 */
	public static String getAppDescription()
	{
		return MMFApplication.res.getString(R.string.appDescription, Branding.txtProductName, Branding.txtProductName, "");
	}
	/**
	 * Builds the post message for the given workout status and provider
	 */
    public static String getWorkoutStatusMessage(WorkoutStatus workoutStatus, Provider provider,
			String type, float mDistanceMeters, int secondsElapsed) {

		// Passes the float distance as a double to the eight-argument overload, together with the
		// verbs and hashtags of WorkoutManager's saved workout activity.
		final WorkoutActivity savedWorkoutActivity = WorkoutManager.getSavedWorkoutActivity();

		return getWorkoutStatusMessage(workoutStatus, provider,
									   type, mDistanceMeters, secondsElapsed,
									   savedWorkoutActivity.getVerbPresent(), savedWorkoutActivity.getVerbPast(), savedWorkoutActivity.getHashTags());
	}

	/**
	 * Builds the post message for the given workout status and provider
	 */
    public static String getWorkoutStatusMessage(WorkoutStatus workoutStatus, Provider provider,
			String type, double mDistanceMeters, int secondsElapsed, 
			String verbPresent, String verbPast, String hashTags) {

        // Distance, pace and speed are all formatted in the unit system stored in UserInfo.
        boolean isEnglish = UserInfo.isEnglishUnits();
		final String branding = Utils.getBrandingText(provider);
		final String distance = Utils.getDistanceText(mDistanceMeters, isEnglish);
		final String speedPace = Utils.getPaceText(mDistanceMeters, secondsElapsed, isEnglish); //it is seconds/mile or seconds/km (i.e. pace not speed)
		final String speed = Utils.getSpeedText(mDistanceMeters, secondsElapsed, isEnglish);
		
		// The template depends on both provider and status, and any live-tracking sentence is
		// joined on before formatting, so the two parts are formatted together.
		String message = Utils.getPostMessage(provider, workoutStatus);
		
		String liveTracking = Utils.getLiveTracking(workoutStatus);
		
		final String fullMessage = message + liveTracking;

		// A template can reach these values only by their place in this list: branding, type,
		// distance, elapsed hh:mm:ss, pace, speed, the current Calendar for date conversions, then
		// the two verbs and the hashtags. Reordering them changes what every template receives.
		return String.format(fullMessage,
				branding,
				type,
				distance,
				Utils.secs2hhmmss(secondsElapsed),
				speedPace,
				speed,
				Calendar.getInstance(),
				verbPresent,
				verbPast,
				hashTags);
		}
    /**
     * Returns AM/PM depending on the given hour (24h)
     */
    public static String getAmPm(int curHour) {
    	// Hours 12 through 24 count as pm and everything else as am, both lower-cased: 13 gives pm
    	// and 0 gives am.
    	return ((curHour >= 12) && (curHour <= 24))?MMFApplication.res.getString(R.string.pm).toLowerCase():MMFApplication.res.getString(R.string.am).toLowerCase();
	}
    
    /**
     * Returns title for social connection
     */
    public static String getSocialTitle(Provider provider) {
        // Capitalizes the provider name from SocialConnect for use as a title.
        return capitalize(SocialConnect.getInstance().getProviderString(provider));
    }

    /**
     * Returns "Connected" or "Not Connected" depending on the social status
     */
    public static String getSocialText(Provider provider) {
    	// Chooses the connected or notconnected label from SocialConnect's registration state for
    	// the provider.
    	return (SocialConnect.getInstance().isRegistered(provider))?MMFApplication.res.getString(R.string.connected):MMFApplication.res.getString(R.string.notconnected);
    }
    /**
     * Returns sensor text ("On" or "Off") depending on the sensor connection status
     */
    public static String getSensorText() {
    	// On means at least one hardware sensor is active, as reported by HwSensorController.
    	return HwSensorController.isAnySensorActive()?MMFApplication.res.getString(R.string.on):MMFApplication.res.getString(R.string.off);
	}
    
    /**
	 * All sizes are calculated using medium density as a base value. Value
	 * <calculated> * density is a hi-res value
	 */
	public static int calculateDpiPixels(int size)
	{
		// Scales by display density and truncates: size 10 at density 1.5 gives 15, and size 3 at
		// 0.75 gives (int) 2.25 = 2.
		return (int) (size * MMFApplication.res.getDisplayMetrics().density);
	}

	/**
	 * All sizes are calculated using medium density as a base value. Value
	 * <calculated> * density is a hi-res value
	 */
	public static float calculateDpi(float size)
	{
		// Same scaling as calculateDpiPixels but keeps the fraction, so 3 at 0.75 gives 2.25.
		return (size * MMFApplication.res.getDisplayMetrics().density);
	}

    /**
     * The statuses that choose the post template in getPostMessage; STARTED and IN_PROGRESS also
     * turn on the live-tracking text in getLiveTracking.
     */
    public enum WorkoutStatus{
    	STARTED, IN_PROGRESS, COMPLETED, DONE;
    }

	/**
	 * A null stream gives "". readLine strips line terminators and lines are joined with no
	 * separator, so "a\nb" becomes "ab". The reader uses the platform default charset.
	 */
	public static String streamToString(final InputStream in_s) throws IOException {
		String ret = "";
		if(in_s != null) {
			final StringBuilder sb = new StringBuilder();
			try {
				final BufferedReader br = new BufferedReader(new InputStreamReader(in_s));
				String read = null;
				while((read = br.readLine())  != null) {
					sb.append(read);
				}
				br.close();
			}
			finally {
				// Closing in finally releases the stream even when reading throws, and the
				// IOException still reaches the caller.
				in_s.close();
			}
			ret = sb.toString();
		}
		return ret;
	}

	/**
	 * Returns true when called on the main (UI) thread.
	 */
	public static boolean isUiThread()
	{
		// A thread without a Looper has a null myLooper and counts as not the UI thread.
		return ((Looper.myLooper() != null) && (Looper.myLooper() == Looper.getMainLooper()));
	}

	/**
	 * In debug builds, throws when not called on the UI thread.
	 */
	public static void assertUiThread()
	{
		// In non-debug builds, this check is skipped and the call does nothing.
		if (AppConfig.isDebug() && !isUiThread())
		{
			throw new RuntimeException("Ui thread assertion failed.");
		}
	}

}
