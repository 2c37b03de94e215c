/*
 * Builds and runs the app's route requests against the server: reverse geocoding, route image and
 * elevation URLs, route creation, bookmarking, leaderboards and route listings. Each nested
 * request class implements MMFAPIRequest; its execute() makes one HTTP call through MMFAPI
 * helpers, records the HTTP code and any exception on an MMFAPIResponse, and stores a typed result
 * as the response data. Route creation first reads the route's stored locations through
 * WorkoutManager twice, once to reverse geocode the first point on the server and once to encode
 * every point into the upload string. GetRouteImage caches a density-scaled line width in a static
 * field shared by all its calls. GetRoute reuses GetRoutes with the SINGLE filter and a route id.
 */
package com.velvadex.android.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.velvadex.android.activity.Routes;
import com.velvadex.android.api.ApiRequest.MMFAPIRequest;
import com.velvadex.android.api.ApiRequest.MMFAPIResponse;
import com.velvadex.android.api.data.AddressInfo;
import com.velvadex.android.api.data.RouteElevation;
import com.velvadex.android.api.data.RouteInfo;
import com.velvadex.android.api.data.RouteLeaders;
import com.velvadex.android.api.data.RoutesInfo;
import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.workouts.PendingSave;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.storage.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.SAXException;

public class MMFAPIRoutes extends MMFAPI {
    /**
     * Endpoint method names; the compose and post helpers join each one to a category prefix such
     * as "routes/", "routes" or "geocode/".
     */
    private static final String USER_ROUTES_METHOD = "user_routes.html";
	private static final String VIEW_ROUTE_ELEVATION_METHOD = "view_route_elevation";
	private static final String BOOKMARK_ROUTE_METHOD = "bookmark";
	private static final String ROUTE_LEADERS = "leaderboard.html";
    private static final String GET_LOCATION_METHOD = "get_location";
	private static final String VIEW_ROUTE_IMAGE_METHOD = "view_route_image";
	private static final String CREATE_ROUTE_METHOD = "create_route";

	/**
	 * Reverse geocodes on the device with the platform Geocoder rather than the server. It returns
	 * null when no address matches or when anything inside the try throws; such exceptions are
	 * only logged. The country field gets the full country name, whereas the server lookup below
	 * fills it with the CountryCode value.
	 */
	private static AddressInfo getGeoLocation(Context context, Location l) throws InvalidParameterException, MalformedURLException, IOException, ParserConfigurationException, SAXException {
        AddressInfo addrInfo = null;
      
        Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
        double latitude = l.getLatitude();
        double longitude = l.getLongitude();
        try {

            List<Address> addresses = null;
            // Asks for at most one result, and only that first match is read.
            addresses = geoCoder.getFromLocation(
                    latitude,
                    longitude,
                    1);

            // A null or empty list yields a null AddressInfo, so GetGeoLocation can end up with
            // null response data.
            if (addresses == null || addresses.size() < 1) {
                addrInfo = null ;
            } else {
                Address addr = addresses.get(0) ;
                addrInfo = new AddressInfo() ; 
                addrInfo.country = addr.getCountryName() ; 
                addrInfo.city = addr.getLocality() ; 
                addrInfo.state = addr.getAdminArea() ;
                addrInfo.zipcode = addr.getPostalCode() ; 
            }

        } catch (Exception e) {
        	MmfLogger.warn("Exception thrown from geting the location", e);
        }
        
        return addrInfo ;
	}

	/**
	 * The private overload takes longitude first, so the coordinates are passed in that order, not
	 * latitude first.
	 */
	public static AddressInfo getGeoLocationFromServer(Location l) throws InvalidParameterException, MalformedURLException, IOException, ParserConfigurationException, SAXException, JSONException {
		return getGeoLocationFromServer(Double.toString(l.getLongitude()), Double.toString(l.getLatitude())) ;
	}
	
    /**
     * Calls the geocode endpoint with JSON output. It always returns a new AddressInfo; when the
     * server reports failure, the fields keep their initial values instead of the method returning
     * null. Transport and JSON errors propagate to the caller.
     */
    private static AddressInfo getGeoLocationFromServer(String longitude, String latitude) throws InvalidParameterException, MalformedURLException, IOException, ParserConfigurationException, SAXException, JSONException {
        AddressInfo addrInfo = new AddressInfo() ;

        MMFAPIParameters params = new MMFAPIParameters("json") ;
        params.put("lat", latitude) ;
        params.put("lng", longitude) ;
        final String urlStr = composeUrl("geocode/", GET_LOCATION_METHOD, params.getParameters());

        MethodResult result = executeJsonResultTag(urlStr) ;
        if (!result.hasFailed()) {
            // The four address fields are read from the "geocoded_address" node, with the server's
            // key names mapped onto AddressInfo's fields.
            OutputNode output = result.getOutput().find("geocoded_address") ;
            addrInfo.country = output.find("CountryCode").getValue() ; 
            addrInfo.city = output.find("City").getValue() ; 
            addrInfo.state = output.find("State").getValue() ;
            addrInfo.zipcode = output.find("Zip").getValue() ;
        }
        return addrInfo;
    }

