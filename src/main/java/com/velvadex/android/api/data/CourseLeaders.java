/*
 * Parses a course leaderboard response tree into three parts: the course description, the current
 * user's summary and the ranked standings. The outer constructor looks up the "course_info",
 * "user_overview" and "standings"/"entries" children and passes each subtree to a parser:
 * CourseInfo, the nested UserOverview, or one nested LeaderInfo per entry. UserOverview keeps
 * points, rank and best time as nullable Integer, so a null value text stays null instead of
 * becoming a number. Callers then read the standings by index, in the order the entries were
 * parsed.
 */
package com.velvadex.android.api.data;

import com.velvadex.android.api.OutputNode;
import com.velvadex.android.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class CourseLeaders {
	
	public static class UserOverview {
		private int numEntries;
		private Integer points;
		private Integer rank;
		private Integer bestTime;
		
		public UserOverview(OutputNode outputNode) {
			// Unlike the three fields below, this one has no null check, so it always holds
			// whatever Utils.strToInt gives back.
			numEntries = Utils.strToInt(outputNode.find("num_entries").getValue());
			
			String pointsText = outputNode.find("points").getValue();
			// Points are parsed as a double and cast to int, which drops the fraction toward zero;
			// for example "12.9" becomes 12.
			points = pointsText != null ? (int) Utils.strToDouble(pointsText) : null;
			
			String rankText = outputNode.find("rank").getValue();
			rank = rankText != null ? Utils.strToInt(rankText) : null;
			
			String bestTimeText = outputNode.find("best_time").getValue();
			// Best time is truncated the same way, so "301.6" is stored as 301.
			bestTime = bestTimeText != null ? (int) Utils.strToDouble(bestTimeText) : null;
		}


		public int getNumEntries() {
			return numEntries;
		}
		public void setNumEntries(int numEntries) {
			this.numEntries = numEntries;
		}
		public Integer getPoints() {
			return points;
		}
		public void setPoints(Integer points) {
			this.points = points;
		}
		public Integer getRank() {
			return rank;
		}
		public void setRank(Integer rank) {
			this.rank = rank;
		}
		public Integer getBestTime() {
			return bestTime;
		}
		public void setBestTime(Integer bestTime) {
			this.bestTime = bestTime;
		}
		
	}

	public static class LeaderInfo {
		private int userId;
		private String displayName;
		private String gender;
		private String avatar;
		private int rank;
		private double pace;
		private double points;
		private long duration;
		private double speed;
		
		public LeaderInfo(OutputNode outputNode) {
			OutputNode user = outputNode.find("user");
			// Identity fields come from the nested "user" node, while rank, pace, points, duration
			// and speed come from the entry node itself.
			userId = Utils.strToInt(user.find("id").getValue());
			displayName = user.find("display_name").getValue();
			gender = user.find("sex").getValue();
			avatar = user.find("profile_pic_url").getValue();

			rank = Utils.strToInt(outputNode.find("rank").getValue());
			pace = Utils.strToDouble(outputNode.find("average_pace").getValue());
			points = Utils.strToDouble(outputNode.find("points").getValue());
			// Duration is parsed as a double and then truncated to a long, so "95.7" becomes 95.
			duration = (long) Utils.strToDouble(outputNode.find("duration").getValue());
			speed = Utils.strToDouble(outputNode.find("average_speed").getValue());				
		}
		
		public int getUserId() {
			return userId;
		}
		public void setUserId(int userId) {
			this.userId = userId;
		}
		public String getGender() {
			return gender;
		}
		public void setGender(String gender) {
			this.gender = gender;
		}
		public int getRank() {
			return rank;
		}
		public void setRank(int rank) {
			this.rank = rank;
		}
		public double getPace() {
			return pace;
		}
		public void setPace(double pace) {
			this.pace = pace;
		}
		public double getPoints() {
			return points;
		}
		public void setPoints(double points) {
			this.points = points;
		}
		public long getDuration() {
			return duration;
		}
		public void setDuration(long duration) {
			this.duration = duration;
		}
		public double getSpeed() {
			return speed;
		}
		public void setSpeed(double speed) {
			this.speed = speed;
		}
		public String getDisplayName() {
			return displayName;
		}
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		public String getAvatar() {
			return avatar;
		}
		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}
	}
	
	private UserOverview userOverview;
	private CourseInfo courseInfo;
	private List<LeaderInfo> standings;
	
	
	public CourseLeaders(OutputNode outputNode) {
		OutputNode courseInfoNode = outputNode.find("course_info");
		courseInfo = new CourseInfo(courseInfoNode);
		
		OutputNode userOverviewNode = outputNode.find("user_overview");
		userOverview = new UserOverview(userOverviewNode);
		
		standings = new ArrayList<LeaderInfo>();
		// Each child of "entries" becomes one LeaderInfo, and the standings keep the order in
		// which getChildren returns them.
		List<OutputNode> entries = outputNode.find("standings").find("entries").getChildren();
		for (OutputNode entry : entries) {
			LeaderInfo leaderInfo = new LeaderInfo(entry);
			standings.add(leaderInfo);
		}
	}
	
	public int getStandingsSize() {
		return standings.size();
	}

	public LeaderInfo getLeader(int at) {
		// An index at or past the end returns null, but a negative index still reaches List.get
		// and throws IndexOutOfBoundsException.
		return at < standings.size() ? standings.get(at) : null;
	}
	
	public CourseInfo getCourseInfo() {
		return courseInfo;
	}
	
	public UserOverview getUserOverview() {
		return userOverview;
	}
}
