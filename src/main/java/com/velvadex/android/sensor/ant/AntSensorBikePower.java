/*
 * Reads bike power packets, which also carry crank cadence, and keeps two display categories from
 * them: watts and RPM. Each category has instant, running average, minimum and maximum readings.
 * handleDataUpdate() uses one timestamp check for both values, so a packet updates power and
 * cadence together or not at all, and skips the statistics while paused. Each counted packet
 * appends a cadence and power sample to the time series and notifies listeners. reset() clears
 * both sets of statistics but keeps the last timestamp.
 */
package com.velvadex.android.sensor.ant;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorData;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.HwSensorType;
import com.ralrevio.api.data.WFBikePowerData;
import com.ralrevio.api.data.WFSensorData;

import java.util.ArrayList;

/**
 * Class which handles receiving and parsing new data from a bike power ANT
 * sensor
 */
public class AntSensorBikePower extends AntSensor {

	/**
	 * Indexes into the data list; the constructor adds power first and cadence second to match
	 * them.
	 */
	public static final int CATEGORY_POWER = 0;
	public static final int CATEGORY_CADENCE = 1;

	private Context context = null;

	/**
	 * Shared by the power and cadence updates, because both values come from the same packet.
	 */
	private long lastTime = 0L;

	private long powerCnt = 0L;
	/**
	 * As with cadence, 0 in minPower or maxPower means no value yet, so a 0 W reading cannot stay
	 * as the minimum.
	 */
	private long minPower = 0L;
	private long maxPower = 0L;
	private float avPower = 0F;

	private long cadenceCnt = 0L;
	private short minCadence = 0;
	private short maxCadence = 0;
	private float avCadence = 0F;
	
	public AntSensorBikePower(Context context) {
		super(context, (short) 1);

		data = new ArrayList<HwSensorData>();
		HwSensorData categoryData = new HwSensorData();
		categoryData.addDataValue(HwSensorData.DataType.INSTANT, categoryData.new DataValue(
				R.string.sensorNameBikePower, R.string.instant,
				HwSensorData.UnitsValue.WATTS));
		categoryData.addDataValue(HwSensorData.DataType.AVERAGE, categoryData.new DataValue(
				R.string.sensorNameBikePower, R.string.avg, HwSensorData.UnitsValue.WATTS));
		categoryData.addDataValue(HwSensorData.DataType.MIN, categoryData.new DataValue(
				R.string.sensorNameBikePower, R.string.minimum,
				HwSensorData.UnitsValue.WATTS));
		categoryData.addDataValue(HwSensorData.DataType.MAX, categoryData.new DataValue(
				R.string.sensorNameBikePower, R.string.maximum,
				HwSensorData.UnitsValue.WATTS));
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

		// Both categories are handed to the inherited timeout handling.
		super.setDashReadingsForTimeout(CATEGORY_POWER, CATEGORY_CADENCE);

		this.context = context;
	}

	@Override
	public void reset() {
		this.powerCnt = 0L;
		this.minPower = 0L;
		this.maxPower = 0L;
		this.avPower = 0F;
		this.cadenceCnt = 0L;
		this.minCadence = 0;
		this.maxCadence = 0;
		this.avCadence = 0F;
		super.reset();
	}

	@Override
	protected void handleDataUpdate(WFSensorData rawData, WFSensorData antData) {
		WFBikePowerData newData = (WFBikePowerData) antData;
		boolean hasNewPowerData = false;

		if (newData.timestamp > lastTime || newData.timestampOverflow) {
			lastTime = newData.timestamp;

			if (sensorState != HwSensorController.SensorState.SENSOR_PAUSED) {
				hasNewPowerData = true;
				long power = newData.ulAveragePower;
				// The cast makes the product floating point; e.g. an average of 200 over 3 packets
				// plus 240 gives (600 + 240) / 4 = 210.
				avPower = ((avPower * (float)powerCnt) + power)
						/ (powerCnt + 1);
				if (minPower == 0 || minPower > power) {
					minPower = power;
					setValue(CATEGORY_POWER, HwSensorData.DataType.MIN, minPower);
				}
				if (maxPower == 0 || maxPower < power) {
					maxPower = power;
					setValue(CATEGORY_POWER, HwSensorData.DataType.MAX, maxPower);
				}
				powerCnt++;
				setValue(CATEGORY_POWER, HwSensorData.DataType.AVERAGE, avPower);
				// The instant value is the formatted power text parsed back with Float.valueOf,
				// which throws NumberFormatException if the text is not numeric, while the min,
				// max and average use ulAveragePower.
				setValue(CATEGORY_POWER, HwSensorData.DataType.INSTANT, Float.valueOf(newData
						.getFormattedPower(false)));
				
				// Cadence is taken from the same packet under the same timestamp check as power.
				short cadence = newData.ucInstCadence;
				avCadence = ((avCadence * (float)cadenceCnt) + cadence)
						/ (cadenceCnt + 1);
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
						newData.ucInstCadence);
			}
			
			if (hasNewPowerData) {
				// Cadence goes in the fourth argument and ulAveragePower, widened to double, in
				// the sixth.
				this.addTimeSeriesData(context, null, null, Integer.valueOf(newData.ucInstCadence), null, Double.valueOf(Long.valueOf(newData.ulAveragePower).doubleValue()));
				notifyDataUpdate(false, newData.timestamp);
			}
		}

	}

	@Override
	public HwSensorType[] getDataUpdateTypes() {
		// This sensor reports under both the power and the cadence update types.
		HwSensorType[] ret = { HwSensorType.BIKE_POWER, HwSensorType.BIKE_CADENCE };
		return ret;
	}
	
	@Override
	public HwSensorEnum getHwSensorType() {
		return HwSensorEnum.BIKE_POWER;
	}

}
