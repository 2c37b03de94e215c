/*
 * Stores, through ORMLite in the pendingSaves table, one workout save that has not yet gone
 * through. Each row holds the credentials, a foreign reference to the WorkoutInfo, the manual
 * flag, route data, a serialized photo string and failure bookkeeping. setFailure records one
 * failed attempt by updating the failure location and type, incrementing the attempt counter and
 * stamping the time. The photo list is turned into a string by
 * AssignPhotosRequest.createPhotoString before it is stored. SaveManager hands these rows to
 * SaveRequest, GetPendingSaves and DeletePendingSave to retry, list or remove them.
 */
package com.velvadex.android.dal.workouts;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velvadex.android.api.data.PhotoInfo;
import com.velvadex.android.dal.AbstractEntity;
import com.velvadex.android.dal.routes.AssignPhotosRequest;

import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "pendingSaves")
public class PendingSave extends AbstractEntity {
	
	private static final long serialVersionUID = 1L;
	
	protected static final String COLUMN_SAVE_USER = "saveUser";
	protected static final String COLUMN_SAVE_PASSWORD = "savePassword";
	protected static final String COLUMN_WORKOUT_INFO_ID = "workoutInfoId";
	
	protected static final String COLUMN_LAST_ATTEMPT = "lastAttempt";
	protected static final String COLUMN_FAILURE_TYPE = "failureType";
	protected static final String COLUMN_FAILURE_LOCATION = "failureLocation";	
	/**
	 * The value is the stored column name. Changing it makes ORMLite map the field to a different
	 * column than the one existing rows use.
	 */
	protected static final String COLUMN_UPLOAD_ATTEMPTS = "uploadAttemps";
	protected static final String COLUMN_ROUTE_TYPE = "routeType";
	protected static final String COLUMN_PHOTO_INFO = "photoInfo";
	protected static final String COLUMN_CREATION_DATE = "creationDate";
	protected static final String COLUMN_SAVED_ROUTE_ID = "savedRouteId";
	protected static final String COLUMN_SAVED_ROUTE_KEY = "savedRouteKey";
	protected static final String COLUMN_PRIVACY = "privacy";
	protected static final String COLUMN_MANUAL = "manual";
	
	protected static final int DEFAULT_FAILURE_TYPE = 0;
	protected static final String DEFAULT_FAILURE_TYPE_STRING = "0";

	protected static final int DEFAULT_FAILURE_LOCATION = 0;
	protected static final String DEFAULT_FAILURE_LOCATION_STRING = "0";
	
	
	protected static final int DEFAULT_UPLOAD_ATTEMPTS = 0;
	protected static final String DEFAULT_UPLOAD_ATTEMPTS_STRING = "0";
	
	/**
	 * The user and the password are both declared canBeNull = false, so ORMLite refuses to write a
	 * row in which either is null.
	 */
	@DatabaseField(columnName = PendingSave.COLUMN_SAVE_USER, canBeNull = false)
	private String saveUser;
	
	@DatabaseField(columnName = PendingSave.COLUMN_SAVE_PASSWORD, canBeNull = false)
	private String savePassword;
	
	@DatabaseField(columnName = PendingSave.COLUMN_MANUAL)
	private Boolean manual;
	
	@DatabaseField(columnName = PendingSave.COLUMN_ROUTE_TYPE)
	private Integer routeType;
	
	@DatabaseField(columnName = PendingSave.COLUMN_PRIVACY)
	private Integer privacy;
	
	@DatabaseField(columnName = PendingSave.COLUMN_SAVED_ROUTE_ID)
	private Integer savedRouteId;
	
	/**
	 * The route id and the route key are read through getRouteId and getRouteKey, and setRouteInfo
	 * sets them together.
	 */
	@DatabaseField(columnName = PendingSave.COLUMN_SAVED_ROUTE_KEY)
	private String savedRouteKey;
	
	/**
	 * This column holds the string form of the photos. The setter takes a List, but the getter
	 * returns the string.
	 */
	@DatabaseField(columnName = PendingSave.COLUMN_PHOTO_INFO)
	private String photoInfo;
	
	/**
	 * DATE_LONG stores the Date as a long millisecond value. The field stays null until setFailure
	 * is called for the first time.
	 */
	@DatabaseField(columnName = PendingSave.COLUMN_LAST_ATTEMPT, dataType=DataType.DATE_LONG)
	private Date lastAttempt;
	
	/**
	 * The field initializer gives new objects 0, and defaultValue gives the database column a
	 * default of 0.
	 */
	@DatabaseField(columnName = PendingSave.COLUMN_FAILURE_LOCATION, defaultValue = DEFAULT_FAILURE_LOCATION_STRING)
	private Integer failureLocation = 0;
	
	@DatabaseField(columnName = PendingSave.COLUMN_FAILURE_TYPE, defaultValue = DEFAULT_FAILURE_TYPE_STRING)
	private Integer failureType = 0;
	
	@DatabaseField(columnName = PendingSave.COLUMN_UPLOAD_ATTEMPTS, defaultValue = DEFAULT_UPLOAD_ATTEMPTS_STRING)
	private Integer uploadAttempts = 0;
	
	/**
	 * Because the column is foreign, only the WorkoutInfo's id goes into the workoutInfoId column.
	 * Without foreignAutoRefresh, ORMLite fills in only that id on an object read back from the
	 * table.
	 */
	@DatabaseField(columnName = PendingSave.COLUMN_WORKOUT_INFO_ID, foreign = true, canBeNull = false)
	private WorkoutInfo workoutInfo;
	
	
	
	public WorkoutInfo getWorkoutInfo() {
		return workoutInfo;
	}
	public void setWorkoutInfo(WorkoutInfo workoutInfo) {
		this.workoutInfo = workoutInfo;
	}
	public String getSaveUser() {
		return saveUser;
	}
	public void setSaveUser(String saveUser) {
		this.saveUser = saveUser;
	}
	
	public String getSavePassword() {
		return savePassword;
	}
	public void setSavePassword(String savePassword) {
		this.savePassword = savePassword;
	}

	public Integer getRouteType() {
		return routeType;
	}
	public void setRouteType(Integer routeType) {
		this.routeType = routeType;
	}
	
	public String getPhotoInfo() {
		return photoInfo;
	}
	
	public Integer getRouteId() {
		return savedRouteId;
	}
	public void setRouteId(Integer newId) {
		this.savedRouteId = newId;
	}
	public String getRouteKey() {
		return savedRouteKey;
	}
	public void setRouteKey(String newKey) {
		this.savedRouteKey = newKey;
	}
	
	/**
	 * The list is serialized when it is set; the object keeps only the resulting string.
	 */
	public void setPhotoInfo(List<PhotoInfo> photos) {
		photoInfo = AssignPhotosRequest.createPhotoString(photos);
	}
	
	/**
	 * Each call adds one attempt. For example, two failures starting from 0 leave uploadAttempts
	 * at 2 and lastAttempt at the time of the second call. These changes stay in memory until the
	 * entity is written back through its DAO.
	 */
	public void setFailure(int location, int type) {
		this.failureLocation = location;
		this.failureType = type;
		++uploadAttempts;
		lastAttempt = new Date();
	}
	
	public void setRouteInfo(String routeKey, int routeId) {
		this.savedRouteKey = routeKey;
		// The int routeId is autoboxed into the Integer field.
		this.savedRouteId = routeId;
	}
	
	/**
	 * The flag may be null, for example on a row stored without it.
	 */
	public Boolean getManual() {
		return manual;
	}
	public void setManual(Boolean manual) {
		this.manual = manual;
	}
	
	
}
