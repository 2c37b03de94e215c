/*
 * Lists each sensor kind the app can handle. Each constant pairs a numeric id with its name
 * string, active and faded icon drawables, the HwSensorType data it can feed, a bitmask of the
 * radios that carry it, and how many cells the connect screen renders. getHwSensorEnum maps a
 * stored id back to a constant and returns null for an id with no constant, such as SENSOR_NONE.
 * canSupportUpdates lets a data cell ask whether this sensor covers the data types it shows, and
 * isSensorSupported tests the radio mask.
 */
package com.velvadex.android.sensor;

import com.velvadex.android.R;
import com.velvadex.android.activity.datacell.DataCell;
import com.velvadex.android.common.MMFApplication;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All the various Sensors that are to be displayed in the HwSensorSettings screen and
 * supported by the HwSensorController
 */
public enum HwSensorEnum {
	
	/**
	 * The ids and masks used as arguments are static final int compile-time constants, so Java
	 * allows naming them here even though they are declared below.
	 */
	HEART_RATE(
		HwSensorEnum.SENSOR_HEARTRATE, 
		R.string.sensorNameHeartRate, 
		R.drawable.sensor_icon_heartrate, 
		R.drawable.sensor_icon_heartrate_faded, 
		new HwSensorType[] {HwSensorType.HEART_RATE}, 
		HwSensorEnum.ANT_MASK | HwSensorEnum.BTLE_MASK, 
		1
	),
	
	STRIDE(
		HwSensorEnum.SENSOR_STRIDE, 
		R.string.sensorNameStride, 
		R.drawable.sensor_icon_stride, 
		R.drawable.sensor_icon_stride_faded, 
		new HwSensorType[] {HwSensorType.DISTANCE, HwSensorType.WALK_CADENCE, HwSensorType.STEPS},
		HwSensorEnum.ANT_MASK, 
		4
	),
	
	BIKE_POWER(
		HwSensorEnum.SENSOR_BIKE_POWER, 
		R.string.sensorNameBikePower, 
		R.drawable.sensor_icon_power, 
		R.drawable.sensor_icon_power_faded, 
		new HwSensorType[] {HwSensorType.BIKE_POWER, HwSensorType.BIKE_CADENCE},
		HwSensorEnum.ANT_MASK, 
		2
	),
	
	BIKE_SPEED(
		HwSensorEnum.SENSOR_BIKE_SPEED, 
		R.string.sensorNameBikeSpeed, 
		R.drawable.sensor_icon_speed, 
		R.drawable.sensor_icon_speed_faded, 
		new HwSensorType[] {HwSensorType.DISTANCE},
		HwSensorEnum.ANT_MASK, 
		2
	),

	BIKE_CADENCE(
		HwSensorEnum.SENSOR_BIKE_CADENCE, 
		R.string.sensorNameBikeCadence,  
		R.drawable.sensor_icon_cadence, 
		R.drawable.sensor_icon_cadence, 
		new HwSensorType[] {HwSensorType.BIKE_CADENCE},
		HwSensorEnum.ANT_MASK, 
		1
	),
	
	BIKE_SPEED_CADENCE(
		HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE, 
		R.string.sensorNameBikeSpeedCadence, 
		R.drawable.sensor_icon_speed_cadence, 
		R.drawable.sensor_icon_speed_cadence_faded, 
		new HwSensorType[] {HwSensorType.DISTANCE, HwSensorType.BIKE_CADENCE},
		HwSensorEnum.ANT_MASK, 
		3
	);
	
	// sensor ids
	public static final int SENSOR_NONE					= 0;
	public static final int SENSOR_HEARTRATE			= 1;
	public static final int SENSOR_STRIDE				= 150;
	public static final int SENSOR_BIKE_POWER			= 270;
	public static final int SENSOR_BIKE_SPEED			= 240;
	public static final int SENSOR_BIKE_CADENCE			= 250;
	public static final int SENSOR_BIKE_SPEED_AND_CADENCE = 260;
	
