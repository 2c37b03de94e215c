/*
 * Turns heart-rate packets into instant, average, minimum and maximum bpm readings, stored in one
 * HwSensorData group at index HEART_RATE. handleDataUpdate takes the beat counter from the raw
 * packet and the heart rate from the processed one. It records a sample only when the counter has
 * changed and the sensor isn't paused. The running statistics carry over between packets until
 * reset clears them, but bpmLastId is not cleared, so a beat already seen before the reset is
 * still skipped.
 */
package com.velvadex.android.sensor.ant;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorData;
import com.velvadex.android.sensor.HwSensorData.DataType;
import com.velvadex.android.sensor.HwSensorData.UnitsValue;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.HwSensorType;
import com.ralrevio.api.data.WFHeartrateData;
import com.ralrevio.api.data.WFHeartrateRawData;
import com.ralrevio.api.data.WFSensorData;

import java.util.ArrayList;

public class AntSensorHeartRate extends AntSensor
{
	public static final int HEART_RATE = 0;

	private Context context = null;

	/**
	 * Starts at -1, so a first packet with any other beatCount is treated as new.
	 */
	private short bpmLastId = -1;
	private int bpmCount = 0;
	private int bpmMin = 0;
	private int bpmMax = 0;
	/**
	 * bpmCount is the number of samples already folded into the average; bpmMin and bpmMax use 0
	 * to mean "not set yet".
	 */
	private double bpmCumulativeAverage = 0;


	public AntSensorHeartRate(Context newContext)
	{
		super(newContext, (short) 32);
		this.data = new ArrayList<HwSensorData>();
		HwSensorData hrData = new HwSensorData();
		hrData.addDataValue(DataType.INSTANT, hrData.new DataValue(R.string.sensorNameHeartRate, 
				R.string.instant, UnitsValue.BEATS_PER_MIN));
		hrData.addDataValue(DataType.AVERAGE, hrData.new DataValue(R.string.sensorNameHeartRate, 
				R.string.avg, UnitsValue.BEATS_PER_MIN));
		hrData.addDataValue(DataType.MIN, hrData.new DataValue(R.string.sensorNameHeartRate, 
				R.string.minimum, UnitsValue.BEATS_PER_MIN));
		hrData.addDataValue(DataType.MAX, hrData.new DataValue(R.string.sensorNameHeartRate, 
				R.string.maximum, UnitsValue.BEATS_PER_MIN));
		context = newContext;

		hrData.setAllReadings(naText);
		this.data.add(hrData);
		super.setDashReadingsForTimeout(HEART_RATE);
	}

	@Override
	public HwSensorType[] getDataUpdateTypes() 
	{
		HwSensorType[] ret = {HwSensorType.HEART_RATE};
		return ret;
	}

	@Override
	public HwSensorEnum getHwSensorType() 
	{
		return HwSensorEnum.HEART_RATE;
	}
	
	@Override
	public void reset() 
	{
		bpmCount = 0;
		bpmCumulativeAverage = 0;
		bpmMin = 0;
		bpmMax = 0;
		super.reset();
	}

	@Override
	public void handleDataUpdate(WFSensorData rawData, WFSensorData antData) 
	{
		WFHeartrateRawData newData = (WFHeartrateRawData) rawData;
		WFHeartrateData hrData = (WFHeartrateData)antData;
	
		// Packets that repeat the same beatCount are skipped, so each beat is recorded once
		// however many packets report it.
		if (newData.beatCount != bpmLastId)
		{
			// The counter is updated before the pause check, so beats that arrive during a pause
			// are never recorded later.
			bpmLastId = newData.beatCount;
			// Skip recording values while paused
			if (sensorState != HwSensorController.SensorState.SENSOR_PAUSED)
			{
				int bpm = hrData.computedHeartrate;
				// Running mean based on the count before this sample: an average of 72 over 3
				// beats plus a new 80 gives (216 + 80) / 4 = 74.0.
				bpmCumulativeAverage = (bpmCumulativeAverage * bpmCount + bpm) / (bpmCount + 1);

				if (bpmMin == 0 || bpmMin > bpm )
				{
					bpmMin = bpm;
					setValue(HEART_RATE,DataType.MIN,bpmMin);
				}

				if (bpmMax == 0 || bpmMax < bpm )
				{
					bpmMax = bpm;
					setValue(HEART_RATE,DataType.MAX,bpmMax);

				}
				// The count goes up only after the average is updated, so the formula always uses
				// the number of earlier samples.
				bpmCount++;
				// Math.round on a double returns a long, so an average of 74.5 is shown as 75.
				Long avgHeartRate = Math.round(bpmCumulativeAverage);
				setValue(HEART_RATE,DataType.INSTANT,bpm);
				setValue(HEART_RATE,DataType.AVERAGE,avgHeartRate.longValue());

				this.addTimeSeriesData(context, bpm, null, null, null, null);

				// Called after the time series entry and all four readings have been updated for
				// this beat.
				notifyDataUpdate(false, hrData.timestamp);
			}
		}
	}
}
