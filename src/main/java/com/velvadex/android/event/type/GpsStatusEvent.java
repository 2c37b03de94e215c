/*
 * Mutable event carrying a snapshot of GPS status: whether GPS is enabled and has a fix, satellite
 * counts, accuracy, an accuracy grade and whether the location is mocked. Its fields are filled
 * through setters after construction. equals, hashCode and toString all cover the same seven
 * fields, so two events with matching values compare equal and hash alike.
 */
package com.velvadex.android.event.type;

import com.velvadex.android.sensor.gps.LocationAccuracyGrade;

public class GpsStatusEvent extends AbstractEvent{

	private boolean gpsEnabled;
	private boolean gpsFix;
	private int satellitesTotal;
	private int satellitesUsed;
	private float accuracy;
	private LocationAccuracyGrade grade;
	private boolean gpsMocked;
	
	@Override
	public String getEventName() {
		return "GpsStatusEvent";
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public boolean isGpsFix() {
		return gpsFix;
	}

	public void setGpsFix(boolean gpsFix) {
		this.gpsFix = gpsFix;
	}

	public int getSatellitesTotal() {
		return satellitesTotal;
	}

	public void setSatellitesTotal(int satellitesTotal) {
		this.satellitesTotal = satellitesTotal;
	}

	public int getSatellitesUsed() {
		return satellitesUsed;
	}

	public void setSatellitesUsed(int satellitesUsed) {
		this.satellitesUsed = satellitesUsed;
	}
	
	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public LocationAccuracyGrade getGrade() {
		return grade;
	}

	public void setGrade(LocationAccuracyGrade grade) {
		this.grade = grade;
	}
	
	public boolean isGpsMocked() {
		return gpsMocked;
	}

	public void setGpsMocked(boolean gpsMocked) {
		this.gpsMocked = gpsMocked;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// floatToIntBits makes NaN equal NaN and keeps 0.0 apart from -0.0, matching the accuracy
		// check in equals.
		result = prime * result + Float.floatToIntBits(accuracy);
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (gpsEnabled ? 1231 : 1237);
		result = prime * result + (gpsFix ? 1231 : 1237);
		result = prime * result + (gpsMocked ? 1231 : 1237);
		// A null grade contributes 0, so events with no grade still hash without failing.
		result = prime * result + ((grade == null) ? 0 : grade.hashCode());
		result = prime * result + satellitesTotal;
		result = prime * result + satellitesUsed;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of any subclass never equals a
		// GpsStatusEvent.
		if (getClass() != obj.getClass())
			return false;
		GpsStatusEvent other = (GpsStatusEvent) obj;
		if (Float.floatToIntBits(accuracy) != Float
				.floatToIntBits(other.accuracy))
			return false;
		if (gpsEnabled != other.gpsEnabled)
			return false;
		if (gpsFix != other.gpsFix)
			return false;
		if (gpsMocked != other.gpsMocked)
			return false;
		// The grade is compared by reference, not with equals.
		if (grade != other.grade)
			return false;
		if (satellitesTotal != other.satellitesTotal)
			return false;
		if (satellitesUsed != other.satellitesUsed)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GpsStatusEvent [gpsEnabled=" + gpsEnabled + ", gpsFix=" + gpsFix
				+ ", satellitesTotal=" + satellitesTotal + ", satellitesUsed="
				+ satellitesUsed + ", accuracy=" + accuracy + ", grade=" + grade + 
				", gpsMocked=" + gpsMocked + "]";
	}

	
}
