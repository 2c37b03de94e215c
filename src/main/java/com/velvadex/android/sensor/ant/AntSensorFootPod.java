/*
 * Turns foot-pod packets into session pace, cadence, distance and step readings, kept in four
 * HwSensorData groups indexed by the CATEGORY constants. The constructor builds those groups in
 * the same order as the constants. handleDataUpdate, called once per packet, turns the pod's
 * running distance and stride totals into per-packet deltas and adds them to the session totals
 * only while the sensor isn't paused. The min, max and running-average fields carry over between
 * packets until reset clears them. The last pod totals survive reset, so later deltas still start
 * from the previous packet.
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
import com.ralrevio.api.data.WFFootpodData;
import com.ralrevio.api.data.WFSensorData;

import java.util.ArrayList;

public class AntSensorFootPod extends AntSensor
{
	public static final int CATEGORY_PACE = 0;
	public static final int CATEGORY_CADENCE = 1;
	public static final int CATEGORY_DISTANCE = 2;
	public static final int CATEGORY_STEP = 3;

	private Context context = null;

	/**
	 * cadenceCnt is the number of samples already folded into avCadence; the min and max fields
	 * use 0 to mean "not set yet", so the first sample always sets both.
	 */
	private int cadenceCnt = 0;
	private int minCadence = 0;
	private int maxCadence = 0;
	private float avCadence = 0;

	private float minPace = 0f;
	private float maxPace = 0f;

	/**
	 * -1 until the first packet, which only sets it and lastSteps to the pod's own totals.
	 */
	private float lastDistance = -1f;
	/**
	 * Session sums of the deltas recorded while not paused; reset sets them back to zero.
	 */
	private float accumulatedDistance = 0f;
	private long lastSteps = 0;
	private long accumulatedSteps = 0;

	public AntSensorFootPod(Context newContext)
	{
		super(newContext, (short) 16);
		// Groups are added in the order pace, cadence, distance, steps, so each list index equals
		// its CATEGORY constant; changing the order would send setValue writes to the wrong group.
		this.data = new ArrayList<HwSensorData>();
		HwSensorData sensorData = new HwSensorData();

		// Pace
		sensorData.addDataValue(DataType.INSTANT, sensorData.new DataValue(
				R.string.pace, R.string.instant, UnitsValue.MIN_PER_DISTANCE));
		sensorData.addDataValue(DataType.MIN, sensorData.new DataValue(
				R.string.pace, R.string.minimum, UnitsValue.MIN_PER_DISTANCE));
		sensorData.addDataValue(DataType.MAX, sensorData.new DataValue(
				R.string.pace, R.string.maximum, UnitsValue.MIN_PER_DISTANCE));
		sensorData.addDataValue(DataType.LAST_DISTANCE, sensorData.new DataValue(
				R.string.pace, R.string.instant, UnitsValue.DISTANCE));
		sensorData.setAllReadings(naText);
		this.data.add(sensorData);

		sensorData = new HwSensorData();
		// Cadence
		sensorData.addDataValue(DataType.INSTANT, sensorData.new DataValue(
				R.string.cadence, R.string.instant, UnitsValue.REVOLUTIONS_PER_MIN));
		sensorData.addDataValue(DataType.AVERAGE, sensorData.new DataValue(
				R.string.cadence, R.string.avg, UnitsValue.REVOLUTIONS_PER_MIN));
		sensorData.addDataValue(DataType.MIN, sensorData.new DataValue(
				R.string.cadence, R.string.minimum, UnitsValue.REVOLUTIONS_PER_MIN));
		sensorData.addDataValue(DataType.MAX, sensorData.new DataValue(
				R.string.cadence, R.string.maximum, UnitsValue.REVOLUTIONS_PER_MIN));
		sensorData.setAllReadings(naText);
		this.data.add(sensorData);

		// Distance
		sensorData = new HwSensorData();
		sensorData.addDataValue(DataType.COUNT, sensorData.new DataValue(
				R.string.distance, R.string.instant, UnitsValue.DISTANCE));
		sensorData.setAllReadings(naText);
		this.data.add(sensorData);

		// Steps
		sensorData = new HwSensorData();
		sensorData.addDataValue(DataType.COUNT, sensorData.new DataValue(
				R.string.steps, R.string.instant, UnitsValue.STEPS));
		sensorData.setAllReadings(naText);
		this.data.add(sensorData);
		// Only the pace and cadence categories are passed here; distance and steps are not.
		super.setDashReadingsForTimeout(CATEGORY_PACE, CATEGORY_CADENCE);
		context = newContext;
	}

	@Override
	public void reset() 
	{
		cadenceCnt = 0;
		minCadence = 0;
		maxCadence = 0;
		avCadence = 0f;
		minPace = 0f; 
		maxPace = 0f;
		// lastDistance and lastSteps are left alone, so the packet after a reset gives a delta
		// from the previous pod totals rather than being treated as the first packet.
		accumulatedDistance = 0f;
		accumulatedSteps = 0;
		super.reset();
	}

	@Override
	public HwSensorEnum getHwSensorType() 
	{
		return HwSensorEnum.STRIDE;
	}

	@Override
	public void handleDataUpdate(WFSensorData rawData, WFSensorData antData) 
	{
		WFFootpodData newData = (WFFootpodData)antData;
		float curDistance;
		// This is just to init internal vars with the first packet, so the session counts from it
		// and not from the pod's start
		if (lastDistance < 0f)
		{
			lastDistance = newData.accumulatedDistance;
			lastSteps = newData.accumulatedStride;
			return;
		}
		// The packet is used only if the pod's distance total grew, for example from 120.5 to
		// 123.0, which gives curDistance 2.5. Otherwise the method returns before lastSteps moves,
		// so strides from that packet are counted in the next delta.
		if (newData.accumulatedDistance > lastDistance)
		{	
			curDistance = newData.accumulatedDistance - lastDistance;
			lastDistance = newData.accumulatedDistance;
		}
		else
		{
			return;
		}
		
		// Stride delta since the last packet that was used.
		long curStride = newData.accumulatedStride - lastSteps;
		lastSteps = newData.accumulatedStride;

		// lastDistance and lastSteps have already moved on, so distance and strides covered during
		// a pause are dropped instead of being added after resume.
		if (sensorState != HwSensorController.SensorState.SENSOR_PAUSED)
		{
			accumulatedDistance += curDistance;
			accumulatedSteps += curStride;
			// The speed is multiplied by 3600 and pace is 60 divided by that value; for example,
			// instantaneousSpeed 2.5 gives speed 9000 and pace 60/9000 ≈ 0.00667.
			float speed = newData.instantaneousSpeed * 3600f;

			// pace derived from speed
			float pace = 60f/speed; 

			if (minPace == 0f || minPace > pace)
			{
				minPace = pace;
				setValue(CATEGORY_PACE,DataType.MIN,pace);
			}

			if (maxPace == 0f || maxPace < pace)
			{
				maxPace = pace;
				setValue(CATEGORY_PACE,DataType.MAX,pace);
			}

			setValue(CATEGORY_PACE,DataType.INSTANT,pace);
			setValue(CATEGORY_PACE,DataType.LAST_DISTANCE,curDistance);
			setValue(CATEGORY_DISTANCE,DataType.COUNT,accumulatedDistance);

			// The cast drops any fractional part of the pod's cadence.
			int cadence = (int) newData.cadence;
			// Running mean based on the count before this sample: an average of 80 over 2 samples
			// plus a new 86 gives (160 + 86) / 3 = 82.
			avCadence = (avCadence * cadenceCnt + cadence) / (cadenceCnt + 1);

			if (minCadence == 0 || minCadence > cadence )
			{
				minCadence = cadence;
				setValue(CATEGORY_CADENCE,DataType.MIN,cadence);
			}

			if (maxCadence == 0 || maxCadence < cadence )
			{
				maxCadence = cadence;
				setValue(CATEGORY_CADENCE,DataType.MAX,cadence);
			}

			// The count goes up only after the average is updated, so the formula always uses the
			// number of earlier samples.
			cadenceCnt++;
			try
			{
				this.addTimeSeriesData(context, null, new Double(curDistance), cadence, new Double(speed), null);
			}
			catch (NumberFormatException e)
			{
				// still publish the latest readings below
			}
			setValue(CATEGORY_CADENCE,DataType.AVERAGE,avCadence);
			setValue(CATEGORY_CADENCE,DataType.INSTANT,cadence);			
			setValue(CATEGORY_STEP,DataType.COUNT,accumulatedSteps);
			// Called last, after every value for this packet has been set.
			notifyDataUpdate(false, newData.timestamp);
		}
	}

	@Override
	public HwSensorType[] getDataUpdateTypes() 
	{
		HwSensorType[] ret = {HwSensorType.DISTANCE, HwSensorType.WALK_CADENCE, HwSensorType.STEPS};
		return ret;
	}
}