    /**
     * Reverse geocodes the first stored location of a local route through the server. Starting
     * with empty strings means a route with no locations, or a lookup that throws, yields "" for
     * every field rather than null. A failed server call that does not throw returns the server
     * method's AddressInfo with its fields left unset.
     */
    private static AddressInfo getGeoLocationFromRoute(Context context, int routeId) {
        AddressInfo addr = new AddressInfo();
        addr.country = "";
        addr.city = "";
        addr.state = "";
        addr.zipcode = "";

        WorkoutManager workoutManager = new WorkoutManager(context);
        // Blocking read of the stored route points, so this must not run on a thread that cannot
        // wait.
        List<Location> locList = workoutManager.getRouteLocationsBlocking(routeId);

        try {
            if (!locList.isEmpty()) {
                Location loc = locList.get(0);
                addr = getGeoLocationFromServer(String.valueOf(loc.getLongitude()), String
                        .valueOf(loc.getLatitude()));
            }
        } catch (Exception e) {
            // The assignment in the try never runs when the server call throws, so addr is still
            // the empty-string object here.
            addr.country = "";
            addr.city = "";
            MmfLogger.error("", e);
        }
        return addr;
    }

    /**
     * Encodes a route's stored locations as "longitude,latitude,flag,seconds|" records, flagging
     * the first point 4, the last 5 and every other point 0. Three points give
     * "lon1,lat1,4,t1|lon2,lat2,0,t2|lon3,lat3,5,t3|". A single point produces only its flag-4
     * record and no flag-5 record, and an empty route returns "". Each record, including the last,
     * ends with a pipe.
     */
    private static String getRoutePointsUploadString(Context context, int routeId) {
        String updateString = "";

        WorkoutManager workoutManager = new WorkoutManager(context);
        List<Location> locList = workoutManager.getRouteLocationsBlocking(routeId);
        if (!locList.isEmpty()) {
            Iterator<Location> iter = locList.iterator();
            Location loc = iter.next();
            // Location times are in milliseconds, and integer division truncates them to whole
            // seconds; 1699999999999 ms becomes 1699999999.
            long time = loc.getTime() / 1000L;
            StringBuilder routeDataStrBuf = new StringBuilder(loc.getLongitude() + ","
                    + loc.getLatitude() + ",4," + time + "|");
            while (iter.hasNext()) {
                loc = iter.next();
                time = loc.getTime() / 1000L;
                // Peeking ahead with hasNext is how the last point is told apart, so it can get
                // flag 5 instead of 0.
                if (iter.hasNext()) {
                    routeDataStrBuf
                            .append(loc.getLongitude() + "," + loc.getLatitude() + ",0," + time
                                    + "|");
                } else {
                    routeDataStrBuf
                            .append(loc.getLongitude() + "," + loc.getLatitude() + ",5," + time
                                    + "|");
                }
            }
            updateString = routeDataStrBuf.toString();
        }
        return updateString;
    }

	/**
	 * Fetches the server-rendered elevation graphic for a route key. The response data is the raw,
	 * unparsed InputStream, and it is not closed here, so whoever reads it must close it.
	 */
	public static class GetRouteElevationGraphic implements MMFAPIRequest {
        private String routeKey = null;
        
        public GetRouteElevationGraphic(String routeKey) {
            this.routeKey = routeKey ; 
        }
        
        public MMFAPIResponse execute() {
            final MMFAPIResponse apiResponse = new MMFAPIResponse();
            
            InputStream input = null ; 
            try {
                final String urlStr = getUrl(routeKey);
    	    	input = executeWithoutParse(urlStr);
    	    	// The code is set to 200 as soon as the stream opens, without checking what the
    	    	// server sent.
    	    	apiResponse.setHttpCode(HttpURLConnection.HTTP_OK);
    			apiResponse.setData(input);
            }
            catch (Exception e) {
            	MmfLogger.error("Failed to get route elevation", e);
            	apiResponse.setServerException(e);
            }

            return apiResponse;
        }
        
        /**
         * Builds the same URL with neither width nor height, leaving the size to the server.
         */
        public static String getUrl(String routeKey) throws InvalidParameterException, UnsupportedEncodingException {
        	return getUrl(routeKey, null, null);
        }
        
        /**
         * Width and height are sent only when non-null. The units follow the user's preference,
         * "imperial" or "metric", and the request asks for XML output.
         */
        public static String getUrl(String routeKey, Integer width, Integer height) throws InvalidParameterException, UnsupportedEncodingException {
        	final MMFAPIParameters params = new MMFAPIParameters("xml") ;
            params.put("route_key", routeKey) ;
            if(width != null)
            {
            	params.put("width", width.intValue());
            }
            if(height != null)
            {
            	params.put("height", height.intValue());
            } 
            params.put("units", UserInfo.isEnglishUnits() ? "imperial" : "metric");
            return MMFAPI.composeUrl("routes/", VIEW_ROUTE_ELEVATION_METHOD, params.getParameters());
        }
	}
	
