/*
 * Mutable holder for a user's profile: identity, body measurements, birthdate, summaries of the
 * last workout and of totals, and a list of goals. Several setters come in pairs, one taking a
 * typed value and one taking server text. The text is parsed through Utils or normalized, so sex
 * ends up as 'm', 'f' or '\0'. Age is derived from the birthdate on first request and cached in
 * the age field. Text fields start as empty strings rather than null.
 */
package com.velvadex.android.api.data;

import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;

import java.util.ArrayList;

public class ProfileInfo {
	private String username = "";
	private DateTime birthdate = null;
	/**
	 * -1 means the age has not been computed yet; getAge fills it in on its first call once a
	 * birthdate exists.
	 */
	private int age = -1;
	/**
	 * '\0' stands for an unknown or unrecognized sex; isMale and isFemale are both false for it.
	 */
	private char sex = '\0';
	private float weight = 0;
	private int height = 0;
	/**
	 * Stored as a long, but both setters accept only values in int range.
	 */
	private long userId = 0;
	private String email = "";
	private String imageURL = "";
	private String lastWorkoutDescription = "";
	private String lastWorkoutStartTime = "";
	private String lastWorkoutMiles = "";
	private String totalTime = "";
	private String totalDistance = "";
	private String completedGoalsPercentage = "";

	private ArrayList<GoalInfo> goals = new ArrayList<GoalInfo>();

	
	public String getUserName() {
		return username;
	}

	public void setUserName(String userName) {
		this.username = userName;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public void setUserId(String userId) {
		try {
			// Integer.parseInt rejects text above Integer.MAX_VALUE or with spaces; on failure the
			// error is logged and the previous userId is kept.
			this.userId = Integer.parseInt(userId);
		}
		catch(NumberFormatException nfe) {
			MmfLogger.error("Could not parse userId " + userId, nfe);
    	}
	}

	public long getAge() {
		long l=-1;
		if(birthdate==null) {
			l=-1;
		}
		else {
			// Once age is cached it is not recomputed, and neither setBirthdate overload resets
			// it.
			if(age<0) {
				// For example, a difference of 946707782400 ms is exactly 30 mean years and gives
				// 30; integer division drops any partial year.
				long t = System.currentTimeMillis();
				long a = birthdate.getTimeInMillis();
				// milliseconds in a mean solar year (365.2422 days)
				age = (int) ((t-a)/31556926080L);
			}
			l=age;
		}
		return l;
	}

	public DateTime getBirthdate() {
		return birthdate;
	}
	
	public String getBirthdateString() {
		return birthdate == null ? "" : birthdate.getDisplayDate();
	}

	public void setBirthdate(DateTime dt) {
		birthdate = new DateTime(dt);
	}
	
	public void setBirthdate(String serverDate) {
		// A DateTime is created only on the first call; later calls update the existing object in
		// place through setDate.
		if(birthdate==null)
			birthdate = new DateTime();
		birthdate.setDate(serverDate);
	}
	

	public char getSex() {
		return sex;
	}
	
	public boolean isMale() {
		return sex=='m';
	}
	
	public boolean isFemale() {
		return sex=='f';
	}
	
	public String getSexString() {
		return String.valueOf(sex);
	}

	public void setSex(char sex) {
		// Case is folded, so 'M' becomes 'm', and any other character, such as 'x', clears the
		// value to '\0'.
		if ((sex == 'M') || (sex == 'm')) {
			this.sex = 'm';
		} else if ((sex == 'F') || (sex == 'f')) {
			this.sex = 'f';
		}
		else
			this.sex = '\0';
	}
	
	public void setSex(String sexStr) {
		// Only the first character counts, so "Female" gives 'f' and an empty string gives '\0'.
		if(!Utils.isEmpty(sexStr))
			setSex(sexStr.charAt(0));
		else
			this.sex = '\0';
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}
	
	public void setWeight(String weight) {
		this.weight = Utils.strToFloat(weight);
	}

	public int getHeight() {
		return height;
	}
	
	public String getHeightString() {
		return String.format("%d", height);
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setHeight(String height) {
		this.height = Utils.strToInt(height);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getImageUrl() {
		return imageURL;
	}

	public void setImageUrl(String imageUrl) {
		this.imageURL = imageUrl;
	}

	public String getLastWorkoutDescription() {
		return lastWorkoutDescription;
	}

	public void setLastWorkoutDescription(String lastWorkoutDescription) {
		this.lastWorkoutDescription = lastWorkoutDescription;
	}

	public String getLastWorkoutStartTime() {
		return lastWorkoutStartTime;
	}

	public void setLastWorkoutStartTime(String lastWorkoutStartTime) {
		this.lastWorkoutStartTime = lastWorkoutStartTime;
	}

	public String getLastWorkoutMiles() {
		return lastWorkoutMiles;
	}

	public void setLastWorkoutMiles(String lastWorkoutMiles) {
		this.lastWorkoutMiles = lastWorkoutMiles;
	}

	public String getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}

	public String getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(String totalDistance) {
		this.totalDistance = totalDistance;
	}

	public String getCompleteGoalsPercentage() {
		return completedGoalsPercentage;
	}

	public void setCompleteGoalsPercentage(String completedGoalsPercentage) {
		this.completedGoalsPercentage = completedGoalsPercentage;
	}
	
	public void addGoal(GoalInfo goalInfo) {
		goals.add(goalInfo);
	}
	
	public void clearGoalInfo() {
		goals.clear();
	}
	
	public ArrayList<GoalInfo> getGoalInfoArray() {
		// Returns the list object itself, so a caller that changes it also changes this profile's
		// goals.
		return goals;
	}

	@Override
	public String toString() {
		// Prints the raw cached age field, which is still -1 if getAge has not been called yet.
		return "ProfileInfo [username=" + username + ", birthdate="
				+ birthdate + ", age=" + age + ", sex=" + sex + ", weight="
				+ weight + ", height=" + height + ", userId=" + userId
				+ ", email=" + email + ", imageURL=" + imageURL
				+ ", lastWorkoutDescription=" + lastWorkoutDescription
				+ ", lastWorkoutStartTime=" + lastWorkoutStartTime
				+ ", lastWorkoutMiles=" + lastWorkoutMiles + ", totalTime="
				+ totalTime + ", totalDistance=" + totalDistance
				+ ", completedGoalsPercentage=" + completedGoalsPercentage
				+ ", goals=" + goals + "]";
	}

	

	

}
