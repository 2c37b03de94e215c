/*
 * Builds the mobile-web URLs that the app's embedded pages load, and dispatches in-app URL schemes
 * to commands or Android intents. getBasicUrl is the core builder that most other URL methods
 * call, and the login, friends, routes, profile and nutrition builders feed it a path, query
 * parameters and a fragment. getMprRequests spreads one long URL-encoded JSON array across several
 * URLs, each kept under URL_LENGTH, and marks the stream with packet start and end keys.
 * handleClientSchemeRequest parses an action?query URI, with getQueryMap doing the query, into a
 * property map and hands it to MmfCommandFactory to execute.
 */
package com.velvadex.android.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.velvadex.android.commands.MmfCommand;
import com.velvadex.android.commands.MmfCommandFactory;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;
import com.velvadex.android.config.AppConfig;
import com.velvadex.android.socialutils.SocialResponse;
import com.velvadex.android.storage.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Provides methods for mobile web view URLs launched either directly from a menu item in the native app
 * or from a link inside a WebView.
 */
public class MMFAPIWebView {
    public final static String LOCAL = "http://10.0.2.2:8000/mobile";
    public final static String STAGING = "https://staging.fitapp.example/mobile";
    public final static String PRODUCTION = "https://www.fitapp.example/mobile";
    public final static String BASE_MOBILE_URL = "https://www.fitapp.example/mobile";
    public final static String BASE_LOGIN_URL = "/registration.html";
    public final static String BASE_LOGIN_URL_MIN = "/min-registration.html";
    public final static String BASE_FRIENDS_URL = "/networking/friends.html";
    public final static String BASE_USER_PROFILE_URL = "/users/profile.html";
    public final static String BASE_ROUTES_URL = "/routes/routes.html";
    public final static String BASE_NUTRITION_URL = "/nutrition/nutrition.html";

	public final static String BASE_MPR_URL = "/mpr.html";

	/**
	 * Query keys that mark the first and the closing URL of a getMprRequests stream; continuation
	 * URLs carry neither.
	 */
	private final static String MPR_START_KEY = "packet=start";
	private final static String MPR_END_KEY = "packet=end";
	/**
	 * Upper bound on each URL emitted by getMprRequests, counting the '#' and fragment.
	 */
	public final static int URL_LENGTH = 2048;

	public final static String MAILTO_SCHEME = "mailto";
	public final static String MARKET_SCHEME = "market";
	public final static String SITE_ID_KEY = "host_canon";
	public final static String HOW_FOUND_KEY = "how_found";
	public final static String ENCODING = "UTF-8";

    /**
     * Evaluated once when the class loads and embedded in the how_found value of every login URL.
     */
    public static final String APP_DATA =
            "Version: " + AppConfig.getVersionName() +
            ", Device: " + Build.MODEL +
            ", OS: " + Build.VERSION.RELEASE;

	/**
	 * Form-style encoding of the argument's toString(); a null argument throws
	 * NullPointerException, and an unsupported charset is logged and yields "".
	 */
	public static String urlEncode(String encodeThis){
		String retString = "";

		try {
			retString = URLEncoder.encode(encodeThis.toString(), ENCODING);
		} catch (UnsupportedEncodingException e) {
			MmfLogger.error("Unsupported Encoding should not be possible", e);
		}
		
		return retString;
	}
	
	/**
	 * Public form that always appends api_key.
	 */
	public static String getBasicUrl(String baseUrl, String params, String hash, boolean appendSiteId){
        return getBasicUrl(baseUrl, params, hash, appendSiteId, true);
    }

    /**
     * Assembles endpoint + baseUrl + "?" + host_canon, api_key, then params joined by '&', then
     * "#hash"; for example ("/mpr.html", "a=1", "x", true, true) gives
     * endpoint/mpr.html?host_canon=<canon>&api_key=<key>&a=1#x. With a null baseUrl no endpoint or
     * '?' is written, so only the query and fragment come back, which addDataToUrl relies on.
     */
    protected static String getBasicUrl(String baseUrl, String params, String hash, boolean appendSiteId, boolean appendConsumerKey){
		StringBuilder sb = new StringBuilder();
		
		if(baseUrl != null){
            // A non-empty mowebEndpoint overrides the production base; getMprRequests applies the
            // same rule for its continuation URLs.
            if(!Utils.isEmpty(MMFApplication.mowebEndpoint)) {
                sb.append(MMFApplication.mowebEndpoint);
            } else {
                sb.append(PRODUCTION);
            }
			sb.append(baseUrl);
			
			if(params != null || appendSiteId || appendConsumerKey){
				sb.append("?");
			}
		}

        if(appendSiteId){
			sb.append(SITE_ID_KEY).append("=").append(Branding.txtCanonName);
		}

        if(appendConsumerKey){
            if(appendSiteId){
				sb.append("&");
			}
			sb.append("api_key=").append(MMFAPI.CONSUMER_KEY);
		}

		if(params != null && params.length() > 0){
			if(appendSiteId || appendConsumerKey){
				sb.append("&");
			}
			sb.append(params);
		}
		
		if(hash != null){
			sb.append("#").append(hash);
		}
		
		return sb.toString();
	}

