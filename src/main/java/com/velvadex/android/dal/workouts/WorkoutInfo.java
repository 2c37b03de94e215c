/*
 * Holds one workout record that Gson fills from server JSON keys through @SerializedName and
 * ORMLite stores in the "workouts" table through the COLUMN_* names. Fields with a JSON name but
 * no @DatabaseField (serverCreateDateRaw, parentWorkoutTypeId, routeKey) are not stored, so a row
 * read back from the database leaves them null. distanceMeters has neither annotation and is
 * derived from the stored miles value. Start and end times are kept as server-format strings and
 * turned into DateTime only when read, with the "raw" string winning over the plain one.
 * updateFrom overwrites an existing instance with another record, giving it fresh Date objects.
 */
package com.velvadex.android.dal.workouts;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velvadex.android.api.data.WorkoutPrivacy;
import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.AbstractEntity;

import java.io.Serializable;
import java.util.Date;

/**
 * DAO and DTO entity for Workout Info
 */
@DatabaseTable(tableName = "workouts")
public class WorkoutInfo extends AbstractEntity implements Serializable
{
	/**
	 * Version used by Java serialization; a stream written with a different value fails to
	 * deserialize with InvalidClassException, so change it together with incompatible field
	 * changes.
	 */
	private static final long serialVersionUID = 4L;
	
	/**
	 * Names of columns used by DataBase to store this entity.
	 * Keep in mind SQLite considers them case-insensitive
	 */
	protected static final String COLUMN_LOCAL_ID = "localId";
	/**
	 * ORMLite reads and writes each column by these exact strings, so editing one makes the field
	 * map to a different column than rows already stored under the old name.
	 */
	protected static final String COLUMN_SERVER_CREATE_DATE = "servercCreateDate";
	protected static final String COLUMN_USER_ID = "userId";
	protected static final String COLUMN_WORKOUT_ID = "workoutId";
	protected static final String COLUMN_START_TIME_RAW = "startTimeRaw";
	protected static final String COLUMN_START_TIME = "startTime";
	protected static final String COLUMN_DATE = "date";
	protected static final String COLUMN_ACTIVITY_ID = "activityId";
	protected static final String COLUMN_ROUTE_ID = "routeId";
	protected static final String COLUMN_NAME = "name";
	protected static final String COLUMN_ROUTE_KEY = "routeKey";
	protected static final String COLUMN_ROUTE_NAME = "routeName";
	protected static final String COLUMN_TIME_SECONDS = "timeSeconds";
	protected static final String COLUMN_DISTANCE_MILES = "distanceMiles";
	protected static final String COLUMN_SHOE_ID = "shoeId";
	protected static final String COLUMN_EFFORT = "effort";
	protected static final String COLUMN_NOTES = "notes";
	protected static final String COLUMN_PACE_AVG = "paceAvg";
	protected static final String COLUMN_SPEED_AVG = "speedAvg";
	protected static final String COLUMN_CADENCE_AVG = "cadenceAvg";
	protected static final String COLUMN_STEPS = "steps";
	protected static final String COLUMN_WEIGHT = "weight";
	protected static final String COLUMN_REPETITIONS = "repetitions";
	protected static final String COLUMN_CALORIES = "calories";
	protected static final String COLUMN_METS = "mets";
	
	protected static final String COLUMN_SPEED_MIN = "speedMin";
	protected static final String COLUMN_SPEED_MAX = "speedMax";
	protected static final String COLUMN_PACE_MIN = "paceMin";
	protected static final String COLUMN_PACE_MAX = "paceMax";
	protected static final String COLUMN_HEARTRATE_MIN = "heartRateMin";
	protected static final String COLUMN_HEARTRATE_AVG = "heartRateAvg";
	protected static final String COLUMN_HEARTRATE_MAX = "heartRateMax";
	protected static final String COLUMN_POWER_MIN = "powerMin";
	protected static final String COLUMN_POWER_AVG = "powerAvg";
	protected static final String COLUMN_POWER_MAX = "powerMax";
	protected static final String COLUMN_CADENCE_MIN = "cadenceMin";
	protected static final String COLUMN_CADENCE_MAX = "cadenceMax";
	
