/*
 * An ORMLite row of the activity-types table. It holds the type's names, verbs, hash tags, METs,
 * route type, group and flags, and it is Serializable so it can be passed as a whole. The icon
 * name is turned into a drawable resource id at call time through the application context.
 */
package com.velvadex.android.dal.workouts;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.storage.model.WorkoutActivityTypeGroup;

import java.io.Serializable;

/**
 * A workout activity type of the activity-types database (see WorkoutActivityDatabase).
 */
@DatabaseTable(tableName = "workout_activities")
public class WorkoutActivity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id comes from the shipped data, not from the database, since id is set and generatedId
	 * is not.
	 */
	@DatabaseField(columnName = "_id", id = true)
	int activityId;

	/**
	 * Null when the type has no parent.
	 */
	@DatabaseField(columnName = "parent_id")
	Integer parentActivityTypeId;

	@DatabaseField(columnName = "name")
	public String activityTypeName;

	@DatabaseField(columnName = "verb_present")
	private String verbPresent;

	@DatabaseField(columnName = "verb_past")
	private String verbPast;

	@DatabaseField(columnName = "hash_tags")
	private String hashTags;

	@DatabaseField(columnName = "mets")
	private Double mets;

	@DatabaseField(columnName = "route_type_id")
	private int routeTypeId;

	@DatabaseField(columnName = "activity_group")
	private WorkoutActivityTypeGroup activityTypeGroup;

	@DatabaseField(columnName = "cycling")
	private boolean cycling;

	@DatabaseField(columnName = "for_routes")
	private boolean forRoutes;

	/** Name of the drawable shown for this type. */
	@DatabaseField(columnName = "icon")
	private String icon;

	public int getActivityId() {
		return activityId;
	}

	public Integer getParentActivityId() {
		return parentActivityTypeId;
	}

	public String getActivityTypeName() {
		return activityTypeName;
	}

	public String getVerbPresent() {
		return verbPresent;
	}

	public String getVerbPast() {
		return verbPast;
	}

	public String getHashTags() {
		return hashTags;
	}

	public Double getMets() {
		return mets;
	}

	public int getRouteTypeId() {
		return routeTypeId;
	}

	public WorkoutActivityTypeGroup getActivityTypeGroup() {
		return activityTypeGroup;
	}

	public boolean isCyclingActivity() {
		return cycling;
	}

	public boolean getForRoutes() {
		return forRoutes;
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name, so callers receive 0 rather than an
	 * exception.
	 */
	public int getIconResourceId() {
		return MMFApplication.context.getResources().getIdentifier(icon, "drawable", MMFApplication.context.getPackageName());
	}
}
