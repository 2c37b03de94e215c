/*
 * Serializable description of a route: its name, server and local ids, activity type, city and
 * state, distance, start coordinates and climb figures. The server id is kept as a nullable
 * Integer so that a route stored only on the device can be told apart; getId reports a null id as
 * 0. Two values are computed on first request and then cached. One is the "city, state" text. The
 * other is the activity display name, which may look up a WorkoutActivity by id through
 * WorkoutManager and falls back to the stored type name.
 */
package com.velvadex.android.api.data;

import android.content.Context;

import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutManager;

import java.io.Serializable;

public class RouteInfo implements Serializable {
	
	// Data fields.
	private String routeName;
	private Integer id;
	public Long localId;
	public String key;
	private int activityTypeId;
	private String activityTypeName;
	private String displayActivityName;
	public float distanceAway;
	public String city;
	public String state;
	private String location = null;
	public float distance = 0f;
	public Double startLatitude;
	public Double startLongitude;
	public boolean bookmarked;
	
	public Double max_climb;
	public Double min_climb;
	public Double ascent;
	public Double descent;
	
	public String getRouteName() {
		return routeName;
	}

	public int getId() {
		return id != null ? id : 0;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public Long getLocalId() {
		return localId;
	}
	
	public boolean isLocalOnly() {
		// A route counts as local only when it has no server id (null or 0) but does have a local
		// id.
		return (id == null || id == 0) && localId != null;
	}
	
	public void setRouteName(String routeName) {		
		// routeName must not be null. Backslashes are stripped first, then entities are decoded.
		// "&#039;" is replaced before the bare "#039;" so that no stray "&" is left; for example
		// "Bob&#039;s Loop" becomes "Bob's Loop".
		if (routeName.contains("\\")) {
			routeName = routeName.replace("\\", "");	
		}
		
		if (routeName.contains("&amp;")) {
			routeName = routeName.replace("&amp;", "&");	
		}
		if (routeName.contains("&#039;")) {
			routeName = routeName.replace("&#039;", "'");	
		}
		
		if (routeName.contains("#039;")) {
			routeName = routeName.replace("#039;", "'");	
		}
		
		this.routeName = routeName;
	}

	public String getCityStateString() {
		// Built once and cached in location, so later changes to city or state are not reflected;
		// for example, "Austin" and "TX" give "Austin, TX", and a state alone gives "TX".
		if (location == null) {
			StringBuilder sb = new StringBuilder();
			
			if (!Utils.isEmpty(city)) {
				sb.append(city);
			}
			
			// The separator is added only when both parts are present, so a lone city or a lone
			// state gets no stray comma.
			if (sb.length() > 0 && !Utils.isEmpty(state)) {
				sb.append(", ");
			}
			
			if (!Utils.isEmpty(state)) {
				sb.append(state);
			}
			
			this.location = sb.toString();
		}
		return location;
	}
	
	public void setActivityType(int id, String name) {
		activityTypeId = id;
		activityTypeName = name;
	}
	
	public String getActivityTypeName(Context c) {
		// Cached after the first call, so a later setActivityType does not change the name
		// returned.
		if (displayActivityName == null) {
			// Type ids 0 and 1 skip the lookup and use the stored activityTypeName directly.
			if (activityTypeId > 1) {
				// Handle non-default name.
				WorkoutManager workoutManager = new WorkoutManager(c);
				WorkoutActivity wa = workoutManager.getWorkoutActivityBlocking(activityTypeId);
				if (wa != null) {
					displayActivityName = wa.activityTypeName;
				}
			}
			
			// Used when no activity was found or its name was empty.
			if (Utils.isEmpty(displayActivityName)) {
				displayActivityName = activityTypeName;
			}
		}
		return displayActivityName;
	}
	
	public int getActivityTypeId() {
		return this.activityTypeId;
	}

}
