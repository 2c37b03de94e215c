/*
 * Handles a combined wheel and crank sensor whose packets carry separate speed and cadence
 * timestamps. Each half is accepted on its own timestamp check. The speed half works like the
 * speed-only sensor: a seeding first event, then distance from the revolution change times
 * getWheelCircumference(), speed from time difference, and a running total. The cadence half keeps
 * an incremental average, a minimum and a maximum. After both halves, one time-series sample is
 * written and notifyDataUpdate is called once. The sample and timestamp depend on which halves
 * produced new data.
 */
package com.velvadex.android.sensor.ant;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorData;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.HwSensorType;
import com.ralrevio.api.data.WFBikeSpeedCadenceData;
import com.ralrevio.api.data.WFSensorData;

import java.util.ArrayList;

/**
 * Class which handles receiving and parsing new data from a bike Speed/Cadence
 * ANT sensor
 */
public class AntSensorBikeSpeedCadence extends AntSensor {

	/**
	 * Indexes into the data list in the order the constructor adds categories: speed, cadence,
	 * then distance total.
	 */
	public static final int CATEGORY_SPEED = 0;
	public static final int CATEGORY_CADENCE = 1;
	public static final int CATEGORY_DISTANCE = 2;

	private Context context = null;

	/**
	 * The cadence and speed timestamps are tracked separately, so a packet can be new for one half
	 * and old for the other.
	 */
	private long lastCadenceTime = 0L;
	private int cadenceCnt = 0;
	private int minCadence = 0;
	private int maxCadence = 0;
	private float avCadence = 0;
	/**
	 * lastSpeedTime of 0 means the speed baseline is not yet seeded.
	 */
	private long lastSpeedTime = 0L;
	private float minSpeed = 0F;
	private float maxSpeed = 0F;
	private long lastWheelRevCnt = 0L;
	private float accumulatedDistance = 0F;

	public AntSensorBikeSpeedCadence(Context context) {
		super(context, (short) 8);

		data = new ArrayList<HwSensorData>();
		HwSensorData categoryData = new HwSensorData();
		categoryData.addDataValue(HwSensorData.DataType.INSTANT, categoryData
				.new DataValue(R.string.sensorNameBikeSpeed,
						R.string.instant, HwSensorData.UnitsValue.DISTANCE_PER_HOUR));
		categoryData.addDataValue(HwSensorData.DataType.MIN, categoryData.new DataValue(
				R.string.sensorNameBikeSpeed, R.string.minimum,
				HwSensorData.UnitsValue.DISTANCE_PER_HOUR));
		categoryData.addDataValue(HwSensorData.DataType.MAX, categoryData.new DataValue(
				R.string.sensorNameBikeSpeed, R.string.maximum,
				HwSensorData.UnitsValue.DISTANCE_PER_HOUR));
		categoryData.addDataValue(HwSensorData.DataType.LAST_DISTANCE, categoryData.new DataValue(
				R.string.sensorNameBikeSpeed, R.string.instant,  HwSensorData.UnitsValue.DISTANCE));
		
		categoryData.setAllReadings(naText);
		this.data.add(categoryData);

		categoryData = new HwSensorData();
		categoryData.addDataValue(HwSensorData.DataType.INSTANT, categoryData.new DataValue(
				R.string.sensorNameBikeCadence, R.string.instant,
				HwSensorData.UnitsValue.REVOLUTIONS_PER_MIN));
		categoryData.addDataValue(HwSensorData.DataType.AVERAGE, categoryData.new DataValue(
				R.string.sensorNameBikeCadence, R.string.avg,
				HwSensorData.UnitsValue.REVOLUTIONS_PER_MIN));
		categoryData.addDataValue(HwSensorData.DataType.MIN, categoryData.new DataValue(
				R.string.sensorNameBikeCadence, R.string.minimum,
				HwSensorData.UnitsValue.REVOLUTIONS_PER_MIN));
		categoryData.addDataValue(HwSensorData.DataType.MAX, categoryData.new DataValue(
				R.string.sensorNameBikeCadence, R.string.maximum,
				HwSensorData.UnitsValue.REVOLUTIONS_PER_MIN));
		categoryData.setAllReadings(naText);
		this.data.add(categoryData);
		
		categoryData = new HwSensorData();
		categoryData.addDataValue(HwSensorData.DataType.COUNT, categoryData.new DataValue(
				R.string.distance, R.string.instant,  HwSensorData.UnitsValue.DISTANCE));
		categoryData.setAllReadings(naText);
		this.data.add(categoryData);


		// The distance total is not handed to the timeout handling, only speed and cadence.
		super.setDashReadingsForTimeout(CATEGORY_SPEED, CATEGORY_CADENCE);

		this.context = context;
	}

	@Override
	public void reset() {
		// Statistics and the distance total are cleared, while both timestamps and lastWheelRevCnt
		// are kept as baselines.
		this.cadenceCnt = 0;
		this.minCadence = 0;
		this.maxCadence = 0;
		this.avCadence = 0;
		this.minSpeed = 0;
		this.maxSpeed = 0;
		this.accumulatedDistance = 0;
		super.reset();
	}

