package com.velvadex.android.sensor;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.sensor.ant.AntSensor;
import com.velvadex.android.sensor.ant.AntSensorBikeCadence;
import com.velvadex.android.sensor.ant.AntSensorBikePower;
import com.velvadex.android.sensor.ant.AntSensorBikeSpeed;
import com.velvadex.android.sensor.ant.AntSensorBikeSpeedCadence;
import com.velvadex.android.sensor.ant.AntSensorFootPod;
import com.velvadex.android.sensor.ant.AntSensorHardwareListener;
import com.velvadex.android.sensor.ant.AntSensorHeartRate;
import com.velvadex.android.sensor.btle.BtleAdapter;
import com.velvadex.android.sensor.btle.BtleDescriptor;
import com.velvadex.android.sensor.btle.BtleSensorHeartRate;
import com.velvadex.android.sensor.gps.GpsManager;
import com.ralrevio.api.WFHardwareConnector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

public class HwSensorController {

    /**
     * Holder class: the instance is created on the first getInstance call, and class loading makes
     * that creation happen once.
     */
    private static class SingletonHolder { 
            public final static HwSensorController INSTANCE = new HwSensorController(); 
    } 
	
	/**
	 * Sensors keyed by id, in ascending id order. Static methods read and change this map
	 * directly, with no locking.
	 */
	private TreeMap<Integer, HwSensor> sensorMap = new TreeMap<Integer, HwSensor>();
	/**
	 * For each data type, the ids of sensors that can supply it. The comparator puts the largest
	 * id at the head.
	 */
	private TreeMap<HwSensorType, PriorityQueue<Integer>> dataUpdateMap = new TreeMap<HwSensorType, PriorityQueue<Integer>>();
	
	/***
	 * State of the connection to the hardware.
	 *
	 */
	public static enum HardwareState{
		HARDWARE_READY,
		HARDWARE_DISABLED,
		HARDWARE_SUSPENDED,
		HARDWARE_NEED_SUPPORTING_SERVICE,
		HARDWARE_NOT_SUPPORTED
	}
	
	/***
	 * Current state of sensor.
	 */
	public static enum SensorState{
		SENSOR_CONNECTED,
		SENSOR_CONNECTING,
		SENSOR_PAUSED,
		SENSOR_DISCONNECTED,
		SENSOR_DISCONNECTING,
		SENSOR_PAIRING
	}
	
	private HwSensorController(){
    }
	
	public static HwSensorController getInstance(){
        return SingletonHolder.INSTANCE;
    }
	
	public HwSensor connectSensor(int id, Context c) {
		HwSensor sensor = getSensor(id, c);
		
		if (sensor != null) {
			// Only a disconnected sensor is started. A sensor in any other state is returned
			// unchanged.
			if (sensor.getSensorState() == SensorState.SENSOR_DISCONNECTED) {
				sensor.start();
			}
		}
		return sensor;
	}
	
	private HwSensor createSensor(int id, Context c) {
		HwSensor sensor = null;
		// These ids must match the cases in getSensorIconRes. An unknown id gives null. For id 1,
		// ANT is preferred, then BTLE; with neither, the result is null.
		switch(id) {
		case HwSensorEnum.SENSOR_HEARTRATE:
			if(WFHardwareConnector.hasAntSupport(c)){
				sensor = new AntSensorHeartRate(c);
			}else if(hasBTLESupport(c)){
				sensor = new BtleSensorHeartRate(c);
			}
			break;
		case HwSensorEnum.SENSOR_BIKE_SPEED:
			sensor = new AntSensorBikeSpeed(c);
			break;
		case HwSensorEnum.SENSOR_BIKE_CADENCE:
			sensor = new AntSensorBikeCadence(c);
			break;
		case HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE:
			sensor = new AntSensorBikeSpeedCadence(c);
			break;
		case HwSensorEnum.SENSOR_STRIDE:
			sensor = new AntSensorFootPod(c);
			break;
		case HwSensorEnum.SENSOR_BIKE_POWER:
			sensor = new AntSensorBikePower(c);
			break;
		}
		return sensor;
	}
	
	/**
	 * gets resource id for sensor controls.
	 * @param sensorId sensor ID to get get icon resource id.
	 * @return resource id of sensor's icon for being not selected and disconnected.
	 */
	public static int getSensorIconRes(int sensorId) {
		int icon = 0;
		switch(sensorId) {
		case HwSensorEnum.SENSOR_HEARTRATE:
			icon = R.drawable.sensor_icon_heartrate;
			break;
		case HwSensorEnum.SENSOR_BIKE_SPEED:
			icon = R.drawable.sensor_icon_speed;
			break;
		case HwSensorEnum.SENSOR_BIKE_CADENCE:
			icon = R.drawable.sensor_icon_cadence;
			break;
		case HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE:
			icon = R.drawable.sensor_icon_speed_cadence;
			break;
		case HwSensorEnum.SENSOR_STRIDE:
			icon = R.drawable.sensor_icon_stride;
			break;
		case HwSensorEnum.SENSOR_BIKE_POWER:
			icon = R.drawable.sensor_icon_power;
			break;
		}
		return icon;
	}
	