	/**
	 * Fetches a route thumbnail as a raw InputStream for a route id and key. Like the elevation
	 * graphic, the stream is handed over unread and left open for the caller.
	 */
	public static class GetRouteImage implements MMFAPIRequest {
		/**
		 * Holds the density-scaled line width, with 0 meaning not yet computed. The field is
		 * static, so the first URL built sets it for every later request in the process.
		 */
		private static int sLineWidth = 0;
		
		/**
		 * Both defaults are in mdpi units and get converted with Utils.calculateDpiPixels before
		 * they are sent.
		 */
		public static final int DEFAULT_MDPI_LINE_WIDTH = 75;
		public static final int DEFAULT_MDPI_SIZE = 50;

		private String routeId;
		private String routeKey ; 
		private int mdpiSize;
		
		public GetRouteImage(String routeId, String routeKey, int mdpiSize) {
			this.routeId = routeId;
			this.routeKey = routeKey ; 
			this.mdpiSize = mdpiSize;
		}
		
		public MMFAPIResponse execute() {
			final MMFAPIResponse apiResponse = new MMFAPIResponse();

			try {
				final String urlStr = getRouteImageUrl(routeId, routeKey, mdpiSize);

	    		InputStream input = executeWithoutParse(urlStr);
	    		apiResponse.setData(input);
	    		apiResponse.setHttpCode(HttpURLConnection.HTTP_OK);
	    	}
	        catch (Exception e) {
	            MmfLogger.error("Failed to get route image", e);
	            apiResponse.setServerException(e);
	        }

	        return apiResponse;
		}

		/**
		 * Returns exactly the same URL as getRouteImageUrl.
		 */
		public static String getRouteUrl(String routeId, String routeKey, int mdpiSize) throws InvalidParameterException, UnsupportedEncodingException
		{
			return getRouteImageUrl(routeId, routeKey, mdpiSize);
		}
		
		public static String getRouteImageUrl(String routeId, String routeKey, int mdpiSize) throws InvalidParameterException, UnsupportedEncodingException
		{
			// The requested size is converted per call, while the line width is converted only
			// once.
			final int sizePixels = Utils.calculateDpiPixels(mdpiSize); 

			// line width is computed once for the screen density
			if (sLineWidth == 0) {
				sLineWidth = Utils.calculateDpiPixels(DEFAULT_MDPI_LINE_WIDTH);
			}

			final MMFAPIParameters params = new MMFAPIParameters("xml");
			params.put("route_id", routeId);
			params.put("route_key", routeKey) ; 
			params.put("line_width", sLineWidth) ;
			params.put("height", sizePixels) ;
			// The image is always square, with the same pixel count used for both height and
			// width.
			params.put("width", sizePixels) ;
			params.put("show_elevation_spark", 0) ; 
			// Integer division by 4, so a 75-pixel image sends dpi 18 and a 100-pixel image sends
			// dpi 25.
			params.put("dpi", sizePixels/4) ; 
			return composeUrl("routes/", VIEW_ROUTE_IMAGE_METHOD, params.getParameters());
		}
	}
	
	/**
	 * Reverse geocodes one location with the device Geocoder through getGeoLocation, not the
	 * geocode endpoint. The response data is an AddressInfo, or null when the geocoder finds no
	 * address.
	 */
	public static class GetGeoLocation implements MMFAPIRequest {
        private Location location;
        private Context context;

        public GetGeoLocation(Context context, Location location) {
            // Keeps the application context rather than the caller's component, so a queued
            // request does not keep an Activity alive.
            this.context = context.getApplicationContext();
            this.location = location;
        }
        public GetGeoLocation(Context context, double longitude, double latitude) {
            this.context = context.getApplicationContext();
            // A synthetic Location named for the "gps" provider, with only latitude and longitude
            // set, because those are the only values getGeoLocation reads.
            location = new Location("gps");
            location.setLongitude(longitude);
            location.setLatitude(latitude);
        }

        public MMFAPIResponse execute() {
            final MMFAPIResponse apiResponse = new MMFAPIResponse();

            try {
                AddressInfo ai = MMFAPIRoutes.getGeoLocation(context, location);
                apiResponse.setHttpCode(HttpURLConnection.HTTP_OK);
    			apiResponse.setData(ai);
            }
            catch (Exception e) {
                MmfLogger.error("Error getting geo location from server", e);
                apiResponse.setServerException(e);
                // An exception that escapes getGeoLocation still leaves an empty AddressInfo as
                // data, so callers get an object instead of null in that case.
                apiResponse.setData(new AddressInfo());
            }

            return apiResponse;
        }
    }
	
	/**
	 * Uploads a locally recorded route to the server, where id is the local route id used to load
	 * its stored locations. Credentials, name, privacy setting, route type and total distance are
	 * passed in as given, with no checking here.
	 */
	public static class CreateRoute implements MMFAPIRequest {
		int id = 0;
        String saveType;
		Context context;
        String totalDistance;
		int routeType;
        String name;
		String user;
		String password;