	// bitmasks used to check for Sensor support
	public static final int CORE_MASK					= 1;
	public static final int ANT_MASK					= 2;
	public static final int BTLE_MASK					= 4;
	
	private int id;
	/**
	 * Filled lazily by getName and then kept for the life of the constant.
	 */
	private String name = null;
	private int resName;
	
	private int resActiveIcon;
	private int resInactiveIcon;
	
	private ArrayList<HwSensorType> dataUpdates;
	private int sensorTypes;
	private int connectCellCount;
	
	
	HwSensorEnum(int id, int resName, int resActiveIcon, int resInactiveIcon, HwSensorType[] dataUpdates, int sensorTypes, int connectCellCount) {
		this.id = id;
		this.resName = resName;
		this.resActiveIcon = resActiveIcon;
		this.resInactiveIcon = resInactiveIcon;
		// Copied into a new ArrayList, so later changes to the argument array do not affect the
		// constant.
		this.dataUpdates = new ArrayList<HwSensorType>(Arrays.asList(dataUpdates));
		this.sensorTypes = sensorTypes;
		this.connectCellCount = connectCellCount;
	}
	
	
	public int getId() {
		return id;
	}
	
	
	public String getName() {
		if (name == null) {
			// MMFApplication.res must be set before the first call; the text is cached afterwards,
			// so a later configuration change does not alter it.
			name = MMFApplication.res.getString(resName);
		}
		
		return name;
	}
	
	
	public int getResActiveIcon() {
		return resActiveIcon;
	}


	public int getResInactiveIcon() {
		return resInactiveIcon;
	}


	public int getResName() {
		return resName;
	}
	
	
	public int getSensorTypeMask() {
		return sensorTypes;
	}
	
	
	public boolean isSensorSupported(int sensorMask) {
		// Example: HEART_RATE has mask 6; passing BTLE_MASK gives 4 & 6 = 4, true, while CORE_MASK
		// gives 1 & 6 = 0, false. A mask with several bits returns true if any one of them
		// matches.
		int match = sensorMask & sensorTypes;
		
		return (match > 0);
	}
	
	
	// get the sensor controller count of how many valid objects it takes to connect a sensor
	// this is used as a cell rendering guide for connecting
	public int getConnectCellCount() {
		return connectCellCount;
	}

	
	
	public boolean canSupportUpdates(DataCell.SensorRelation relation, HwSensorType[] updatedTypes) {
		boolean retVal = false;

		// Any relation not handled below leaves retVal false.
		switch (relation) {
			// need all dependency data types to support this
			case ALL: {
				// Starts true so an empty updatedTypes array passes ALL, while ANY with an empty
				// array stays false.
				retVal = true;
				
				// Example: STRIDE feeds DISTANCE, WALK_CADENCE and STEPS; asking for {DISTANCE,
				// BIKE_CADENCE} fails ALL on BIKE_CADENCE but passes ANY on DISTANCE.
				for(HwSensorType dut : updatedTypes) {
					if (!dataUpdates.contains(dut)) {
						retVal = false;
						break;
					}
				}
			
				break;
			}
			
			// need at least one data type to support this
			case ANY: {
				for(HwSensorType dut : updatedTypes) {
					if (dataUpdates.contains(dut)) {
						retVal = true;
						break;
					}
				}
				
				break;
			}
		}
		
		
		return retVal;
	}
	
	
	// static utility method to get the HwSensorEnum given the sensor id
	public final static HwSensorEnum getHwSensorEnum(int sensorId) {
		HwSensorEnum retVal = null;
		
		// Linear scan of all six constants, whose ids are distinct, so at most one can match.
		for (HwSensorEnum hws : HwSensorEnum.values()) {
			if (hws.getId() == sensorId) {
				retVal = hws;
				break;
			}
		}
		
		return retVal;
	}
	

}