	/**
	 * Sensors are stopped without removing them, so the key set is not changed while it is being
	 * iterated. Clearing the live key set view afterwards empties sensorMap.
	 */
	public static void disconnectAllSensors() {
		Set<Integer> sensorIds = getActiveSensorsIds();
		
		for (Integer id : sensorIds) {
			disconnectSensor(id, false);
		}
		
		sensorIds.clear();
	}
	
	public static void disconnectSensor(int id) {
		disconnectSensor(id, true);
	}
	
	private static void disconnectSensor(int id, boolean removeFromList) {
		HwSensorController sc = HwSensorController.getInstance();
		HwSensor sensor = sc.sensorMap.get(id);
		if (sensor != null) {
			sensor.stop();
			if (sensor instanceof AntSensor) {
				AntSensorHardwareListener.removeListener((AntSensor) sensor);
			}
			if (removeFromList) {
				sc.sensorMap.remove(id);
			}
		}
	}
	
	public static HwSensor deserializeSensor(Context c, String str) {
		HwSensorController hc = HwSensorController.getInstance();
		
		try {
			HwSensor sensor = null;
			BtleAdapter adapter = null;
			
			// Expects "id|deviceId" as written by serializeSensor. The pipe is escaped because
			// split takes a regex. A blank device id gives "1|", which splits to one field and
			// yields null.
			String[] split = str.split("\\|");
			
			if (split.length == 2 && split[0].length() > 0) {
				if (hasBTLESupport(c)){
					adapter = new BtleAdapter(c);
				}
				
				int id = Integer.parseInt(split[0]);	
				
				// An id already in the map returns the existing sensor, and the device id is not
				// checked.
				if (!hc.sensorMap.containsKey(id)) {
					String deviceId = split[1];
					
					sensor = hc.createSensor(id, c);
					
					// ANT sensors need no device lookup. A BTLE heart rate sensor is kept only if
					// the adapter finds its device.
					if (!(sensor instanceof AntSensor)) {
						if (sensor instanceof BtleSensorHeartRate &&
								adapter != null) {
							BtleDescriptor desc = adapter.findDevice(deviceId);
							if (desc != null ) {
								BtleSensorHeartRate.HeartRateMonitor.getInstance().initialize(c);
								BtleSensorHeartRate.HeartRateMonitor.getInstance().setDevice(desc.device);
							} else {
								sensor = null;
							}
						} 
					}
					if (sensor != null) {
						hc.sensorMap.put(id, sensor);
					}
				} else {
					sensor = hc.sensorMap.get(id);
				}
			}
			return sensor;
		} catch (Exception e) {
			// Any failure, such as a non-numeric id, is logged and gives null.
			MmfLogger.error("Error deserializing sensor",e);
		}
		return null;
	}

	public static String serializeSensor(HwSensor s) {
		return String.valueOf(s.getId()) + "|" + s.getDeviceId();
	}
	
	public static List<HwSensor> getActiveSensors() {
		// A copy in ascending id order. Changing the list does not change the map.
		List<HwSensor> list = new ArrayList<HwSensor>();
		Collection<HwSensor> values = HwSensorController.getInstance().sensorMap.values();
		
		for (HwSensor s : values) 
			list.add(s);
		
		return list;
	}
	
	//If the sensor doesn't exist yet, it will be created, otherwise a reference to the
	//pre-existing sensor is returned.
	public static HwSensor getSensor(int id, Context c) {
		HwSensorController hc = HwSensorController.getInstance();
		HwSensor s = hc.sensorMap.get(id);
		
		if (s == null) {
			s = hc.createSensor(id, c);
			if (s != null) {
				hc.sensorMap.put(id, s);
			}
		}
		
		// Null when the id has no sensor and createSensor could not build one.
		return HwSensorController.getInstance().sensorMap.get(id);
	}
	
	public static Set<Integer> getActiveSensorsIds() {
		// A live view: removing ids from it removes those sensors from the controller.
		return HwSensorController.getInstance().sensorMap.keySet();
	}
	