	protected static final String COLUMN_QUALITY = "quality";
	protected static final String COLUMN_PRIVACY = "privacy";
	protected static final String COLUMN_END_TIME = "endTime";
	protected static final String COLUMN_END_TIME_RAW = "endTimeRaw";

	/**
	 * The local identifier travels in JSON under "workout_key", not under a name containing
	 * "local".
	 */
	@SerializedName("workout_key")
	@DatabaseField(columnName = COLUMN_LOCAL_ID)
	private Long localId;
	
	@SerializedName("user_id")
	@DatabaseField(columnName = COLUMN_USER_ID)
	private Long userId;
	
	@SerializedName("workout_id")
	@DatabaseField(columnName = COLUMN_WORKOUT_ID)
	private Long workoutId;
	
	@SerializedName("workout_description")
	@DatabaseField(columnName= COLUMN_NAME)
	private String name;
	
	/**
	 * ENUM_STRING stores the enum constant's name, so renaming a WorkoutPrivacy constant leaves
	 * stored rows holding a name that no longer matches any constant.
	 */
	@SerializedName("workout_privacy_setting")
	@DatabaseField(columnName = COLUMN_PRIVACY, dataType = DataType.ENUM_STRING)
	private WorkoutPrivacy privacy;
	
	/**
	 * getStartTime reads this string first and uses serverStartTime only when this one is empty by
	 * Utils.isEmpty.
	 */
	@SerializedName("workout_start_time_cst")
	@DatabaseField(columnName = COLUMN_START_TIME_RAW)
	private String serverStartTimeRaw;
	
	@SerializedName("workout_start_time")
	@DatabaseField(columnName = COLUMN_START_TIME)
	private String serverStartTime;

	/**
	 * getEndTime prefers this over serverEndTime, the same way the start times work.
	 */
	@DatabaseField(columnName = COLUMN_END_TIME_RAW)
	@SerializedName("workout_end_time_cst")
	private String serverEndTimeRaw;
	
	@SerializedName("workout_end_time")
	@DatabaseField(columnName = COLUMN_END_TIME)
	private String serverEndTime;
	
	/**
	 * DATE_LONG keeps the date as epoch milliseconds in a numeric column, while serverCreateDate
	 * below uses ORMLite's default Date storage.
	 */
	@SerializedName("workout_date")
	@DatabaseField(columnName = COLUMN_DATE, dataType = DataType.DATE_LONG)
	private Date date;
	
	/**
	 * A non-null value is what isServerSaved reports as true, whether it came from JSON, from the
	 * database or from setServerCreateDate.
	 */
	@SerializedName("created_date")
	@DatabaseField(columnName = COLUMN_SERVER_CREATE_DATE)
	private Date serverCreateDate;
	
	/**
	 * JSON only: not stored in the database and not copied by updateFrom, so it keeps whatever
	 * value the target instance already had.
	 */
	@SerializedName("create_date_raw")
	private Date serverCreateDateRaw;
	
	@SerializedName("activity_type_id")
	@DatabaseField(columnName = COLUMN_ACTIVITY_ID)
	private Integer activityTypeId;
	
	/**
	 * JSON only and not stored, although updateFrom copies it.
	 */
	@SerializedName("parent_workout_type_id")
	private Integer parentWorkoutTypeId;
	
	@SerializedName("route_id")
	@DatabaseField(columnName = COLUMN_ROUTE_ID)
	private Integer routeId;
	
	@SerializedName("route_key")
	private String routeKey;
	
	@SerializedName("route_name")
	@DatabaseField(columnName = COLUMN_ROUTE_NAME)
	private String routeName;
	
	@SerializedName("time_taken")
	@DatabaseField(columnName = COLUMN_TIME_SECONDS)
	private Integer timeTaken;
	
	/**
	 * The only stored distance; getDistanceMeters treats it as miles when it converts.
	 */
	@SerializedName("distance")
	@DatabaseField(columnName = COLUMN_DISTANCE_MILES)
	private Double distanceMiles;
	private Double distanceMeters;
	
	@SerializedName("calories_burned")
	@DatabaseField(columnName = COLUMN_CALORIES)
	private Integer caloriesBurned;
	