        public CreateRoute(String saveType, Context context, String totalDistance,
				int routeType, String name, int id, String user, String password) {
			this.saveType = saveType;
            this.context = context;
            this.totalDistance = totalDistance;
			this.routeType = routeType;
			this.name = name;
			this.id = id;
			this.user = user;
			this.password = password;
		}

        /**
         * Builds the POST parameters, adds location fields from a server reverse geocode of the
         * first stored point, attaches the encoded point string and posts to create_route. The
         * response data is always a Result: on success it carries the returned route_key,
         * otherwise an error message. Both local reads run before the try, so their failures are
         * not caught here.
         */
        public MMFAPIResponse execute() {
        	MmfLogger.info("MMFAPIRoutes execute");			
			final MMFAPIResponse apiResponse = new MMFAPIResponse() ;
			final Result result = new Result() ; 
			
			// Build the parameters
		    final MMFAPIParameters parameters = new MMFAPIParameters("xml") ;    
		    parameters.put("u", user);
		    parameters.put("p", password);
		    parameters.put("route_name", name);
		    parameters.put("privacy_setting", saveType);
			parameters.put("route_type_id", routeType);

            AddressInfo addr = getGeoLocationFromRoute(context, id);

            if (addr != null) {
                // Only non-empty city, state and country values are sent. The failure paths of
                // getGeoLocationFromRoute leave these as "", so nothing is added for them.
                if (!Utils.isEmpty(addr.city)) {
                    parameters.put("city", addr.city);
                }
                if (!Utils.isEmpty(addr.state)) {
                    parameters.put("state", addr.state);
                }
                if (!Utils.isEmpty(addr.country)) {
                    parameters.put("country", addr.country);
                }
            }
            parameters.put("total_distance", totalDistance);
            // This reads the stored locations a second time, separately from the geocode lookup
            // above.
            parameters.put("route_data", getRoutePointsUploadString(context, id));

        	try {
		    	MethodResult methodResult = executePost("routes/", CREATE_ROUTE_METHOD, parameters.getParameters());
		    	apiResponse.setHttpCode(methodResult.getHttpResponseCode()) ;
		    	// Passes the failure flag itself, so true here means the server reported failure.
		    	apiResponse.setServerStatus(methodResult.hasFailed());
				if (!methodResult.hasFailed()) {
					result.setSuccessful(true);
					// The new server-side key of the route is the value callers read from the
					// Result on success.
					result.setResultKey(methodResult.getOutput().find("route_key").getValue());
				} else {
                    MmfLogger.error("FAILED URL: routes/" + CREATE_ROUTE_METHOD);
					for(String error : methodResult.getErrors()) {
						MmfLogger.error(error);
					}
					result.setSuccessful(false);
					// Every error is logged, but only the first one becomes the message. If the
					// list were empty, get(0) would throw, and the catch below would record that
					// exception's message instead.
					result.setErrorMessage(methodResult.getErrors().get(0));
				}
					
						
                }
	        catch (Exception e) {
                // The HTTP code stays unset on this path, and the message is prefixed "createRoute
                // exception:" to set it apart from server errors.
                apiResponse.setServerException(e);
				result.setSuccessful(false);
				result.setErrorMessage("createRoute exception:" + e.getMessage());
				MmfLogger.error("CreateRoute exception", e);
                MmfLogger.error("FAILED URL: routes/" + CREATE_ROUTE_METHOD);
	        }
        	apiResponse.setData(result);
            return apiResponse;
        }
	}
	
	/**
	 * Sets or clears the current user's bookmark on a route through the mobile endpoint. The
	 * response data is a Boolean that is true only when the server's JSON status is exactly "1";
	 * any exception leaves it false. The stream is closed in finally on every path.
	 */
	public static class BookmarkRoute implements MMFAPIRequest {

		private int routeId;
        private boolean bookmark;
        
        public BookmarkRoute(int routeId, boolean bookmark) {
        	this.routeId = routeId;
        	this.bookmark = bookmark;
        }
		