	public static String addDataToUrl(String url, String newParams){
		String[] splitHash = url.split("#");
		String[] splitParams = splitHash[0].split("\\?");
		
		String params = newParams;
		if(splitParams.length > 1){
			if(splitParams[1].charAt(splitParams[1].length() - 1) == '&'){
				splitParams[1] = splitParams[1].substring(0, splitParams[1].length() - 1);
			}

			if (params != null) {
				params = "&" + params;
			}
			else {
				params = "";
			}

			params = splitParams[1] + params;
		}

		String hash = null;
		if(splitHash.length > 1){
			hash = splitHash[1];
		}

        // The '?' is added here because getBasicUrl with a null base writes none; with no
        // resulting params the URL is left without one.
        if(!Utils.isEmpty(splitParams[0]) && !Utils.isEmpty(params)){
			splitParams[0] = splitParams[0] + "?";
		}
		return splitParams[0] + getBasicUrl(null, params, hash, false, false);
	}
	
	private static String getBasicLoginUrl(String hash){
		return getBasicLoginUrl(hash, null);
	}
	
	/**
	 * The how_found value describes the client (product, store, APP_DATA). When data is given, it
	 * is placed after '&' inside that encoded description and is also appended again as raw query
	 * parameters.
	 */
	private static String getBasicLoginUrl(String hash, String data){
		StringBuilder sb = new StringBuilder();
		sb.append("android:");
		sb.append(Branding.txtProductName);
        sb.append(", store: ");
        sb.append(AppConfig.getStoreName());
        sb.append(", ");
        sb.append(APP_DATA);

		if(data != null){
			sb.append("&");
			sb.append(data);
		}
		
		StringBuilder sb2 = new StringBuilder();
		sb2.append(HOW_FOUND_KEY);
		sb2.append("=");
		sb2.append(urlEncode(sb.toString()));

        // Forced premium adds plus=y ahead of the caller's data.
        if(AppConfig.getForcePremium()) {
            sb2.append("&plus=y");
        }

		if(data != null && data.length() > 0){
			sb2.append("&");
			sb2.append(data);
		}

        // Brand 10 uses the minimal registration page
        if(AppConfig.getBrand() == 10) {
            return getBasicUrl(BASE_LOGIN_URL_MIN, sb2.toString(), hash, true);
        } else {
            return getBasicUrl(BASE_LOGIN_URL, sb2.toString(), hash, true);
        }
	}

    /**
     * Logs in the page by passing the stored username and password as u and p, and opens it at the
     * AddInvite fragment.
     */
    public static String getAddFriendsUrl(){
		return getBasicUrl(BASE_FRIENDS_URL, "u=" + urlEncode(UserInfo.getUserName()) + "&p=" + urlEncode(UserInfo.getPassword()), "AddInvite", true);
	}

    /**
     * Builds exactly the same URL as getAddFriendsUrl.
     */
    public static String getBuyGear() {
        return getBasicUrl(BASE_FRIENDS_URL, "u=" + urlEncode(UserInfo.getUserName()) + "&p=" + urlEncode(UserInfo.getPassword()), "AddInvite", true);
    }

    public static String getFriendsUrl(){
        return getBasicUrl(BASE_FRIENDS_URL, "u=" + urlEncode(UserInfo.getUserName()) + "&p=" + urlEncode(UserInfo.getPassword()), null, true);
    }

    public static String getNutritionUrl(){
        return getBasicUrl(BASE_NUTRITION_URL, "u=" + urlEncode(UserInfo.getUserName()) + "&p=" + urlEncode(UserInfo.getPassword()), null, true);
    }