	@SerializedName("mets")
	@DatabaseField(columnName = COLUMN_METS)
	private Double mets;
	
	@SerializedName("notes")
	@DatabaseField(columnName = COLUMN_NOTES)
	private String notes;
	
	@SerializedName("shoe_id")
	@DatabaseField(columnName = COLUMN_SHOE_ID)
	private Integer shoeId;
	
	@SerializedName("number_of_repetitions")
	@DatabaseField(columnName = COLUMN_REPETITIONS)
	private Integer repetitions;
	
	@SerializedName("number_of_steps")
	@DatabaseField(columnName = COLUMN_STEPS)
	private Integer steps;
	
	@SerializedName("weight")
	@DatabaseField(columnName = COLUMN_WEIGHT)
	private Double weightLbs;
	
	@SerializedName("effort_level")
	@DatabaseField(columnName = COLUMN_EFFORT)
	private Integer effortLevel;
	
	@SerializedName("quality_level")
	@DatabaseField(columnName = COLUMN_QUALITY)
	private Integer qualityLevel;
	
	@SerializedName("min_speed")
    @DatabaseField(columnName = COLUMN_SPEED_MIN)
	private Float minSpeed;
	
	@SerializedName("avg_speed")
    @DatabaseField(columnName = COLUMN_SPEED_AVG)
	private Float avgSpeed;
	
	@SerializedName("max_speed")
    @DatabaseField(columnName = COLUMN_SPEED_MAX)
	private Float maxSpeed;
	
	@SerializedName("min_pace")
    @DatabaseField(columnName = COLUMN_PACE_MIN)
	private Float minPace;
	
	@SerializedName("avg_pace")
    @DatabaseField(columnName = COLUMN_PACE_AVG)
	private Float avgPace;
	
	@SerializedName("max_pace")
    @DatabaseField(columnName = COLUMN_PACE_MAX)
	private Float maxPace;
	
	@SerializedName("min_hr")
    @DatabaseField(columnName = COLUMN_HEARTRATE_MIN)
	private Integer minHr;
	
	@SerializedName("avg_hr")
    @DatabaseField(columnName = COLUMN_HEARTRATE_AVG)
	private Integer avgHr;
	
	@SerializedName("max_hr")
    @DatabaseField(columnName = COLUMN_HEARTRATE_MAX)
	private Integer maxHr;
	
	@SerializedName("min_power")
    @DatabaseField(columnName = COLUMN_POWER_MIN)
	private Float minPower;
	
	@SerializedName("avg_power")
    @DatabaseField(columnName = COLUMN_POWER_AVG)
	private Float avgPower;
	
	@SerializedName("max_power")
    @DatabaseField(columnName = COLUMN_POWER_MAX)
	private Float maxPower;
	