		public MMFAPIResponse execute() {
			final MMFAPIResponse apiResponse = new MMFAPIResponse();
			InputStream istream = null;			
	    	Boolean success = false;
	    	
	    	try {
	    		final MMFAPIParameters params = new MMFAPIParameters("json") ;
	    		params.put("output", "json");
	    		// Fixed values the bookmark endpoint expects for this object kind and bookmark
	    		// type.
	    		params.put("content_type", 1);
	    		params.put("user_bookmark_type_name", "bookmarked");
	    		params.put("object_id", routeId);
	    		// The flag is inverted: bookmark true sends unset=0 to set the bookmark, and false
	    		// sends unset=1 to remove it.
	    		params.put("unset", bookmark ? 0 : 1);
                final String urlStr = composeUrlMobile("routes", BOOKMARK_ROUTE_METHOD, params.getParameters());

	    		istream = executeWithoutParse(urlStr);	    		
                // The whole body must be a JSON object. Anything else fails the cast, and that
                // error is caught by the generic handler below.
                final JSONObject jsonObject = (JSONObject) new JSONTokener(inputStreamToString(istream)).nextValue(); 

				apiResponse.setHttpCode(HttpURLConnection.HTTP_OK);
                final OutputNode output = parseJsonObject(jsonObject, "", 0); 
                // Compared as a string, so a numeric or boolean JSON status counts as failure.
                success = "1".equals(output.find("status").getValue());				
				apiResponse.setServerStatus(!success);
        	}
	    	catch (JSONException e)
	    	{
	    		// JSON parse errors are reported with a 404 code, which replaces the 200 only if
	    		// it was already set.
	    		apiResponse.setHttpCode(HttpURLConnection.HTTP_NOT_FOUND);
	            apiResponse.setServerException(e);
                MmfLogger.error("", e);
	    	}
	        catch (Exception e) {
	            apiResponse.setServerException(e);
                MmfLogger.error("", e);
	        }
	    	finally
	    	{
	    		if(istream != null)
	    		{
                    try {
                        istream.close();
                    } catch (IOException e) {
                    }
	    		}
	    	}

        	apiResponse.setData(success);
            return apiResponse;
        }
    }
	
	/**
	 * Downloads a route's elevation profile as JSON and turns it into a RouteElevation, with the
	 * data always non-null. When both are given, the route id wins over the route key.
	 */
	public static class GetRouteElevation implements MMFAPIRequest {
		
        private String routeId = null;
        private String routeKey = null ; 

        public GetRouteElevation(String routeKey, int routeId) {
            this.routeKey = routeKey ;
            // A route id of 0 is treated as absent, so the request falls back to the route key.
            if(routeId != 0 ) this.routeId = Integer.toString(routeId); 
        }
        public GetRouteElevation(String routeKey, String routeId) {
            this.routeKey = routeKey ;
            this.routeId = routeId;
        }
        
        public MMFAPIResponse execute() {
            final MMFAPIResponse apiResponse = new MMFAPIResponse();

            InputStream istream = null;
            RouteElevation elevation = new RouteElevation();
            try {
            	final MMFAPIParameters params = new MMFAPIParameters("json") ;
                params.put("json_flag", 1);
                if(routeId != null) params.put("route_id", routeId);
                else if(routeKey != null) params.put("route_key", routeKey); 
                // Always asks for metric values; parseElevation converts them to the user's
                // preferred units on the client.
                params.put("units", "metric"); 

                final String urlStr = composeUrl("routes/", VIEW_ROUTE_ELEVATION_METHOD, params.getParameters());                

                istream = executeWithoutParse(urlStr);

                apiResponse.setHttpCode(HttpURLConnection.HTTP_OK);
                // The 200 code is set before parsing, so a JSONException from the parser
                // overwrites it with 404.
                elevation = parseElevation(istream);
            }
            catch (JSONException e) {
                apiResponse.setHttpCode(HttpURLConnection.HTTP_NOT_FOUND);
                apiResponse.setServerException(e);
                elevation.setFailed(true); 
            }
            catch (Exception e) {
                MmfLogger.error("", e);
                apiResponse.setServerException(e);
                // After other errors, the elevation is marked failed only when it holds no points.
                // Since elevation is reassigned only after a successful parse, that is the initial
                // empty object.
                elevation.setFailed(elevation.getSize() == 0); 
            }
            finally {
                if(istream != null)
                {
                    try {
                        istream.close();
                    } catch (IOException e) {
                    }
                }
            }

            apiResponse.setData(elevation);
            return apiResponse;
        }
        
        /**
         * Expects a top-level JSON array with one object per profile point. Each field is parsed
         * on its own, so an unparsable number leaves that field at its default while the point is
         * still added. Distance is always converted, to miles or kilometres, whereas elevation,
         * running ascent and running descent are converted to feet only for English units and
         * otherwise stay in meters.
         */
        protected RouteElevation parseElevation(InputStream is) throws JSONException, IOException 
        {
        	final RouteElevation routeElevation = new RouteElevation();
            final List<OutputNode> outputArray = MMFAPI.parseJsonArray((JSONArray) new JSONTokener(inputStreamToString(is)).nextValue(), 0);

            for (OutputNode o : outputArray) {
            	final RouteElevation.RoutePoint rp = new RouteElevation.RoutePoint();
                try {
                    rp.lat = Double.parseDouble(o.find("lat").getValue()); 
                }
                catch (NumberFormatException e) {
                    // Ignore
                }

                try {
                    rp.lon = Double.parseDouble(o.find("lng").getValue());
                }
                catch (NumberFormatException e) {
                    // Ignore
                }

                try {
                    // Server distances are in meters: 1609.344 becomes about 1 mile for English
                    // units, or about 1.609 km otherwise.
                    rp.dist = Double.parseDouble(o.find("distance").getValue());
                    if(UserInfo.isEnglishUnits())
                    {
                    	rp.dist = Utils.metersToMiles((float) rp.dist);	
                    }
                    else
                    {
                    	rp.dist = Utils.metersToKM((float) rp.dist);
                    }
                }
                catch (NumberFormatException e) {
                    // Ignore
                }

                try {
                    rp.type = Integer.parseInt(o.find("type").getValue() );
                }
                catch (NumberFormatException e) {
                    // Ignore
                }

                try {
                    rp.elevation = Double.parseDouble(o.find("elevation").getValue());
                    if(UserInfo.isEnglishUnits())
                    {
                    	rp.elevation = Utils.metersToFt(rp.elevation);	
                    }
                }
                catch (NumberFormatException e) {
                    // Ignore
                }

                try {
                	// The "F1" value is stored unconverted in fl.
                	rp.fl = Double.parseDouble(o.find("F1").getValue());
                }
                catch (NumberFormatException e) {
                    // Ignore
                }

                try {
                    rp.runningAscent = Double.parseDouble(o.find("running_ascent").getValue());
                    if(UserInfo.isEnglishUnits())
                    {
                    	rp.runningAscent = Utils.metersToFt(rp.runningAscent);	
                    }
                }
                catch (NumberFormatException e) {
                    // Ignore
                }

                try {
                	rp.runningDescent = Double.parseDouble(o.find("running_descent").getValue());
                    if(UserInfo.isEnglishUnits())
                    {
                    	rp.runningDescent = Utils.metersToFt(rp.runningDescent);	
                    }
                }
                catch (NumberFormatException e) {
                    // Ignore
                }

                routeElevation.addPoint(rp);
            }

        	return routeElevation;
        }
    }
	