	public static boolean isAnySensorActive() {
		boolean ret = false;
		Collection<HwSensor> values = HwSensorController.getInstance().sensorMap.values();
		
		for (HwSensor s : values) {
			if (s.getSensorState() == SensorState.SENSOR_CONNECTED) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	public static boolean isSensorActive(int id) {
		HwSensor s = HwSensorController.getInstance().sensorMap.get(id);
		
		return s != null ? isSensorActive(s) : false;
	}
	
	public static boolean isSensorActive(HwSensor sensor) {
		return sensor.getSensorState() == SensorState.SENSOR_CONNECTED;
	}
	
	/**
	 * Checks whether the given data update type is supported.
	 * @param c Context to check if fields are correctly set.
	 * @param dataUpdateType Update to see if supported
	 * @return boolean flag indicating if the update type is supported.
	 */
	public static boolean isDataUpdateTypeSupported(Context c, HwSensorType dataUpdateType) {
		boolean ret = true;
		
		switch (dataUpdateType) {
			case TIME:
				//Time is always supported.
				break;
			case DISTANCE:
				//Supports distance if factoring in routes when gps available.
				//or a registered distance producing sensor is registered
				WorkoutActivity activity = WorkoutManager.getSavedWorkoutActivity();
				// If distance does not come from routes or GPS is off, control falls through to
				// default and checks for a registered sensor.
				if (activity.getForRoutes() && GpsManager.isGpsEnabled()) {
					//Supported
					break;
				}//else, check registered data 
			default:
				ret = isSensorRegisteredForDataUpdateType(dataUpdateType);
				break;
		}
		return ret;
	}
	
	/**
	 * Checks each of the possible data update types to see if it is supported.
	 * @param c Context to check if fields are correctly set.
	 * @param dataUpdateTypes Updates to see if supported
	 * @return boolean flag indicating if all update types are supported.
	 */
	public static boolean isDataUpdateTypesSupported(Context c, HwSensorType[] dataUpdateTypes) {
		// An empty array gives true. Checking stops at the first unsupported type.
		boolean ret = true;
		for (HwSensorType dut : dataUpdateTypes) {
			ret = isDataUpdateTypeSupported(c, dut);
			if (ret == false) {
				break;
			}
		}
		return ret;
	}
	
	private static boolean isSensorRegisteredForDataUpdateType(HwSensorType dataUpdateType) {
		HwSensorController sensorController = getInstance();
		boolean ret = false;
		if (sensorController.dataUpdateMap.containsKey(dataUpdateType)) {
			PriorityQueue<Integer> list = sensorController.dataUpdateMap.get(dataUpdateType);
			ret = list.size() != 0;
		}
		return ret;
	}
	
	//Returns the highest priority sensor (though right now bigger is higher) that 
	//supports the current dataUpdate.
	//If none exist, then 0 is returned.
	public static int getSensorForDataUpdateType(HwSensorType dataUpdateType) {
		int res = 0;
		HwSensorController sensorController = getInstance();
		if (sensorController.dataUpdateMap.containsKey(dataUpdateType)) {
			PriorityQueue<Integer> list = sensorController.dataUpdateMap.get(dataUpdateType);
			if (list.isEmpty() == false) {
				// The head is the largest registered id; 0 means none is registered.
				res = list.peek();
			}
		}
		
		return res;
	}
	
	/**
	 * Links a sensor to a set of data update types
	 * @param sensorId Id associated with the sensorType
	 * @param updateTypes Array of types to associate to the sensorType
	 */
	public static void addDataUpdateTypes(int sensorId, HwSensorType[]updateTypes) {
		HwSensorController sensorController = getInstance();
		for (HwSensorType dut : updateTypes) {
			if (sensorController.dataUpdateMap.containsKey(dut) == true) {
				PriorityQueue<Integer> list = sensorController.dataUpdateMap.get(dut);
				// Adding the same id twice is ignored, so each id appears only once per type.
				if (list.contains(sensorId) == false) {
					list.add(sensorId);
				}
			}else{
				Comparator<Integer> sensorCompare = new IntegerComparator();
				PriorityQueue<Integer> list = new PriorityQueue<Integer>(1, sensorCompare);
				list.add(sensorId);
				
				sensorController.dataUpdateMap.put(dut, list);
			}
		}	
	}
	
	public static void removeDataUpdateTypes(int sensorId, HwSensorType[]updateTypes) {
		HwSensorController sensorController = getInstance();
		for (HwSensorType dut : updateTypes) {
			if (sensorController.dataUpdateMap.containsKey(dut) == true) {
				PriorityQueue<Integer> list = sensorController.dataUpdateMap.get(dut);
				list.remove(Integer.valueOf(sensorId));
				
				// Empty queues are removed, so a key present in the map always has at least one
				// sensor.
				if (list.isEmpty() == true) {
					sensorController.dataUpdateMap.remove(dut);
				}
			}
		}	
	}
	
	public static boolean hasBTLESupport(Context context){
		boolean has = false;
    	try{
    		Class<?> object;
    		// The class name to look up depends on the platform version. Any error other than a
    		// missing class is logged and gives false.
    		if(BtleAdapter.isIcsVersion()){
    			object = Class.forName("android.bluetooth.BluetoothGattService");
    		}else{
    			object = Class.forName("android.server.BluetoothGattService");
    		}
	    	
	    	if(object != null){
	    		has = true;
	    	}
    	} catch(ClassNotFoundException ex){
    		//If this exception is thrown, then there is no BTLE support.
			has = false;
		} catch (Exception e) {
			MmfLogger.error("Unexpected exception in hasBtle",e);
		}
		return has;
	}
	
	private static class IntegerComparator implements Comparator<Integer>, Serializable {
		private static final long serialVersionUID = -4927102037938008508L;

		@Override
		public int compare(Integer arg0, Integer arg1) {
			// Orders ids from high to low, so the PriorityQueue, which keeps its smallest element
			// at the head, peeks the largest. For example, with ids 1 and 260 registered, peek
			// returns 260.
			int ret = (arg0 == arg1? 0 : (arg0 > arg1? -1 : 1));
			return ret;
		}
	}
}
