/*
 * Builds and sends one GET request that creates a workout on the server or edits one. The
 * constructor only stores the credentials, the manual flag and the WorkoutInfo. doRequest copies
 * each non-null WorkoutInfo field into an MMFAPIParameters map keyed by ApiKeys and adds two fixed
 * flags. It then picks the create or edit method by whether a server workout id is set, composes
 * the URL with MMFAPI.composeUrl and sends it through ServerRequest.doGetRequest. The reply stream
 * goes to CreateWorkoutResponse.parseData.
 */
package com.velvadex.android.dal.workouts;

import com.velvadex.android.api.MMFAPI;
import com.velvadex.android.api.MMFAPIParameters;
import com.velvadex.android.dal.ServerRequest;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;

/**
 * The Class CreateWorkoutRequest.
 */
public class CreateWorkoutRequest extends ServerRequest<CreateWorkoutResponse> {

	/**
	 * One of these two method names is passed to MMFAPI.composeUrl. The edit name is used when
	 * WorkoutInfo.getWorkoutId() is non-null, and the create name otherwise.
	 */
	public final static String EDIT_WORKOUT_METHOD = "edit_workout";
	public final static String CREATE_WORKOUT_METHOD = "create_workout";
	
	/** The user. */
	private String user;
	
	/** The password. */
	private String password;
	
	/** The Workout. */
	private WorkoutInfo workoutInfo;
	
	/**
	 * This is a Boolean and may be null. doRequest treats null the same as false.
	 */
	private Boolean isManual;

	
	
	
	
	/**
	 * Instantiates a new creates the workout request.
	 * 
	 * @param user the user
	 * @param password the password
	 * @param isManual whether the workout was entered manually
	 * @param workoutInfo the workout info
	 */
	public CreateWorkoutRequest( String user, String password, Boolean isManual, WorkoutInfo workoutInfo ) {
		// No argument is checked here. doRequest dereferences workoutInfo at once, so it must be
		// non-null before doRequest is called.
		this.user = user;  
		this.password = password;
		this.isManual = isManual;
		this.workoutInfo = workoutInfo;
	}
	
	/**
	 * Do request.
	 * 
	 * @return the int
	 * 
	 * @throws InvalidParameterException the invalid parameter exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public int doRequest() throws InvalidParameterException, UnsupportedEncodingException {
		String url;

		String urlPart = ApiKeys.API_PART_WORKOUTS;	
		MMFAPIParameters params = new MMFAPIParameters("json");
		// Every request carries the credentials under the keys "u" and "p", in the same map as the
		// workout fields.
		params.put("u", user);
		params.put("p", password);
		
		// Setup all the parameters for either create or edit
		if(workoutInfo.getLocalId() != null) {
			params.put(ApiKeys.WORKOUT_KEY, workoutInfo.getLocalId());
		}
		if(workoutInfo.getName() != null) {
			params.put(ApiKeys.WORKOUT_NAME, workoutInfo.getName());
		}
		if(workoutInfo.getActivityTypeId() != null) {
			params.put(ApiKeys.WORKOUT_ACTIVITY_TYPE_ID, workoutInfo.getActivityTypeId());
		}
		if(workoutInfo.getPrivacy() != null) {
			// Privacy is sent as its numeric id, not as the object.
			params.put(ApiKeys.PRIVACY, workoutInfo.getPrivacy().getId());
		}
		if (workoutInfo.getDate() != null) {
			// The date and the times are turned into wire form by getServerDate and getServerTime,
			// so those methods decide the format the server receives.
			params.put(ApiKeys.WORKOUT_DATE, workoutInfo.getDate().getServerDate());
		}
		if (workoutInfo.getStartTime() != null) {
			params.put(ApiKeys.WORKOUT_START_TIME, workoutInfo.getStartTime().getServerTime());
		}
		if (workoutInfo.getEndTime() != null) {
			params.put(ApiKeys.WORKOUT_END_TIME, workoutInfo.getEndTime().getServerTime());
		}
		if (workoutInfo.getAvgPace() != null) {
			params.put(ApiKeys.WORKOUT_PACE_AVG, workoutInfo.getAvgPace());
		}
		if (workoutInfo.getAvgSpeed() != null) {
			params.put(ApiKeys.WORKOUT_SPEED_AVG, workoutInfo.getAvgSpeed());
		}
		if (workoutInfo.getCaloriesBurned() != null) {
			params.put(ApiKeys.WORKOUT_CALORIES, workoutInfo.getCaloriesBurned());
		}
		if (workoutInfo.getAvgHr() != null) {
			params.put(ApiKeys.WORKOUT_HEARTRATE_AVG, workoutInfo.getAvgHr());
		}
		if (workoutInfo.getMinHr() != null) {
			params.put(ApiKeys.WORKOUT_HEARTRATE_MIN, workoutInfo.getMinHr());
		}
		if (workoutInfo.getMaxHr() != null) {
			params.put(ApiKeys.WORKOUT_HEARTRATE_MAX, workoutInfo.getMaxHr());
		}
		if (workoutInfo.getDistance() != null) {
			params.put(ApiKeys.WORKOUT_DISTANCE_MILES, workoutInfo.getDistance());
		}
		if (workoutInfo.getTimeTaken() != null) {
			params.put(ApiKeys.WORKOUT_TIME_SECONDS, workoutInfo.getTimeTaken());
		}
		if (workoutInfo.getRouteKey() != null) {
			params.put(ApiKeys.WORKOUT_ROUTE_KEY, workoutInfo.getRouteKey());
		}
		if (workoutInfo.getRepetitions() != null) {
			params.put(ApiKeys.WORKOUT_REPETITIONS, workoutInfo.getRepetitions());
		}
		// This flag is set to true on every create and every edit.
		params.put("noautotrack", true);
		// Null and false both become 0, and only Boolean.TRUE becomes 1. For example, a request
		// built with isManual null sends is_manual=0.
		params.put("is_manual", isManual != null && isManual ? 1 : 0);
		
		// No server id means the workout is new, so it is created. With an id, the same parameter
		// set goes to the edit method. The local id, when present, is sent in both cases.
		if (workoutInfo.getWorkoutId() == null) {//create
			url = MMFAPI.composeUrl(urlPart, CREATE_WORKOUT_METHOD, params.getParameters());
		}
		else {
			url = MMFAPI.composeUrl(urlPart, EDIT_WORKOUT_METHOD, params.getParameters()); 

		}

		// The int comes straight from ServerRequest.doGetRequest; this method adds no meaning of
		// its own to it.
		return doGetRequest(url);
	}

	@Override
	public CreateWorkoutResponse parseResponse( InputStream inputStream ) {
		// All parsing of the reply is left to CreateWorkoutResponse.parseData.
		return CreateWorkoutResponse.parseData(inputStream);
	}	

}