	/**
	 * Loads a route's leaderboard. The data is null if the request or parsing fails before the
	 * RouteLeaders object is built. If a workout entry fails midway, the object keeps the leaders
	 * added so far.
	 */
	public static class RouteLeaderboard implements MMFAPIRequest {
        private int routeId = 0;

        public RouteLeaderboard(int routeId) {
        	this.routeId = routeId;
        }
        
        public MMFAPIResponse execute() {
        	final MMFAPIResponse apiResponse = new MMFAPIResponse();

            InputStream istream = null;
            RouteLeaders leaders = null;
            
            try {
            	final MMFAPIParameters params = new MMFAPIParameters("json") ;
            	params.put("output", "json");
            	params.put("id" , routeId);
                final String urlStr = MMFAPI.composeUrlMobile("routes", ROUTE_LEADERS, params.getParameters());
            	
                istream = MMFAPI.executeWithoutParse(urlStr);
                final JSONObject jsonObject = (JSONObject) new JSONTokener(inputStreamToString(istream)).nextValue();
                final OutputNode outputNode = parseJsonObject(jsonObject, "", 0);
                apiResponse.setHttpCode(HttpURLConnection.HTTP_OK);                
				
                // The leaders object is built from the "route" node's value plus the requested id,
                // before any workout entries are read.
                leaders = new RouteLeaders(outputNode.find("route").getValue(), routeId);
                final List<OutputNode> outputLeaders = outputNode.find("workouts").getChildren();
				
                for(OutputNode workout: outputLeaders) {
                	final DateTime dt = new DateTime();
					// Each workout's "date_tz" string is parsed into a DateTime.
					dt.setDateTimeTimeZone(workout.find("date_tz").getValue());
					// avg_pace is read as minutes per mile and converted to seconds per meter for
					// LeaderInfo, while time_taken is kept as a number.
					final double pace = Utils.minPerMileToSecondsPerMeter(Utils.strToFloat(workout.find("avg_pace").getValue()));
					final long time = Utils.strToLong(workout.find("time_taken").getValue());
					
					OutputNode user = workout.find("user");
					final RouteLeaders.LeaderInfo leaderInfo = new RouteLeaders.LeaderInfo(user.find("first_name").getValue(),
							user.find("last_name").getValue(),
							user.find("username").getValue(),
							user.find("id").getValue(),
							dt, time, pace);
					leaders.addLeader(leaderInfo);
                } 
            }
            catch (JSONException e) {
            	apiResponse.setHttpCode(HttpURLConnection.HTTP_NOT_FOUND);
                apiResponse.setServerException(e);
                MmfLogger.error("", e);
            }
            catch (Exception e) {
                apiResponse.setServerException(e);
                MmfLogger.error("", e);
            }
            finally {
            	if(istream != null) {
            		try {
                		istream.close();
            		} catch (IOException e) {}
            	}            		
            } 
            apiResponse.setData(leaders);
            return apiResponse;
        }
	}
	
	/**
	 * Route list categories; each constant's string is sent as the "category" parameter by
	 * GetRoutes.
	 */
	public enum RouteFilter {
		NEARBY("nearby"),
		MY_ROUTES("my_routes"),
		BOOKMARKED("bookmarked"),
		SINGLE("single");
		
		private String filterString;
		
		private RouteFilter(String filterString) {
			this.filterString = filterString;
		}
		
		protected String getFilterString() {
			return filterString;
		}
	}
	
