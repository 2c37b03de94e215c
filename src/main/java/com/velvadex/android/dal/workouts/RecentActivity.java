/*
 * Stores, through ORMLite in the recentActivities table, an activity id together with the time it
 * was last used, in epoch milliseconds. The constructor that takes only an id stamps the current
 * time, and setLastUsed moves that time forward on a later use.
 */
package com.velvadex.android.dal.workouts;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "recentActivities")
class RecentActivity {

	protected static final String COLUMN_ID = "id";
	protected static final String COLUMN_ACTIVITY_ID = "_id";
	protected static final String COLUMN_LAST_USED = "lastused";
	
	/**
	 * The database assigns this id, so it stays null until the row is inserted.
	 */
	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	private Integer id;
	
	@DatabaseField(canBeNull = false, columnName = COLUMN_ACTIVITY_ID)
	private Integer workoutActivityId;
	
	/** Time of last use, in milliseconds.  **/
	@DatabaseField(canBeNull = false, columnName = COLUMN_LAST_USED)
	private Long lastUsed;
	
	
	/**
	 * ORMLite needs a no-argument constructor to build objects when it reads rows.
	 */
	protected RecentActivity() {}
	
	protected RecentActivity(Integer activityId) {
		workoutActivityId = activityId;
		lastUsed = System.currentTimeMillis();
	}
	
	protected RecentActivity(Integer activityId, long time) {
		workoutActivityId = activityId;
		lastUsed = time;
	}
	
	public Integer getId() {
		return id;
	}
	
	public Integer getWorkoutActivityId() {
		return workoutActivityId;
	}
	
	public Long getLastUsed() {
		return lastUsed;
	}
	
	public void setLastUsed(long newTime) {
		lastUsed = newTime;
	}
}
