/*
 * Turns each bike-cadence packet into instant, running-average, minimum and maximum crank RPM
 * readings in a single display category. The constructor builds that category, and reset() clears
 * the running statistics. handleDataUpdate() takes a packet only if its timestamp moved forward or
 * overflowed, and updates the statistics only while the sensor is not paused. For each counted
 * packet it appends a cadence sample to the time series and calls notifyDataUpdate.
 */
package com.velvadex.android.sensor.ant;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorData;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.HwSensorType;
import com.ralrevio.api.data.WFBikeCadenceData;
import com.ralrevio.api.data.WFSensorData;

import java.util.ArrayList;

/**
 * Class which handles receiving and parsing new data from a bike cadence ANT
 * sensor
 */
public class AntSensorBikeCadence extends AntSensor  {

	/**
	 * Index of the cadence category in the inherited data list, so it must match the order in
	 * which the constructor adds categories.
	 */
	public static final int CATEGORY_CADENCE = 0;

	private Context context = null;

	/**
	 * Timestamp of the last packet taken, used to drop packets that repeat it; it advances even
	 * while paused and is not cleared by reset().
	 */
	private long lastCadenceTime = 0L;
	/**
	 * Running statistics, where 0 in minCadence or maxCadence means no value yet.
	 */
	private int cadenceCnt = 0;
	private int minCadence = 0;
	private int maxCadence = 0;
	private float avCadence = 0;

	public AntSensorBikeCadence(Context context) {
		super(context, (short) 4);

		data = new ArrayList<HwSensorData>();
		HwSensorData categoryData = new HwSensorData();
		categoryData.addDataValue(HwSensorData.DataType.INSTANT, categoryData
				.new DataValue(R.string.sensorNameBikeCadence,
						R.string.instant, HwSensorData.UnitsValue.REVOLUTIONS_PER_MIN));
		categoryData.addDataValue(HwSensorData.DataType.AVERAGE, categoryData
				.new DataValue(R.string.sensorNameBikeCadence,
						R.string.avg, HwSensorData.UnitsValue.REVOLUTIONS_PER_MIN));
		categoryData.addDataValue(HwSensorData.DataType.MIN, categoryData.new DataValue(
				R.string.sensorNameBikeCadence, R.string.minimum,
				HwSensorData.UnitsValue.REVOLUTIONS_PER_MIN));
		categoryData.addDataValue(HwSensorData.DataType.MAX, categoryData.new DataValue(
				R.string.sensorNameBikeCadence, R.string.maximum,
				HwSensorData.UnitsValue.REVOLUTIONS_PER_MIN));
		// Every reading starts as the inherited naText until a packet sets it.
		categoryData.setAllReadings(naText);
		this.data.add(categoryData);

		super.setDashReadingsForTimeout(CATEGORY_CADENCE);

		this.context = context;
	}

	@Override
	public void reset() {
		this.cadenceCnt = 0;
		this.minCadence = 0;
		this.maxCadence = 0;
		this.avCadence = 0;
		super.reset();
	}

	@Override
	public void handleDataUpdate(WFSensorData rawData, WFSensorData antData) {
		WFBikeCadenceData newData = (WFBikeCadenceData) antData;
		boolean hasNewCadData = false;

		// A packet counts only if its timestamp is newer than the last one or the overflow flag is
		// set, so a resent packet with the same timestamp is ignored.
		if (newData.timestamp > lastCadenceTime || newData.timestampOverflow) {
			lastCadenceTime = newData.timestamp;

			if (sensorState != HwSensorController.SensorState.SENSOR_PAUSED) {
				hasNewCadData = true;
				int cadence = newData.instantCrankRPM;
				// Incremental mean that needs no stored samples, e.g. average 80 over 2 packets
				// plus 90 gives (160 + 90) / 3 ≈ 83.3.
				avCadence = ((avCadence * cadenceCnt) + cadence)
						/ (cadenceCnt + 1);
				// A reading of 0 rpm cannot stay as the minimum, because the next nonzero reading
				// replaces a minimum of 0.
				if (minCadence == 0 || minCadence > cadence) {
					minCadence = cadence;
					setValue(CATEGORY_CADENCE, HwSensorData.DataType.MIN, minCadence);
				}
				if (maxCadence == 0 || maxCadence < cadence) {
					maxCadence = cadence;
					setValue(CATEGORY_CADENCE, HwSensorData.DataType.MAX, maxCadence);
				}
				cadenceCnt++;
				setValue(CATEGORY_CADENCE, HwSensorData.DataType.AVERAGE, avCadence);
				setValue(CATEGORY_CADENCE, HwSensorData.DataType.INSTANT,
						newData.instantCrankRPM);
			}
		}

		if (hasNewCadData) {
			// The cadence goes in the fourth argument, and the distance, speed and power arguments
			// stay null.
			this.addTimeSeriesData(context, null, null, new Integer
					(newData.instantCrankRPM), null, null);
			notifyDataUpdate(false, newData.timestamp);
		}
	}

	@Override
	public HwSensorType[] getDataUpdateTypes() {
		HwSensorType[] ret = { HwSensorType.BIKE_CADENCE };
		return ret;
	}
	
	@Override
	public HwSensorEnum getHwSensorType() {
		return HwSensorEnum.BIKE_CADENCE;
	}

}