	/**
	 * Lists routes for one category. For MY_ROUTES, it first adds local pending saves that have no
	 * route id, filtered by distance, then adds up to 20 server routes from record 0. Optional
	 * filters are sent only when non-null, and a route id only when it is non-zero. JSON errors
	 * return a RoutesInfo with count -1 and a message. Other errors return what was collected so
	 * far, unless nothing was.
	 */
	public static class GetRoutes implements MMFAPIRequest {
        private Context appContext;
        private Integer routeType;
        private RouteFilter filter;
        private Routes.RouteMode mode;
        private Double longitude;
        private Double latitude;
        private Double minMiles;
        private Double maxMiles;

        private int routeId = 0;
        
        /**
         * Defaults to route type 1 and HOME mode, with no location, distance bounds or route id.
         */
        public GetRoutes(Context context, RouteFilter filter) {
        	this.appContext = context.getApplicationContext();
        	this.routeType = 1;
        	this.filter = filter;
        	this.mode = Routes.RouteMode.HOME;
        }
        
        public GetRoutes(Context context, Double latitude, Double longitude, Integer routeType, RouteFilter filter,
                Routes.RouteMode mode, Double minMiles) {
        	this.appContext = context.getApplicationContext();
        	this.longitude = longitude;
        	this.latitude = latitude;
        	this.routeType = routeType;
        	this.filter = filter;
        	this.mode = mode;
        	this.minMiles = minMiles;
        }
        
        public GetRoutes(Context context, Double latitude, Double longitude, Integer routeType, RouteFilter filter,
                Routes.RouteMode mode, Double minMiles, Double maxMiles) {
        	this.appContext = context.getApplicationContext();
        	this.longitude = longitude;
        	this.latitude = latitude;
        	this.routeType = routeType;
        	this.filter = filter;
        	this.mode = mode;
        	this.minMiles = minMiles;
        	this.maxMiles = maxMiles;
        }
        
        /**
         * Protected so that GetRoute can ask for one route; the default 0 means no route_id
         * parameter is sent.
         */
        protected void setRouteId(int routeId) {
        	this.routeId = routeId;
        }
        
