/*
 * Works out speed and distance for a bike speed sensor from its running count of wheel revolutions
 * and the event timestamps. The first accepted event only records a baseline count and time. Each
 * later event multiplies the change in revolutions by getWheelCircumference() to get the distance
 * since the previous event. Speed comes from dividing that distance by the time difference. The
 * distance is added to a session total in a second category. Events are counted only while not
 * paused, but the baseline advances either way.
 */
package com.velvadex.android.sensor.ant;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorData;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.HwSensorType;
import com.ralrevio.api.data.WFBikeSpeedData;
import com.ralrevio.api.data.WFSensorData;

import java.util.ArrayList;

/**
 * Class which handles receiving and parsing new data from a bike speed ANT
 * sensor
 */
public class AntSensorBikeSpeed extends AntSensor  {

	/**
	 * The speed category holds instant, min, max and the last step distance; the distance category
	 * holds only the running total in COUNT.
	 */
	public static final int CATEGORY_SPEED = 0;
	public static final int CATEGORY_DISTANCE = 1;

	private Context context = null;

	/**
	 * Baseline from the previous event; 0 in lastSpeedTime marks that no event has been seen yet.
	 */
	private long lastSpeedTime = 0L;
	/**
	 * 0 in minSpeed or maxSpeed means no value yet.
	 */
	private float minSpeed = 0F;
	private float maxSpeed = 0F;
	private long lastWheelRevCnt = 0L;
	private float accumulatedDistance = 0F;

	public AntSensorBikeSpeed(Context context) {
		super(context, (short) 2);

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
		categoryData.addDataValue(HwSensorData.DataType.COUNT, categoryData.new DataValue(
				R.string.distance, R.string.instant,  HwSensorData.UnitsValue.DISTANCE));
		categoryData.setAllReadings(naText);
		this.data.add(categoryData);


		// Only the speed category is handed to the timeout handling, not the distance total.
		super.setDashReadingsForTimeout(CATEGORY_SPEED);

		this.context = context;
	}

	@Override
	public void reset() {
		// The baseline time and revolution count are kept, so the first event after reset()
		// measures from the last event seen instead of seeding again.
		this.minSpeed = 0;
		this.maxSpeed = 0;
		this.accumulatedDistance = 0;
		super.reset();
	}

	@Override
	public void handleDataUpdate(WFSensorData rawData, WFSensorData antData) {
		WFBikeSpeedData newData = (WFBikeSpeedData) antData;
		boolean hasNewData = false;
		float lastDistance = 0F;
		float speed = -1;

		if (newData.timestamp > lastSpeedTime || newData.timestampOverflow) {
			// This is just to init internal vars with the first event
			if (lastSpeedTime==0){
				lastSpeedTime = newData.timestamp;
				lastWheelRevCnt = newData.accumWheelRevolutions;
			} else {
				long timeDiff = newData.timestamp - lastSpeedTime;
				// Distance since the previous event, e.g. 4 revolutions at a circumference of 2.1
				// give 8.4.
				lastDistance = (newData.accumWheelRevolutions - lastWheelRevCnt) * getWheelCircumference(); 
				lastWheelRevCnt = newData.accumWheelRevolutions;
				lastSpeedTime = newData.timestamp;
				// The baseline was already moved forward above, so revolutions counted while
				// paused never reach accumulatedDistance.
				if (sensorState != HwSensorController.SensorState.SENSOR_PAUSED && lastSpeedTime>0){
					hasNewData = true;
					// Session distance: the distances since the previous events, counted from the
					// first event and while not paused
					accumulatedDistance += lastDistance;
					// A timestamp that wrapped around leaves no time difference to divide by, so
					// that event gives no speed and carries distance only.
					if (timeDiff > 0) {
						// Speed per hour from the distance covered since the previous event
						speed = (3600f * lastDistance * 1000f) / timeDiff;
						// Min and max are updated before the instant speed, and only from events
						// that produced a speed.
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

		if (hasNewData) {
			// speed keeps its -1 starting value when no time difference was usable, and then the
			// sample is written without a speed.
			if (speed>-1F){
				this.addTimeSeriesData(context, null, (new Double(lastDistance)), null, (new Double(speed)), null);
			} else {
				this.addTimeSeriesData(context, null, (new Double(lastDistance)), null, null, null);
			}

			notifyDataUpdate(false, newData.timestamp);
		}
	}
	
	@Override
	public HwSensorType[] getDataUpdateTypes() {
		// This sensor reports only under the DISTANCE update type, even though it also sets speed
		// readings.
		HwSensorType[] ret = { HwSensorType.DISTANCE };
		return ret;
	}
	
	@Override
	public HwSensorEnum getHwSensorType() {
		return HwSensorEnum.BIKE_SPEED;
	}
}