	/**
	 * Sends the contact list through the MPR page as a "data" array, tagged with the
	 * PhoneContactsList fragment; the social variant differs only in its fragment.
	 */
	public static List<String> getFriendsPhoneContactsUrls(List<String> encodedFriends){
		return getMprRequests(BASE_MPR_URL, null, "data", encodedFriends, "PhoneContactsList");
	}
	
	public static List<String> getFriendsSocialContactsUrls(String socialId, List<String> encodedFriends){
        return getMprRequests(BASE_MPR_URL, null, "data", encodedFriends, "SocialFriendsList");
    }

	/**
	 * Uses route type 1.
	 */
	public static String getRoutesUrl(Location loc, String routeMode){
		return getRoutesUrl(loc, 1, routeMode);
	}
	
	/**
	 * Latitude and longitude are appended as raw decimal text via StringBuilder, and units follow
	 * the user's English/metric setting.
	 */
	public static String getRoutesUrl(Location loc, int routeType, String routeMode){
		StringBuilder sb = new StringBuilder();
		
		sb.append("u=").append(urlEncode(UserInfo.getUserName()));
		sb.append("&p=").append(urlEncode(UserInfo.getPassword()));
		sb.append("&units=").append(UserInfo.isEnglishUnits() ? "english" : "metric");
		sb.append("&lat=").append(loc.getLatitude());
		sb.append("&long=").append(loc.getLongitude());
		sb.append("&route_type=").append(String.valueOf(routeType));
        sb.append("&mode=").append(routeMode);

		return getBasicUrl(BASE_ROUTES_URL, sb.toString(), null, true);
	}
	
	
	public static String getProfileUrl(){
		return getBasicUrl(BASE_USER_PROFILE_URL, "u=" + urlEncode(UserInfo.getUserName()) + "&p=" + urlEncode(UserInfo.getPassword()), "view", true);
    }
	
	/**
	 * Wraps the entries in a URL-encoded JSON array: each element is URL-encoded again and joined
	 * by encoded commas, so ["x","y"] becomes %5Bx%2Cy%5D and a null or empty list becomes %5B%5D.
	 */
	public static List<String> getMprRequests(String webUrl, String prePacketData, String jsonContactsName, List<String> encodedStrings, String hash){
		String encodedComma = urlEncode(",");
		
		StringBuilder encodedFriendArray = new StringBuilder();
        encodedFriendArray.append(urlEncode("["));

		if(encodedStrings != null){
			for(Iterator<String> it = encodedStrings.iterator(); it.hasNext();){
				encodedFriendArray.append(urlEncode(it.next()));
				if(it.hasNext()){
					encodedFriendArray.append(encodedComma);
				}
			}
		}
		encodedFriendArray.append(urlEncode("]"));
		
		return getMprRequests(webUrl, prePacketData, jsonContactsName, encodedFriendArray, hash);
	}
	