        public MMFAPIResponse execute() {
            final MMFAPIResponse apiResponse = new MMFAPIResponse();

            InputStream istream = null;
            ArrayList<RouteInfo> routeList = new ArrayList<RouteInfo>();
            try {

            	if(filter == RouteFilter.MY_ROUTES) 
                {
	            	// first add the local saved routes which are pending with server
	            	SaveManager saveManager = new SaveManager(appContext);
	            	WorkoutManager workoutManager = new WorkoutManager(appContext);
                    for (final PendingSave pendingSave : saveManager.getPendingSavesBlocking()) {
                        final WorkoutInfo workoutInfo = pendingSave.getWorkoutInfo();
                        // Only pending saves that have workout info but no route id yet are turned
                        // into local route entries.
                        if (workoutInfo != null && workoutInfo.getRouteId() == null) {
                        	float workoutDistance = 0;
                        	if(workoutInfo.getDistance() != null) 
                        	{
                        		workoutDistance = workoutInfo.getDistance().floatValue();
                        	}
                            // check distances
                        	if((minMiles != null && !(workoutDistance > minMiles)) 
                                    || (maxMiles != null && !(workoutDistance < maxMiles))) {
                        		continue;
                        	}
                        	// find the start location for the route	
                            List<Location> locList = workoutManager.getRouteLocationsBlocking(workoutInfo.getLocalId());
                            // Saves without stored points are skipped, because the start
                            // coordinates come from the first point.
                            if (locList.size() > 0) {
                            	RouteInfo ri = new RouteInfo();
                                ri.setRouteName(workoutInfo.getRouteName());
                                ri.localId = workoutInfo.getLocalId() ;
                                if(workoutInfo.getDistance() != null) {
                                    ri.distance = workoutInfo.getDistance().floatValue();
                                }
                                ri.startLatitude = locList.get(0).getLatitude();
                                ri.startLongitude = locList.get(0).getLongitude();
                            	ri.setActivityType(workoutInfo.getActivityTypeId(), null);
                            	
                            	routeList.add(ri);
                            }
                        }
                    }
                }
	            
	            MMFAPIParameters params = new MMFAPIParameters("json");
	            params.put("output", "json"); 
                // Imperial units are requested whatever the user's preference, and the paging is
                // fixed to the first 20 records.
                params.put("units", "imperial");
				params.put("start_record", 0);
				params.put("limit", 20);
				
				if(latitude != null)
	                params.put("lat", latitude.floatValue());
	            if(longitude != null)
	                params.put("long", longitude.floatValue());
	            if(routeType != null)
	                params.put("route_type", routeType.intValue());
	            if(filter != null)
	            	params.put("category", filter.getFilterString());
	            if(mode != null) 
                {
	            	params.put("mode", mode.getModeString());
	            }
	            if(minMiles != null)
	            	params.put("start_distance", minMiles.intValue());
	            if(maxMiles != null)
	            	params.put("end_distance", maxMiles.intValue());
	            if(routeId != 0) 
                {
	            	params.put("route_id", routeId);
	            }

                final String urlStr = MMFAPI.composeUrlMobile("routes", USER_ROUTES_METHOD, params.getParameters()); 

                istream = MMFAPI.executeWithoutParse(urlStr);
                final JSONObject jsonObject = (JSONObject) new JSONTokener(inputStreamToString(istream)).nextValue();
                final OutputNode routes = parseJsonObject(jsonObject, "", 0);
                apiResponse.setHttpCode(HttpURLConnection.HTTP_OK);
				
                OutputNode output = routes.find("routes");
	                           
                // Each child of the "routes" node becomes a RouteInfo, appended after any local
                // entries.
                for(OutputNode node: output.getChildren()) {
                    RouteInfo routeInfo = new RouteInfo();
                    routeInfo.setRouteName(node.find("name").getValue());
                    routeInfo.setId(Utils.strToInt(node.find("id").getValue()));
                    routeInfo.key = node.find("key").getValue();
                    routeInfo.state = node.find("state").getValue();
                    routeInfo.city = node.find("city").getValue();
                    routeInfo.distance = Utils.strToFloat(node.find("distance").getValue());
                    routeInfo.distanceAway = Utils.strToFloat(node.find("distance_away").getValue());
					// Only the exact string "1" counts as bookmarked.
					routeInfo.bookmarked = "1".contentEquals(node.find("bookmarked").getValue()) ? true : false;
					routeInfo.startLatitude = Utils.strToDouble(node.find("start_point_latitude").getValue());
					routeInfo.startLongitude = Utils.strToDouble(node.find("start_point_longitude").getValue());				
					
		            OutputNode activityTypeNode = node.find("activity_type");
					// The activity type is set again after the loop's checks further down, falling
					// back to 0 and null when the node has no children or the values are empty.
					routeInfo.setActivityType(Utils.strToInt(activityTypeNode.find("id").getValue()), activityTypeNode.find("name").getValue());
						
					OutputNode climbStats = node.find("climb_stats");
					// Climb stats are read only when the node has children, and an empty value
					// leaves its field unchanged.
					if (climbStats.getChildrenCount() > 0) {
                        String value = climbStats.find("ascent").getValue();
                        if (!Utils.isEmpty(value)) {
                            routeInfo.ascent = Utils.strToDouble(value);
                        }
                        value = climbStats.find("descent").getValue();
                        if (!Utils.isEmpty(value)) {
                            routeInfo.descent = Utils.strToDouble(value);
                        }
                        value = climbStats.find("min").getValue();
                        if (!Utils.isEmpty(value)) {
                            routeInfo.min_climb = Utils.strToDouble(value);
                        }
                        value = climbStats.find("max").getValue();
                        if (!Utils.isEmpty(value)) {
                            routeInfo.max_climb = Utils.strToDouble(value);
                        }
                    }

					OutputNode activityType = node.find("activity_type");
					int actType = 0;
					String actName = null;
					if (activityType.getChildrenCount() > 0) {
                        String value = activityType.find("id").getValue();
                        if (!Utils.isEmpty(value)) {
                            actType = Utils.strToInt(value);
                        }
                        value = activityType.find("name").getValue();
                        if (!Utils.isEmpty(value)) {
                            actName = value;
                        }
                    }
					routeInfo.setActivityType(actType, actName);                                         
                    routeList.add(routeInfo);
                }
            }
            catch (JSONException e) {
                // JSON errors discard any local routes already collected and return the -1 error
                // data right away.
                apiResponse.setHttpCode(HttpURLConnection.HTTP_NOT_FOUND);
                apiResponse.setServerException(e);
                apiResponse.setData(new RoutesInfo(-1, "There appears to be a problem with this request.  Please try again at a later point in time."));
                return apiResponse;
            }
            catch (Exception e) {
                // A non-JSON failure with no routes collected yet returns the -1 error. Otherwise
                // execution falls through, and the partial list is reported as a success.
                MmfLogger.error("", e);
                //since we don't want to lose routes that we have already retrieved, just return them now
                if(routeList.size() == 0) {
                    apiResponse.setServerException(e);
                    apiResponse.setData(new RoutesInfo(-1, "There appears to be a problem with this request.  Please try again at a later point in time."));
                    return apiResponse;
                }
            }
            finally {
            	// Finally also runs before the early returns above, so the stream is closed on
            	// every path.
            	if(istream != null) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                    }
                }
            } 
			// Reached on success and on partial failure alike, with the list size as the count.
			apiResponse.setServerStatus(1);
            apiResponse.setData(new RoutesInfo(routeList.size(), routeList));
            return apiResponse;
        }
    }

	/**
	 * A subclass of GetRoutes which requests the data for a single route.
	 */
	public static class GetRoute extends GetRoutes {
		/**
		 * Goes through the seven-argument constructor with the SINGLE filter and null route type,
		 * mode and minimum, which leaves maxMiles null. The id is then sent as route_id, since it
		 * is non-zero.
		 */
		public GetRoute(Context context, Double latitude, Double longitude, int routeId) {
	        super(context, latitude, longitude, null, RouteFilter.SINGLE, null, null);
	        setRouteId(routeId);
	    }
	}


}
