package com.velvadex.android.dal.workouts;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * METs of an activity type at a given speed, from the activity-types database.
 */
@DatabaseTable(tableName = "mets_speed")
public class MetsSpeedInfo {

	protected static final String COLUMN_ACTIVITY_TYPE_ID = "activity_type_id";
	protected static final String COLUMN_SPEED = "speed";

	@DatabaseField(columnName = COLUMN_ACTIVITY_TYPE_ID)
	private int activityTypeId;

	/** Speed in miles per hour. */
	@DatabaseField(columnName = COLUMN_SPEED)
	private double speed;

	@DatabaseField(columnName = "mets")
	private double mets;

	public double getSpeed() {
		return speed;
	}

	public double getMets() {
		return mets;
	}
}