	@Override
	public void handleDataUpdate(WFSensorData rawData, WFSensorData antData) {
		WFBikeSpeedCadenceData newData = (WFBikeSpeedCadenceData) antData;

		boolean	hasNewSpeedData = false,
				hasNewCadData = false;
		float lastDistance = 0F;
		float speed = -1;

		// Speed half: the overflow flag lets a wrapped timestamp through even though it is smaller
		// than the stored one.
		if (newData.speedTimestamp > lastSpeedTime
				|| newData.speedTimestampOverflow) {
			// This is just to init internal vars with the first event
			if (lastSpeedTime==0){
				lastSpeedTime = newData.speedTimestamp;
				lastWheelRevCnt = newData.accumWheelRevolutions;
			} else {
				long timeDiff = newData.speedTimestamp - lastSpeedTime;
				// Distance since the previous speed event; e.g. 3 revolutions at a circumference
				// of 2.1 give 6.3.
				lastDistance = (newData.accumWheelRevolutions - lastWheelRevCnt) * getWheelCircumference(); 
				lastWheelRevCnt = newData.accumWheelRevolutions;
				lastSpeedTime = newData.speedTimestamp;
				// The baseline has already moved, so wheel revolutions while paused are dropped
				// rather than added later.
				if (sensorState != HwSensorController.SensorState.SENSOR_PAUSED && lastSpeedTime>0){
					hasNewSpeedData = true;
					// Session distance: the distances since the previous events, counted from the
					// first event and while not paused
					accumulatedDistance += lastDistance;
					// A timestamp that wrapped around leaves no time difference to divide by, so
					// that event gives no speed and carries distance only.
					if (timeDiff > 0) {
						// Speed per hour from the distance covered since the previous event
						speed = (3600f * lastDistance * 1000f) / timeDiff;
						// minSpeed and maxSpeed use 0 as no value yet, so an event with no wheel
						// movement, speed 0, does not stay as the minimum.
						try {
							if (minSpeed == 0 || minSpeed > speed) {
								minSpeed = speed;
								setValue(CATEGORY_SPEED, HwSensorData.DataType.MIN, minSpeed);
							}
							if (maxSpeed == 0 || maxSpeed < speed) {
								maxSpeed = speed;
								setValue(CATEGORY_SPEED, HwSensorData.DataType.MAX, maxSpeed);
							}
						}
						catch (NumberFormatException nfe){
						}
						setValue(CATEGORY_SPEED, HwSensorData.DataType.INSTANT, speed);
					}
					setValue(CATEGORY_SPEED, HwSensorData.DataType.LAST_DISTANCE, lastDistance);
					setValue(CATEGORY_DISTANCE, HwSensorData.DataType.COUNT, accumulatedDistance);                    
				}
			}
		}
		// Cadence half, checked on its own timestamp whether or not the speed half ran.
		if (newData.cadenceTimestamp > lastCadenceTime
				|| newData.cadenceTimestampOverflow) {
			lastCadenceTime = newData.cadenceTimestamp;

			if (sensorState != HwSensorController.SensorState.SENSOR_PAUSED) {
				hasNewCadData = true;
				int cadence = newData.instantCrankRPM;
				// e.g. an average of 70 over 4 packets plus 90 gives (280 + 90) / 5 = 74.
				avCadence = ((avCadence * cadenceCnt) + cadence)
						/ (cadenceCnt + 1);
				if (minCadence == 0 || minCadence > cadence) {
					minCadence = cadence;
					// Min and max cadence are stored as text through setReading, whereas the
					// average and instant go through setValue.
					setReading(CATEGORY_CADENCE, HwSensorData.DataType.MIN, Integer.toString(minCadence));
				}
				if (maxCadence == 0 || maxCadence < cadence) {
					maxCadence = cadence;
					setReading(CATEGORY_CADENCE, HwSensorData.DataType.MAX, Integer.toString(maxCadence));
				}
				cadenceCnt++;
				setValue(CATEGORY_CADENCE, HwSensorData.DataType.AVERAGE, avCadence);
				setValue(CATEGORY_CADENCE, HwSensorData.DataType.INSTANT, cadence);
			}
		}

		// When both speed and cadence data came in, write them as one sample
		if (hasNewSpeedData && hasNewCadData) {
			if (speed>-1F){
				// When speed is -1, no time difference was usable, and the sample carries distance
				// and cadence only.
				this.addTimeSeriesData(context, null, (new Double(lastDistance)), (new Integer(newData.instantCrankRPM)), (new Double(speed)), null);
			} else {
				this.addTimeSeriesData(context, null, (new Double(lastDistance)), (new Integer(newData.instantCrankRPM)), null, null);
			}
			// A sample that includes speed data is stamped with the speed timestamp.
			notifyDataUpdate(false, newData.speedTimestamp);
		} else if (hasNewSpeedData) {
			if (speed>-1F){
				this.addTimeSeriesData(context, null, (new Double(lastDistance)), null, (new Double(speed)), null);
			} else {
				this.addTimeSeriesData(context, null, (new Double(lastDistance)), null, null, null);
			}
			notifyDataUpdate(false, newData.speedTimestamp);
		} else if (hasNewCadData) {
			// Cadence-only sample; lastDistance is passed as it stands after the speed half.
			this.addTimeSeriesData(context, null, (new Double(lastDistance)), (new Integer(newData.instantCrankRPM)), null, null);
			// LAST_DISTANCE is set to 0 so the speed category does not keep showing the step
			// distance from an earlier event.
			setValue(CATEGORY_SPEED, HwSensorData.DataType.LAST_DISTANCE, 0f);
			notifyDataUpdate(false, newData.cadenceTimestamp);
		}
	}

	@Override
	public HwSensorType[] getDataUpdateTypes() {
		// Reports under the DISTANCE and BIKE_CADENCE update types, matching the two halves of the
		// packet.
		HwSensorType[] ret = { HwSensorType.DISTANCE, HwSensorType.BIKE_CADENCE };
		return ret;
	}
	
	@Override
	public HwSensorEnum getHwSensorType() {
		return HwSensorEnum.BIKE_SPEED_CADENCE;
	}
}
