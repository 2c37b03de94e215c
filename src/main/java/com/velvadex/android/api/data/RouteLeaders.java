/*
 * Holds the leaderboard for one route: the route's name and id, and LeaderInfo entries in the
 * order they are added. Each entry keeps a user's names, id, completion date, time in seconds and
 * pace. getDisplayName picks the most complete name available.
 */
package com.velvadex.android.api.data;

import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class RouteLeaders {
	
	public static class LeaderInfo {
		private String firstName;
		private String lastName;
		private String userName;
		private int userId;
		private DateTime done;
		private long seconds;
		private double pace;
		
		public LeaderInfo(String first, String last, String user, String userId, DateTime done, long seconds, double pace) {
			// Empty names are stored as null, so the display-name fallback only has to handle one
			// kind of missing value.
			this.firstName = Utils.isEmpty(first) ? null : first;
			this.lastName = Utils.isEmpty(last) ? null : last;
			this.userName = Utils.isEmpty(user) ? null : user;
			this.userId = Utils.strToInt(userId);
			this.done = new DateTime(done);
			this.seconds = seconds;
			this.pace = pace;
		}
		
		public String getDisplayName() {
			// With both names the result is the capitalized first name plus the last initial and a
			// period, where "smith" contributes "S."; with only a first name it is that name
			// capitalized; with only a last name it is "S."; after that comes the user name, and
			// finally "User 42" for id 42.
			return !Utils.isEmpty(firstName) && !Utils.isEmpty(lastName) ? 
					Utils.capitalize(firstName) + " " + lastName.substring(0, 1).toUpperCase() + "." : 
					!Utils.isEmpty(firstName) ? 
							Utils.capitalize(firstName) :
							!Utils.isEmpty(lastName) ? 
									lastName.substring(0, 1).toUpperCase() + "." : 
										userName != null ? userName : "User " + Integer.toString(userId); 
		}
		
		public int getUserId() {
			return userId;
		}
		
		public DateTime getDate() {
			return done;
		}
		
		public long getTime() {
			return seconds;
		}
		
		public double getPace() {
			return pace;
		}

		public String getTimeString() {
			return Utils.secondsToTimeStr(seconds);
		}
	}
	
	private List<LeaderInfo> leaders = new ArrayList<LeaderInfo>();
	private String routeName;
	private int routeId;
	
	public RouteLeaders(String routeName, int routeId) {
		this.routeName = routeName;
		this.routeId = routeId;
	}
	
	public String getRouteName() {
		return routeName;
	}

	public int getRouteId() {
		return routeId;
	}
	
	public void addLeader(LeaderInfo leader) {
		leaders.add(leader);
	}
	
	public int getLeaderSize() {
		return leaders.size();
	}
	
	public LeaderInfo getLeader(int at) {
		// Returns null for an index at or past the end; a negative index still throws.
		return at < leaders.size() ? leaders.get(at) : null;
	}
}
