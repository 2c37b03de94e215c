/*
 * Defines the request objects for the course endpoints of the mobile API. Each nested request
 * stores its constructor arguments. Its execute method builds a URL, runs the call and fills an
 * MMFAPIResponse with an HTTP code, a server status or exception, and parsed data. The leaderboard
 * and route-course requests read the raw stream and check the JSON envelope themselves, looking
 * for an empty "errors" array and an "output" object. The user-history and map requests use
 * executeJson and go by the MethodResult failure flag. The requests share no state, and each
 * execute catches every exception instead of throwing it.
 */
package com.velvadex.android.api;

import com.velvadex.android.api.ApiRequest.MMFAPIRequest;
import com.velvadex.android.api.ApiRequest.MMFAPIResponse;
import com.velvadex.android.api.data.CourseInfo;
import com.velvadex.android.api.data.CourseLeaders;
import com.velvadex.android.api.data.CourseLocations;
import com.velvadex.android.api.data.CourseUserHistory;
import com.velvadex.android.api.data.RouteCourses;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MMFAPICourses extends MMFAPI {
    // ===========================================================
    // Constants
    // ===========================================================

    private final static String DOMAIN_COURSES = "courses";
    /**
     * Method names are appended after the courses domain and a course id by composeUrlMobile, one
     * per endpoint below.
     */
    private final static String METHOD_LEADERBOARD = "leaderboard.json";
    private final static String METHOD_USER_HISTORY = "user_history.json";
    private final static String METHOD_MAP = "map.json";

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public static class LeaderboardRequest implements MMFAPIRequest {
        private int courseId;
        private int activityTypeId;
        private int year;
        private int month;

        /**
         * Arguments are stored as given with no range checks, so a year or month outside the
         * expected range is sent unchanged.
         */
        public LeaderboardRequest(int courseId, int activityTypeId, int year, int month) {
            this.courseId = courseId;
            this.year = year;
            this.month = month;
            this.activityTypeId = activityTypeId;
        }

        @Override
        public MMFAPIResponse execute() {
            MMFAPIResponse apiResponse = new MMFAPIResponse();
            CourseLeaders leaders = null;
            InputStream is = null;
            try {
                MMFAPIParameters params = new MMFAPIParameters("json")
                        .put("output", "json")
                        .put("activity_type_id", activityTypeId)
                        .put("year", year)
                        .put("month", month);
                // The course id goes into the URL path through composeUrlMobile, while the other
                // values travel as query parameters.
                String url = composeUrlMobile(DOMAIN_COURSES, METHOD_LEADERBOARD, courseId, params.getParameters());
                is = executeWithoutParse(url);
                JSONTokener jtok = new JSONTokener(inputStreamToString(is));
                // If the body is valid JSON but not an object, this cast throws
                // ClassCastException, which lands in the generic catch rather than the JSON one.
                JSONObject reply = (JSONObject) jtok.nextValue();
                // A reply with no "errors" array makes getJSONArray throw JSONException, so it is
                // reported as not found instead of bad request.
                JSONArray jErrors = reply.getJSONArray("errors");
                // Both conditions are required: an empty errors list with no "output" key is still
                // treated as a bad request.
                if (jErrors.length() == 0 && reply.has("output")) {
                    JSONObject json = reply.getJSONObject("output");
                    OutputNode output = parseJsonObject(json, "", 0);
                    apiResponse.setHttpCode(HttpURLConnection.HTTP_OK);
                    leaders = new CourseLeaders(output);
                } else {
                    apiResponse.setHttpCode(HttpURLConnection.HTTP_BAD_REQUEST);
                    MmfLogger.error("errors=" + jErrors.toString());
                }
            } catch (JSONException e) {
                // Any JSON failure, including an empty or truncated body, is mapped to 404 and the
                // exception is kept for the caller.
                apiResponse.setHttpCode(HttpURLConnection.HTTP_NOT_FOUND);
                apiResponse.setServerException(e);
                MmfLogger.error("", e);
            } catch (Exception e) {
                // Network and other failures record only the exception and leave the HTTP code
                // unset.
                apiResponse.setServerException(e);
                MmfLogger.error("", e);
            } finally {
                // Closing happens in finally so the stream is released on success and failure
                // alike; a failed close is deliberately swallowed.
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
            // Data is set after the try, so it stays null on every path except a successful parse.
            apiResponse.setData(leaders);
            return apiResponse;
        }
    }

    public static class UserHistory implements MMFAPIRequest {
        private int courseId;
        private int activityTypeId;

        public UserHistory(int courseId, int activityTypeId) {
            this.courseId = courseId;
            this.activityTypeId = activityTypeId;
        }

        @Override
        public MMFAPIResponse execute() {
            MMFAPIResponse apiResponse = new MMFAPIResponse();
            // Starts empty so the log message below still works when the URL cannot be composed.
            String url = "";
            try {
            	MMFAPIParameters params = new MMFAPIParameters();
            	params.put("activity_type_id", activityTypeId);
                url = composeUrlMobile(DOMAIN_COURSES, METHOD_USER_HISTORY, courseId , params.getParameters());

                // executeJson does the request and parsing in one step, so no stream has to be
                // closed here.
                MethodResult methodResult = executeJson(url);
                apiResponse.setHttpCode(methodResult.getHttpResponseCode());
                // The server status is given the failure flag itself, so true means the call
                // failed.
                apiResponse.setServerStatus(methodResult.hasFailed());
                if(!methodResult.hasFailed()) {
                    // Data is attached only on success; on failure the response carries just the
                    // code and status.
                    CourseUserHistory courseUserHistory = new CourseUserHistory(methodResult.getOutput());
                    apiResponse.setData(courseUserHistory);
                }
            } catch (Exception e) {
                apiResponse.setServerException(e);
                MmfLogger.error("Error getting course user history: " + url, e);
            }
            return apiResponse;
        }
    }

    public static class LocsAndElevation implements MMFAPIRequest {
        private int courseId;

        public LocsAndElevation(int courseId) {
            this.courseId = courseId;
        }

        @Override
        public MMFAPIResponse execute() {
            MMFAPIResponse apiResponse = new MMFAPIResponse();
            String url = "";
            try {
                // No query parameters are added, so the URL identifies the course only by its
                // path.
                MMFAPIParameters params = new MMFAPIParameters();
                url = composeUrlMobile(DOMAIN_COURSES, METHOD_MAP, courseId, params.getParameters());
                
                MethodResult methodResult = executeJson(url);
                apiResponse.setHttpCode(methodResult.getHttpResponseCode());
                apiResponse.setServerStatus(methodResult.hasFailed());
                if(!methodResult.hasFailed()) {
                    // The course id is passed along with the output so the resulting locations
                    // object knows which course it belongs to.
                    CourseLocations courseLocations  = new CourseLocations(courseId, methodResult.getOutput());
                    apiResponse.setData(courseLocations);
                }
            } catch (Exception e) {
                apiResponse.setServerException(e);
                MmfLogger.error("Error getting course locs: " + url, e);
            }
            return apiResponse;
        }
    }

    public static class RouteCoursesRequest implements MMFAPIRequest {
        private int routeId;
        private long workoutId;
        private int thumbnailMdpiSize;

        /**
         * A workout id of zero acts as "none", so this constructor always makes execute query by
         * route id.
         */
        public RouteCoursesRequest(int routeId, int thumbnailMdpiSize) {
            this.routeId = routeId;
            this.workoutId = 0;
            this.thumbnailMdpiSize = thumbnailMdpiSize;
        }

        public RouteCoursesRequest(int routeId, long workoutId, int thumbnailMdpiSize) {
            this.routeId = routeId;
            this.workoutId = workoutId;
            this.thumbnailMdpiSize = thumbnailMdpiSize;
        }

        @Override
        public MMFAPIResponse execute() {
            MMFAPIResponse apiResponse = new MMFAPIResponse();
            RouteCourses routeCourses  = null;
            InputStream is = null;
            try {
                // The thumbnail size is converted from an mdpi value to device pixels. The same
                // number is used for width and height, so thumbnails are requested square.
                int imgSize = Utils.calculateDpiPixels(thumbnailMdpiSize);
                MMFAPIParameters params = new MMFAPIParameters("json");
                params.put("output", "json");
                params.put("thumbnail", "True");
                params.put("thumbnail_width", imgSize);
                params.put("thumbnail_height", imgSize);
                // A workout id takes precedence over the route id
                if (workoutId != 0) {
                    params.put("workout_id", workoutId);                	
                } else {
                    params.put("route_id", routeId);
                }
                
                // This overload takes a method name with no domain or id, so the filter goes only
                // through the workout_id or route_id query parameter.
                String url = composeUrlMobile("courses.json", params.getParameters());
                is = executeWithoutParse(url);
                JSONTokener jtok = new JSONTokener(inputStreamToString(is));
                JSONObject reply = (JSONObject)jtok.nextValue();
                JSONArray jErrors =  reply.getJSONArray("errors");
                if (jErrors.length() == 0 && reply.has("output")) {
                    JSONObject json = reply.getJSONObject("output");
                    OutputNode output = parseJsonObject(json, "", 0);               
	                apiResponse.setHttpCode(HttpURLConnection.HTTP_OK);                	
	                // The result is keyed by routeId even when the query used a workout id.
	                routeCourses = new RouteCourses(routeId);
	
	                // Each child of the "courses" node becomes one CourseInfo, added in the order
	                // the server sent them.
	                for (OutputNode courseNode : output.find("courses").getChildren()) {
	                    CourseInfo courseInfo = new CourseInfo(courseNode);
	                    routeCourses.addCourse(courseInfo);
	                }
                } else {
                    // Server-reported errors are only logged, and no exception is attached to the
                    // response.
                    apiResponse.setHttpCode(HttpURLConnection.HTTP_BAD_REQUEST);                	
                    MmfLogger.error("errors=" + jErrors.toString());
                }
            } catch (JSONException e) {
                apiResponse.setHttpCode(HttpURLConnection.HTTP_NOT_FOUND);
                apiResponse.setServerException(e);
                MmfLogger.error("", e);
            } catch (Exception e) {
                apiResponse.setServerException(e);
                MmfLogger.error("", e);
            } finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // If adding courses throws partway through, the partly filled object is still returned
            // alongside the exception and the 200 code set earlier.
            apiResponse.setData(routeCourses);
            return apiResponse;
        }
    }
}