	/**
	 * hash must be non-null because its length is read first; the limit reserves room for '#' plus
	 * hash, so the fragment PhoneContactsList (17 chars) leaves 2048-1-17 = 2030 characters for
	 * the rest of each URL. The first URL is endpoint+webUrl?packet=start[&prePacketData]&<name>=
	 * with no site id or api key.
	 */
	public static List<String> getMprRequests(String webUrl, String prePacketData, String jsonContactsName, StringBuilder encodedFriendArray, String hash){
		List<String> retArray = new LinkedList<String>();
		
		StringBuilder sbUrl = new StringBuilder();
		int allowedLengthOfUrl = URL_LENGTH - 1 - hash.length();
        String dataHeader = "";

		if(prePacketData != null){
		    dataHeader = MPR_START_KEY + "&" + prePacketData;
		}
		else {
		    dataHeader = MPR_START_KEY;
		}

        sbUrl.append(getBasicUrl(webUrl, dataHeader, null, false, false));
        sbUrl.append("&").append(jsonContactsName).append("=");
		
		StringBuilder sbFriends = new StringBuilder(encodedFriendArray);
		
		String lead;
        if(!Utils.isEmpty(MMFApplication.mowebEndpoint)) {
            lead = MMFApplication.mowebEndpoint;
        } else {
            lead = PRODUCTION;
        }
		int endStringLength = 0;

		// Go through the loop while we have more string to add
		while(sbFriends.length() > 0){
			// Free room left in the URL being filled; it is recomputed each pass because
			// continuation URLs start with a shorter prefix.
			endStringLength = allowedLengthOfUrl - sbUrl.length();

			// If we have enough room to append all what is left in the string to our StringBuilder then do that, and delete the string we are waiting on
			if(sbFriends.length() < endStringLength){
				sbUrl.append(sbFriends);
				sbFriends.delete(0, sbFriends.length());

			// If we don't have enough room append portion of the string that there is room for until we reach the max length.  Delete it from the string we are waiting on
			}else{
				// Fills the URL to the limit, closes it with the fragment, and starts the next URL
				// as endpoint+webUrl?<name>= so the receiver can concatenate the pieces in order.
				sbUrl.append(sbFriends.substring(0, endStringLength));
				sbUrl.append("#").append(hash);
				sbFriends.delete(0, endStringLength);
				
				// Add that our string builder to the array to return
				retArray.add(sbUrl.toString());
                sbUrl.delete(0, sbUrl.length());

                sbUrl.append(lead).append(webUrl);
                sbUrl.append("?");
                sbUrl.append(jsonContactsName).append("=");
            }
		}
		
		// Finish off the packet stream and append our hash on to the end
		String finish = MPR_END_KEY + "#" + hash;
		// The end marker joins the last URL when "&packet=end#hash" still fits under URL_LENGTH.
		// Otherwise the last URL is closed with the fragment and a separate URL is added, built
		// with the public getBasicUrl, so it carries api_key=<key>&packet=end.
		if(sbUrl.length() + finish.length() + 1 < MMFAPIWebView.URL_LENGTH){
            sbUrl.append("&").append(finish);
            retArray.add(sbUrl.toString());
        // If there is not enough room overflow and append to the end
        }else{
            sbUrl.append("#").append(hash);
            retArray.add(sbUrl.toString());

            sbUrl = new StringBuilder(getBasicUrl(webUrl, MPR_END_KEY, hash, false));
            retArray.add(sbUrl.toString());
        }
		
		return retArray;
	}

	/**
	 * The lead-in, login and relogin pages differ only in fragment (Intro, Action, SignIn);
	 * relogin also passes authfailure=y and the encoded username.
	 */
	public static String getLeadInUrl() {
        return getBasicLoginUrl("Intro");
    }

    public static String getLoginUrl(){
		return getBasicLoginUrl("Action");
    }

    public static String getReloginUrl(String username) {
        return getBasicLoginUrl("SignIn", "authfailure=y&username=" + urlEncode(username));
    }

    private static String getBirthday(SocialResponse socialResponse){
        // Current format is MM/DD/YYYY
        String year = socialResponse.get("birthday").substring(6,9);
        String month = socialResponse.get("birthday").substring(0,1);
        String day = socialResponse.get("birthday").substring(3,4);

        // Need to add 0's for leading digits if single digit
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 1) {
            day = "0" + day;
        }

        String birthday = String.format("%s-%s-%s", year, month, day);

        if(birthday.length() != 10) {
            birthday = "";
        }

