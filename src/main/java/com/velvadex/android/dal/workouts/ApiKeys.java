/*
 * Defines the string constants used to talk to the server about workouts: one URL path segment and
 * the parameter and field names under which workout data is sent. The class is package-private, so
 * only code in this package can use them. CreateWorkoutRequest takes the path segment and the keys
 * for the fields it sends from here when it builds its parameter map.
 */
package com.velvadex.android.dal.workouts;

class ApiKeys {

	// Workout request keys
	
	public static final String API_PART_WORKOUTS =			"workouts/";
	/**
	 * USER_ID and WORKOUT_USER_ID have the same value, "user_id", so both constants name the same
	 * field.
	 */
	public static final String USER_ID =					"user_id";
	
	/**
	 * From here down the keys name workout fields. CreateWorkoutRequest sends a field under one of
	 * these keys only when the matching WorkoutInfo value is non-null.
	 */
	public static final String WORKOUT_LIST =         "workouts";
	public static final String WORKOUT_COUNT =        "count";
	public static final String WORKOUT_USER_ID =      "user_id";
	public static final String WORKOUT_ID =           "workout_id";
	public static final String WORKOUT_CREATED_DATE = "created_date";
	public static final String WORKOUT_UPDATED_DATE = "updated_date";
	public static final String WORKOUT_CREATED_DATE_RAW = "create_date_raw";
	public static final String WORKOUT_UPDATED_DATE_RAW = "updated_date_raw";
	public static final String WORKOUT_DATE =         "workout_date";
	public static final String WORKOUT_DATE_RAW =         "raw_workout_date";
	public static final String WORKOUT_START_TIME =   "workout_start_time";
	public static final String WORKOUT_START_TIME_RAW = "workout_start_time_cst";
	public static final String WORKOUT_END_TIME =     "workout_end_time";
	public static final String WORKOUT_END_TIME_RAW = "workout_end_time_cst";
	public static final String WORKOUT_TYPE_ID =      "workout_type_id";
	public static final String WORKOUT_TYPE_NAME =    "workout_type_name";
	/**
	 * The constant's name and its value differ: CreateWorkoutRequest sends WorkoutInfo.getName()
	 * under the key "workout_description".
	 */
	public static final String WORKOUT_NAME =         "workout_description";
	/**
	 * The request passes WorkoutInfo.getDistance() under this key exactly as it is, with no unit
	 * conversion in between.
	 */
	public static final String WORKOUT_DISTANCE_MILES ="distance";
	/**
	 * This key carries WorkoutInfo.getLocalId(), not the server workout id. The server id is never
	 * sent as a parameter; it only decides whether the request creates or edits.
	 */
	public static final String WORKOUT_KEY =          "workout_key";
	public static final String WORKOUT_TIME_SECONDS = "time_taken";
	public static final String WORKOUT_WEIGHT_LBS =   "weight";
	public static final String WORKOUT_CALORIES =     "calories_burned";
	public static final String WORKOUT_NOTES =        "notes";
	public static final String WORKOUT_PACE_AVG =     "avg_pace";
	public static final String WORKOUT_PACE_MIN =     "min_pace";
	public static final String WORKOUT_PACE_MAX =     "max_pace";
	public static final String WORKOUT_SPEED_AVG =    "avg_speed";
	public static final String WORKOUT_SPEED_MIN =    "min_speed";
	public static final String WORKOUT_SPEED_MAX =    "max_speed";
	public static final String WORKOUT_METS =         "mets";
	public static final String WORKOUT_POWER_AVG =    "avg_power";
	public static final String WORKOUT_POWER_MIN =    "min_power";
	public static final String WORKOUT_POWER_MAX =    "max_power";
	public static final String WORKOUT_CADENCE_AVG =  "avg_cadence";
	public static final String WORKOUT_CADENCE_MIN =  "min_cadence";
	public static final String WORKOUT_CADENCE_MAX =  "max_cadence";
	public static final String WORKOUT_HEARTRATE_AVG = "avg_hr";
	public static final String WORKOUT_HEARTRATE_MIN = "min_hr";
	public static final String WORKOUT_HEARTRATE_MAX = "max_hr";
	/**
	 * The request code sends privacy under PRIVACY ("privacy_setting"), not under this key.
	 */
	public static final String WORKOUT_PRIVACY =      "workout_privacy_setting";	
	public static final String WORKOUT_ACTIVITY_TYPE_ID = "activity_type_id";
	public static final String WORKOUT_QUALITY =      "quality_level";
	public static final String WORKOUT_EFFORT =       "effort_level";
	public static final String WORKOUT_COMPLETED =    "completed_flag";
	public static final String WORKOUT_ROUTE_KEY =    "route_key";
	public static final String WORKOUT_ROUTE_ID =    "route_id";
	public static final String WORKOUT_ROUTE_NAME =    "route_name";
	public static final String WORKOUT_SHOE_ID =      "shoe_id";
	public static final String WORKOUT_PARENT_TYPE_ID = "parent_workout_type_id";
	public static final String WORKOUT_STEPS =        "number_of_steps";
	public static final String WORKOUT_REPETITIONS =  "number_of_repetitions";		
	public static final String TIMESERIES_POINTS_IGNORED = "ignored";	
	/**
	 * CreateWorkoutRequest sends the privacy object's getId() under this key.
	 */
	public static final String PRIVACY = "privacy_setting";
	

}