	@SerializedName("avg_cadence")
    @DatabaseField(columnName = COLUMN_CADENCE_AVG)
	private Float avgCadence;
	
	
	/**
	 * Method that copies all relevant information from supplied workoutInfo
	 * object to this workoutInfo object
	 * 
	 * @param fromWorkoutInfo - WorkoutInfo object, from which relevant information
	 * should be copied
	 */
	public void updateFrom(WorkoutInfo fromWorkoutInfo){
		
		// Every field is assigned, nulls included, so this replaces the whole record rather than
		// merging, including the local and server ids.
		this.localId = fromWorkoutInfo.localId;
		this.userId = fromWorkoutInfo.userId;
		this.workoutId = fromWorkoutInfo.workoutId;
		this.name = fromWorkoutInfo.name;
		this.privacy = fromWorkoutInfo.privacy;
		// A new Date is made so the two instances never share a mutable Date; otherwise
		// setServerCreateDate, which changes its Date in place with setTime, would alter both
		// records at once.
		this.date = (fromWorkoutInfo.date != null) ? new Date(fromWorkoutInfo.date.getTime()) : null;
		this.serverCreateDate = (fromWorkoutInfo.serverCreateDate != null) ? new Date(fromWorkoutInfo.serverCreateDate.getTime()) : null;
		this.activityTypeId = (fromWorkoutInfo.activityTypeId != null) ? fromWorkoutInfo.activityTypeId : null;
		this.parentWorkoutTypeId = (fromWorkoutInfo.parentWorkoutTypeId != null) ? fromWorkoutInfo.parentWorkoutTypeId : null;
		this.routeId = (fromWorkoutInfo.routeId != null) ? fromWorkoutInfo.routeId : null;
		this.routeKey = fromWorkoutInfo.routeKey;
		this.routeName = fromWorkoutInfo.routeName;
		this.serverStartTimeRaw = fromWorkoutInfo.serverStartTimeRaw;
		this.serverStartTime = fromWorkoutInfo.serverStartTime;
		this.serverEndTimeRaw = fromWorkoutInfo.serverEndTimeRaw;
		this.serverEndTime = fromWorkoutInfo.serverEndTime;
		this.timeTaken = (fromWorkoutInfo.timeTaken != null) ? fromWorkoutInfo.timeTaken : null;
		this.distanceMiles = (fromWorkoutInfo.distanceMiles != null) ? fromWorkoutInfo.distanceMiles : null;
		// Copied with distanceMiles, so the cached meters value stays consistent with the copied
		// miles.
		this.distanceMeters = fromWorkoutInfo.distanceMeters;
		this.caloriesBurned = (fromWorkoutInfo.caloriesBurned != null) ? fromWorkoutInfo.caloriesBurned : null;
		this.mets = (fromWorkoutInfo.mets != null) ? fromWorkoutInfo.mets : null;
		this.notes = fromWorkoutInfo.notes;
		this.shoeId = (fromWorkoutInfo.shoeId != null) ? fromWorkoutInfo.shoeId : null;
		this.repetitions = (fromWorkoutInfo.repetitions != null) ? fromWorkoutInfo.repetitions : null;
		this.steps = (fromWorkoutInfo.steps != null) ? fromWorkoutInfo.steps : null;
		this.weightLbs = (fromWorkoutInfo.weightLbs != null) ? fromWorkoutInfo.weightLbs : null;
		this.effortLevel = (fromWorkoutInfo.effortLevel != null) ? fromWorkoutInfo.effortLevel : null;
		this.qualityLevel = (fromWorkoutInfo.qualityLevel != null) ? fromWorkoutInfo.qualityLevel : null;
		this.minHr = (fromWorkoutInfo.minHr != null) ? fromWorkoutInfo.minHr : null;
		this.avgHr = (fromWorkoutInfo.avgHr != null) ? fromWorkoutInfo.avgHr : null;
		this.maxHr = (fromWorkoutInfo.maxHr != null) ? fromWorkoutInfo.maxHr : null;
		this.minPace = (fromWorkoutInfo.minPace != null) ? fromWorkoutInfo.minPace : null;
		this.avgPace = (fromWorkoutInfo.avgPace != null) ? fromWorkoutInfo.avgPace : null;
		this.maxPace = (fromWorkoutInfo.maxPace != null) ? fromWorkoutInfo.maxPace : null;
		this.minSpeed = (fromWorkoutInfo.minSpeed != null) ? fromWorkoutInfo.minSpeed : null;
		this.avgSpeed = (fromWorkoutInfo.avgSpeed != null) ? fromWorkoutInfo.avgSpeed : null;
		this.maxSpeed = (fromWorkoutInfo.maxSpeed != null) ? fromWorkoutInfo.maxSpeed : null;
		this.minPower = (fromWorkoutInfo.minPower != null) ? fromWorkoutInfo.minPower : null;
		this.avgPower = (fromWorkoutInfo.avgPower != null) ? fromWorkoutInfo.avgPower : null;
		this.maxPower = (fromWorkoutInfo.maxPower != null) ? fromWorkoutInfo.maxPower : null;
		this.avgCadence = fromWorkoutInfo.avgCadence;
	}
	
	public Long getLocalId() {
		return localId;
	}
	
	/**
	 * Takes a primitive, so this setter cannot clear localId back to null.
	 */
	public void setLocalId(long localId) {
		this.localId = localId;
	}
	
	/**
	 * Unboxes the Long into a primitive, so it throws NullPointerException when userId was never
	 * set, for example when the JSON lacked "user_id".
	 */
	public long getUserId() {
		return userId;
	}
	
