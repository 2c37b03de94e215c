/*
 * An ORMLite row for one sample of a recording, tied to its workout through the local id. It
 * copies latitude, longitude and altitude out of an Android Location when one is given, and
 * otherwise leaves them null.
 */
package com.velvadex.android.dal.workouts;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One recorded point of a workout (GPS and/or sensor values), kept under the workout's local id.
 */
@DatabaseTable(tableName = "timeseries")
public class TimeSeries {

	/**
	 * The id is assigned by the database on insert, so new rows leave it null.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Long id;

	/**
	 * This is the workout's local id, not its server id, so the samples of a not-yet-uploaded
	 * workout can still be found.
	 */
	@DatabaseField(columnName = "localId", canBeNull = false)
	private long localId;

	@DatabaseField(columnName = "timestamp", canBeNull = false)
	private Long timestamp;

	@DatabaseField(columnName = "timeOffset", canBeNull = false)
	private Long timeOffset;

	@DatabaseField(columnName = "distance")
	private Double distance;

	@DatabaseField(columnName = "speed")
	private Double speed;

	@DatabaseField(columnName = "heartRate")
	private Integer heartRate;

	@DatabaseField(columnName = "cadence")
	private Integer cadence;

	@DatabaseField(columnName = "power")
	private Double power;

	@DatabaseField(columnName = "longitude")
	private Double longitude;

	@DatabaseField(columnName = "latitude")
	private Double latitude;

	@DatabaseField(columnName = "altitude")
	private Double altitude;

	/**
	 * ORMLite builds rows read from the table through this no-argument constructor.
	 */
	TimeSeries() {
	}

	/**
	 * @param loc the point's location, or null for a sensor-only point
	 */
	public TimeSeries(long localId, Long timestamp, Long timeOffset, Double distance, Double speed, Integer heartRate, Integer cadence, Double power, Location loc) {
		this.localId = localId;
		this.timestamp = timestamp;
		this.timeOffset = timeOffset;
		this.distance = distance;
		this.speed = speed;
		this.heartRate = heartRate;
		this.cadence = cadence;
		this.power = power;
		// A null location leaves all three coordinate fields null, and the getters then return
		// null.
		if (loc != null) {
			this.latitude = loc.getLatitude();
			this.longitude = loc.getLongitude();
			this.altitude = loc.getAltitude();
		}
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public Long getTimeOffset() {
		return timeOffset;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getAltitude() {
		return altitude;
	}
}