        return birthday;
    }

    /**
     * Sends the social profile as merge data to the login page's Merge fragment. provider_id is
     * appended without encoding, provider_uid is a fixed literal, and birthday is passed exactly
     * as the response holds it.
     */
    public static String getMergeUrl(SocialResponse socialResponse) {
        StringBuilder mergeString = new StringBuilder();
        String providerId = socialResponse.get("provider_id");

        mergeString.append("provider_id=").append(providerId);
        mergeString.append("&provider_uid=").append(urlEncode("PLACEHOLDER"));
        mergeString.append("&social_name=").append(urlEncode(socialResponse.get("socialname")));
        mergeString.append("&social_id=").append(urlEncode(socialResponse.get("socialid")));
        mergeString.append("&social_uid=").append(urlEncode(socialResponse.get("id")));
        mergeString.append("&first=").append(urlEncode(socialResponse.get("first_name")));
        mergeString.append("&last=").append(urlEncode(socialResponse.get("last_name")));
        mergeString.append("&email=").append(urlEncode(socialResponse.get("email")));
        mergeString.append("&gender=").append(urlEncode(socialResponse.get("gender")));
        mergeString.append("&birthday=").append(urlEncode(socialResponse.get("birthday")));

        MmfLogger.debug("MMFAPIWebView getMergeURL pre merge string " + mergeString);

        System.out.println("Post merge: " + getBasicLoginUrl("Merge", mergeString.toString()));

        return getBasicLoginUrl("Merge", mergeString.toString());
    }
	
	public static boolean handleClientSchemeRequest(Activity activity, String request){
		return handleClientSchemeRequest(activity, null, request);
	}
	
	/**
	 * Null or empty requests return false without parsing; any exception from parsing or handling
	 * is logged and also yields false.
	 */
	public static boolean handleClientSchemeRequest(Activity activity, Map<String, Object> dataToAdd, String request){
		boolean retVal = false;

		if(request != null && request.length() > 0){
			try{
				// Build the URI we are going to analyze
				Uri uri = Uri.parse(request);
				retVal = handleClientSchemeRequest(activity, dataToAdd, uri);
			} catch (Exception exc) {
				MmfLogger.error("Error when creating URI object", exc);
			}
		}
		
		return retVal;
	}
	
	/**
	 * For an opaque URI such as app:openThing?ID=5, the action is "openThing" and the query yields
	 * id=5. A part with more than one '?' splits into three or more pieces, and its query is then
	 * ignored.
	 */
	public static boolean handleClientSchemeRequest(Activity activity, Map<String, Object> dataToAdd, Uri uri){
		boolean retVal = false;
		
		// Get the portion of our URL that matters.  We assume our URLs follow this format:  action?arg1=value1&arg2=value2
		String s = uri.getSchemeSpecificPart();
		String[] sPieces = s.split("\\?");
		
		if(sPieces.length >= 1){
			Map<String, Object> props = new HashMap<String, Object>();
			// Query keys are lowercased before merging, so they cannot replace this mixed-case
			// key, but dataToAdd entries are merged last and override any same-named key, this one
			// included.
			props.put("__actionIdentifier__", sPieces[0]);
			
			Map<String, String> dataPairs;
			
			// if no arguments then there is nothing to add
			if(sPieces.length == 2){
				dataPairs = getQueryMap(sPieces[1], true);
				props.putAll(dataPairs);
			}
			
			if(dataToAdd != null){
				props.putAll(dataToAdd);
			}
			
			MmfCommand command = MmfCommandFactory.getCommand(props);

			// Returns false when the factory has no command for the action; otherwise the
			// command's own result is returned.
			if(command != null){
				retVal = command.execute(activity);
			}
		} else{
			MmfLogger.error("Could not split " + s);	
		}
		
		return retVal;
	}

    /**
     * Takes in a mailto scheme url to send an email to
     */
	public static boolean handleMailtoSchemeRequest(Activity activity, Uri uri){
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);

        try {
            activity.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            MmfLogger.error("No app to send mail with", e);
        }
        return true;
    }

    /**
     * Opens a market scheme url
     */
	public static boolean handleMarketSchemeRequest(Activity activity, Uri uri){
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            MmfLogger.error("No app to open the store link with", e);
        }
        return true;
    }

    /**
     * Keeps keys in their original case.
     */
    public static Map<String, String> getQueryMap(String queryString){
        return getQueryMap(queryString, false);
    }

    /**
     * This splits up our query string into a HashMap.  This is used with client scheme requests.
     * Format is pretty much what is used in HTML POST requests. this assumes we already
     * got the URI and just need to parse the a=1&b=2&... part.
     */
	public static Map<String, String> getQueryMap(String queryString, boolean makeLowerCaseKeys){
		String key, value;
		Map<String, String> ret = new HashMap<String, String>();

        if(queryString != null) {
			String[] paramPieces = queryString.split("&");
			String[] temp;
			for(int i = 0; i<paramPieces.length; i++){
				temp = paramPieces[i].split("=");
				if(temp.length >= 1 && temp[0].length() > 0){
					try {
						key = URLDecoder.decode(temp[0], ENCODING);
						value = temp.length >= 2 ? URLDecoder.decode(temp[1], ENCODING) : "";
						if(makeLowerCaseKeys){
							key = key.toLowerCase();
						}
						
						ret.put(key, value);
					} catch (UnsupportedEncodingException e) {
						MmfLogger.error("URL Decoding Error", e);
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Matches the name case-insensitively against four providers and returns that provider's fixed
	 * id string; any other name yields "", and a null name throws NullPointerException.
	 */
	private static String mapSocialToID(String socialname){
		String socialID = "";
		
		if(socialname.equalsIgnoreCase("twitter")){
			socialID = "4";
		} else if(socialname.equalsIgnoreCase("facebook")){
			socialID = "1";
		} else if(socialname.equalsIgnoreCase("yahoo")){
			socialID = "3";
		} else if(socialname.equalsIgnoreCase("gigya")){
			socialID = "54";
		}
		
		return socialID;
	}
}