	public void setUserId(long id) {
		this.userId = id;
	}
	
	public Date getServerCreateDate() {
		return serverCreateDate;
	}
	
	/**
	 * Reuses the existing Date by calling setTime, so any caller still holding the object returned
	 * by getServerCreateDate sees the new time. The first call stores a copy instead of the
	 * caller's object. A null date throws NullPointerException either way.
	 */
	public void setServerCreateDate(Date date) {
		if (serverCreateDate != null) {
			serverCreateDate.setTime(date.getTime());
		} else {
			serverCreateDate = new Date(date.getTime());
		}
	}

	/**
	 * True once any server create date is present; nothing here checks workoutId.
	 */
	public boolean isServerSaved(){
		return (getServerCreateDate() != null);
	}
	
	public Date getServerCreateDateRaw(){
		return serverCreateDateRaw;
	}

	public Long getWorkoutId() {
		return workoutId;
	}
	
	public void setWorkoutId(Long workoutId) {
		this.workoutId = workoutId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Builds a new DateTime from the stored milliseconds on each call; throws NullPointerException
	 * when date is null.
	 */
	public DateTime getDate() {
		return new DateTime(date.getTime());
	}
	
	public void setDate(Date newDate) {
		this.date = newDate;
	}
	
	@Deprecated
	public String getActivityTypeName() {
		// Always returns the empty string, whatever the activity type.
		return "";
	}
	
	public Integer getActivityTypeId() {
		return activityTypeId;
	}
	
	public void setActivityTypeId(Integer activityTypeId){
		this.activityTypeId = activityTypeId;
	}
	
	public Integer getParentWorkoutTypeId() {
		return parentWorkoutTypeId;
	}
	
	public void setParentWorkoutTypeId(Integer parentWorkoutActivityTypeId) {
		this.parentWorkoutTypeId = parentWorkoutActivityTypeId;
	}
	
	public Integer getRouteId() {
		return routeId;
	}
	
	public void setRouteId(Integer routeId) {
		this.routeId= routeId;
	}
	
	@Deprecated
	public String getRouteKey() {
		return routeKey;
	}
	
	public void setRouteKey(String routeKey) {
		this.routeKey= routeKey;
	}
	
	public String getRouteName() {
		return routeName;
	}
	
	public void setRouteName(String routeName) {
		this.routeName= routeName;
	}
	
	/**
	 * Example: raw start "" and serverStartTime non-empty gives the parsed serverStartTime; a
	 * non-empty raw string is parsed even when serverStartTime is also set; both empty gives null.
	 */
	public DateTime getStartTime() {
		return (!Utils.isEmpty(serverStartTimeRaw)) ? DateTime.getDateTimeFromServerTime(serverStartTimeRaw) : (!Utils.isEmpty(serverStartTime)) ? DateTime.getDateTimeFromServerTime(serverStartTime) : null;
	}
	
	public void setStartTime(DateTime startTime) {
		// Only the plain string is written, so if serverStartTimeRaw is non-empty, getStartTime
		// keeps returning the raw time rather than this one. A null startTime throws
		// NullPointerException.
		this.serverStartTime = startTime.getServerTime();
	}
	
	public DateTime getEndTime() {
		// Resolved like getStartTime: raw end string first, then serverEndTime, else null.
		return (!Utils.isEmpty(serverEndTimeRaw)) ? DateTime.getDateTimeFromServerTime(serverEndTimeRaw) : (!Utils.isEmpty(serverEndTime)) ? DateTime.getDateTimeFromServerTime(serverEndTime) : null;
	}
	
	public void setEndTime(DateTime endTime) {
		// Leaves serverEndTimeRaw as it is, so a non-empty raw end time still wins in getEndTime.
		this.serverEndTime = endTime.getServerTime();
	}
	
	public Integer getTimeTaken() {
		return timeTaken;
	}
	
	public void setTimeTaken(Integer timeTaken) {
		this.timeTaken = timeTaken;
	}
	
	/**
	 * Returns miles, the unit of the stored column, not meters.
	 */
	public Double getDistance() {
		return distanceMiles;
	}
	
	/**
	 * Converts from miles only when no meters value is cached, then keeps the result, so later
	 * calls skip the conversion. Returns null when both values are null.
	 */
	public Double getDistanceMeters() {
		if ( distanceMeters == null && distanceMiles != null ){
			distanceMeters = Utils.milesToMeters(distanceMiles);
		}
		return distanceMeters;
	}
	
	/**
	 * Converts back to miles because only distanceMiles is stored; without this step a save would
	 * not record the new distance. A null argument clears both values.
	 */
	public void setDistanceMeters(Double meters) {
		this.distanceMeters= meters;
		if(meters != null){
			distanceMiles = Utils.metersToMiles(meters);
		} else{
			distanceMiles= null;
		}
	}
	
	public Integer getCaloriesBurned() {
		return caloriesBurned;
	}
	
	public void setCaloriesBurned(Integer caloriesBurned) {
		this.caloriesBurned = caloriesBurned;
	}
	
	public Double getMets() {
		return mets;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public Integer getShoeId() {
		return shoeId;
	}
	
	public Integer getRepetitions() {
		return repetitions;
	}
	
	public void setRepetitions(Integer repetitions) {
		this.repetitions = repetitions;
	}
	
	public Integer getStepsNumber() {
		return steps;
	}
	
	public Double getWeightLbs() {
		return weightLbs;
	}
	
	public void setWeightLbs(Double weightLbs) {
		this.weightLbs = weightLbs;
	}
	
	public Integer getEffortLevel() {
		return effortLevel;
	}
	
	public Integer getQualityLevel() {
		return qualityLevel;
	}
	
	public Integer getMinHr() {
		return minHr;
	}
	
	public void setMinHr(Integer minHr) {
		this.minHr = minHr;
	}
	
	public Integer getAvgHr() {
		return avgHr;
	}
	
	public void setAvgHr(Integer avgHr) {
		this.avgHr = avgHr;
	}	
	
	public Integer getMaxHr() {
		return maxHr;
	}
	
	public void setMaxHr(Integer maxHr) {
		this.maxHr = maxHr;
	}
	
	public Float getMinPace() {
		return minPace;
	}

	public void setMinPace(Float minPace) {
		this.minPace = minPace;
	}
	
	public Float getAvgPace() {
		return avgPace;
	}

	public void setAvgPace(Float avgPace) {
		this.avgPace = avgPace;
	}

	/**
	 * Narrows to float and throws NullPointerException on null, unlike the Float overload. A bare
	 * null literal matches both overloads, so such a call does not compile without a cast.
	 */
	public void setAvgPace(Double avgPace) {
		this.avgPace = avgPace.floatValue();
	}
	
	public Float getMaxPace() {
		return maxPace;
	}
	
	public void setMaxPace(Float maxPace) {
		this.maxPace = maxPace;
	}
	
	public Float getMinSpeed() {
		return minSpeed;
	}
	
	public void setMinSpeed(Float minSpeed) {
		this.minSpeed = minSpeed;
	}
	
	public Float getAvgSpeed() {
		return avgSpeed;
	}
	
	public void setAvgSpeed(Float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}
	
	/**
	 * Same narrowing and null behavior as the Double overload of setAvgPace.
	 */
	public void setAvgSpeed(Double avgSpeed) {
		this.avgSpeed = avgSpeed.floatValue();
	}
	

	public Float getMaxSpeed() {
		return maxSpeed;
	}
	
	public void setMaxSpeed(Float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	
	public Float getMinPower() {
		return minPower;
	}
	
	public void setMinPower(Float minPower) {
		this.minPower = minPower;
	}
	
	public Float getAvgPower() {
		return avgPower;
	}
	
	public void setAvgPower(Float avgPower) {
		this.avgPower = avgPower;
	}
	
	public Float getMaxPower() {
		return maxPower;
	}
	
	public void setMaxPower(Float maxPower) {
		this.maxPower = maxPower;
	}
	
	public Float getAvgCadence() {
		return avgCadence;
	}
	
	public void setAvgCadence(Float avgCadence) {
		this.avgCadence = avgCadence;
	}	
	
	public WorkoutPrivacy getPrivacy() {
		return privacy;
	}
	
	public void setPrivacy(WorkoutPrivacy privacy) {
		this.privacy = privacy;
	}

}
