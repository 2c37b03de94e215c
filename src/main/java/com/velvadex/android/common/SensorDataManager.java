/*
 * Keeps one shared manager that connects the enabled hardware sensors, receives their callbacks
 * and copies their readings into UserInfo string keys, then dispatches bus events so listeners can
 * read the new values. When a UI registers, each active sensor type is fetched from
 * HwSensorController and connected with this manager as its listener. Starting a route resets the
 * sensors and stored stats, then saves the active non-ANT sensors as a comma-joined string one
 * second later; stopping a route clears that string, and reconnectSensors rebuilds the sensor
 * fields from it. Readings are stored only while RecordTimer reports a recording, and only from
 * the sensor the controller names as the source for that data type. Sensor errors are throttled to
 * one per second, and radio failures are retried twice before the count starts over.
 */
package com.velvadex.android.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.velvadex.android.R;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.event.type.BikeCadenceEvent;
import com.velvadex.android.event.type.BikePowerEvent;
import com.velvadex.android.event.type.DistanceEvent;
import com.velvadex.android.event.type.HeartRateEvent;
import com.velvadex.android.event.type.RunCadenceEvent;
import com.velvadex.android.event.type.RunStepsEvent;
import com.velvadex.android.sensor.HwSensor;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorData;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.HwSensorError;
import com.velvadex.android.sensor.HwSensorFeedbackListener;
import com.velvadex.android.sensor.HwSensorType;
import com.velvadex.android.sensor.ant.AntSensor;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.thread.NotificationThread;
import com.velvadex.android.time.NtpSystemTime;

/**
 * The Class SensorDataManager.
 */
public class SensorDataManager extends DataManager implements HwSensorFeedbackListener
{
	/**
	 * UserInfo key for the saved sensor list: written by saveSensors, emptied by clearSavedSensors
	 * and read back by reconnectSensors.
	 */
	private static final String CONNECTED_SENSOR_KEY = "connectedHwSensors";
	
	// Instances
	
	static SensorDataManager instance = null;

	/**
	 * Placeholder text stored in every stat key when there is no reading.
	 */
	private String dashText;

	/**
	 * Instantiates a new data manager.
	 */
	protected SensorDataManager()
	{
		// Reads app resources, so MMFApplication.res must be set before the first getInstance
		// call.
		dashText = MMFApplication.res.getString(R.string.dashes);
	}
	
	/**
	 * Lazy creation under the class lock, so two threads calling this at once still get the same
	 * single instance.
	 */
	public static synchronized SensorDataManager getInstance()
	{
		if (instance == null)
		{
			instance = new SensorDataManager();
		}
		
		return instance;
	}
	
	/**
	 * Replaces the shared instance, for example with a subclass, so later getInstance calls return
	 * it.
	 */
	public static synchronized void testSetInstance(SensorDataManager manager)
	{
		instance = manager;
	}
	
	/**
	 * Clears the shared instance so the next getInstance call builds a new one.
	 */
	public static synchronized void testResetInstance()
	{
		instance = null;
	}
	
	
	
	// Sensors
	
	private HwSensor heartRateSensor = null;
	private HwSensor bikeSpeedSensor = null;
	private HwSensor bikeCadenceSensor = null;
	private HwSensor bikeSpeedCadenceSensor = null;
	private HwSensor bikePowerSensor = null;
	private HwSensor strideSensor = null;


	/** {@inheritDoc} */
	@Override
	public void registerUI(Activity activity) 
	{
		// Base registration runs before any sensor is fetched with rwActivity below.
		super.registerUI(activity);
		
		// The same steps repeat for all six sensor types: only a type the controller reports
		// active is fetched, and a non-null sensor is connected with this manager as listener, so
		// its callbacks arrive in the onSensor methods below.
		if (HwSensorController.isSensorActive(HwSensorEnum.SENSOR_HEARTRATE))
		{
			heartRateSensor = HwSensorController.getSensor(HwSensorEnum.SENSOR_HEARTRATE, rwActivity);
			if(heartRateSensor != null)
			{
				heartRateSensor.connectHardware(this);
			}
		}
		
		if (HwSensorController.isSensorActive(HwSensorEnum.SENSOR_BIKE_SPEED))
		{
			bikeSpeedSensor = HwSensorController.getSensor(HwSensorEnum.SENSOR_BIKE_SPEED, rwActivity);
			if(bikeSpeedSensor != null)
			{
				bikeSpeedSensor.connectHardware(this);
			}
		}

		if (HwSensorController.isSensorActive(HwSensorEnum.SENSOR_BIKE_CADENCE))
		{
			bikeCadenceSensor = HwSensorController.getSensor(HwSensorEnum.SENSOR_BIKE_CADENCE, rwActivity);
			if(bikeCadenceSensor != null)
			{
				bikeCadenceSensor.connectHardware(this);
			}
		}
		
		if (HwSensorController.isSensorActive(HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE))
		{
			bikeSpeedCadenceSensor = HwSensorController.getSensor(HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE, rwActivity);
			if(bikeSpeedCadenceSensor != null)
			{
				bikeSpeedCadenceSensor.connectHardware(this);
			}
		}
		
		if (HwSensorController.isSensorActive(HwSensorEnum.SENSOR_BIKE_POWER))
		{
			bikePowerSensor = HwSensorController.getSensor(HwSensorEnum.SENSOR_BIKE_POWER, rwActivity);
			if(bikePowerSensor != null)
			{
				bikePowerSensor.connectHardware(this);
			}
		}
		
		if (HwSensorController.isSensorActive(HwSensorEnum.SENSOR_STRIDE))
		{
			strideSensor = HwSensorController.getSensor(HwSensorEnum.SENSOR_STRIDE, rwActivity);
			if(strideSensor != null)
			{
				strideSensor.connectHardware(this);
			}
		}
		
		// With a workout already recording, the stored values are kept and their events are
		// dispatched again on the UI thread; otherwise every stat key is set to dashes.
		if (UserInfo.getUserInfoDataBoolean("isRecordingWorkout"))
		{
			rwActivity.runOnUiThread(mUpdateStatsFromMemoryTask);
		}
		else
		{
			updateHeartMemory(dashText, dashText, dashText, dashText);
			updateCadenceMemory(dashText,  dashText, dashText, dashText);
			updatePowerMemory(dashText, dashText, dashText, dashText);
			updateStepsMemory(dashText);
		}
	}
	
	/**
	 * Resets the sensors and stored stats first, so the sensor list saved a second later describes
	 * the new route.
	 */
	public void onStartRoute()
	{
		resetSensors();
		resetLocalStats();
		saveSensors();
	}

	/**
	 * The saved list is cleared first, so a later reconnectSensors call finds no sensors to bring
	 * back.
	 */
	public void onStopRoute()
	{
		clearSavedSensors();
		resetSensors();
		resetLocalStats();
	}
	
	/**
	 * Runs on the notification thread: splits the saved string on commas, turns each entry back
	 * into a sensor, stores it in the field for its id, and connects it only if the controller
	 * does not already report it active. An empty saved value still gives one empty entry; only a
	 * non-null result from deserializeSensor is used.
	 */
	public void reconnectSensors(final Context ctx)
	{
		NotificationThread.getInstance().executeTask(new Runnable()
		{
			@Override
			public void run()
			{
				String serializedSensors = UserInfo.getUserInfoDataString(CONNECTED_SENSOR_KEY);
				String[] sensors = serializedSensors.split(",");
				for(String serializedSensor : sensors)
				{
					HwSensor sensor = HwSensorController.deserializeSensor(ctx, serializedSensor);
			        if (sensor != null)
			        {
			    		switch(sensor.getId())
			    		{
			    			case HwSensorEnum.SENSOR_HEARTRATE:
			    				heartRateSensor = sensor;
			    				break;
			    			case HwSensorEnum.SENSOR_BIKE_SPEED:
			    				bikeSpeedSensor = sensor;
			    				break;
			    			case HwSensorEnum.SENSOR_BIKE_CADENCE:
			    				bikeCadenceSensor = sensor;
			    				break;
			    			case HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE:
			    				bikeSpeedCadenceSensor = sensor;
			    				break;
			    			case HwSensorEnum.SENSOR_BIKE_POWER:
			    				bikePowerSensor = sensor;
			    				break;
			    			case HwSensorEnum.SENSOR_STRIDE:
			    				strideSensor = sensor;
			    				break;
			    		}
			    		
			    		if(!HwSensorController.isSensorActive(sensor))
			    		{
			    			sensor.connectHardware(SensorDataManager.this);
			    		}
			        }
				}
			}
		});
	}
	
	/**
	 * Runs one second later on the notification thread and writes nothing if the recording has
	 * stopped by then.
	 */
	private void saveSensors()
	{
		NotificationThread.getInstance().executeTaskDelay(new Runnable()
		{
			@Override
			public void run()
			{
				// Order is heart rate, bike speed, bike cadence, power, stride, then speed and
				// cadence; a sensor is added only if it is set, active and not an AntSensor.
				// Example: active non-ANT heart rate and power sensors give
				// "heartEntry,powerEntry".
				StringBuilder serializedSensors = new StringBuilder();
				// iterate through available sensors
				if (heartRateSensor != null &&
						HwSensorController.isSensorActive(heartRateSensor) 
						&& !(heartRateSensor instanceof AntSensor))
				{
					serializedSensors.append(HwSensorController.serializeSensor(heartRateSensor));
				}
				if(bikeSpeedSensor != null
						&& HwSensorController.isSensorActive(bikeSpeedSensor) && !(bikeSpeedSensor instanceof AntSensor))
				{
					// A comma goes in only once something is already written, so the string never
					// starts with a separator.
					if(serializedSensors.length() > 0)
					{
						serializedSensors.append(",");
					}
					serializedSensors.append(HwSensorController.serializeSensor(bikeSpeedSensor));
				}
				if(bikeCadenceSensor != null
						&& HwSensorController.isSensorActive(bikeCadenceSensor) && !(bikeCadenceSensor instanceof AntSensor))
				{
					if(serializedSensors.length() > 0)
					{
						serializedSensors.append(",");
					}
					serializedSensors.append(HwSensorController.serializeSensor(bikeCadenceSensor));
				}
				if(bikePowerSensor != null
						&& HwSensorController.isSensorActive(bikePowerSensor) && !(bikePowerSensor instanceof AntSensor))
				{
					if(serializedSensors.length() > 0)
					{
						serializedSensors.append(",");
					}
					serializedSensors.append(HwSensorController.serializeSensor(bikePowerSensor));
				}
				if(strideSensor != null
						&& HwSensorController.isSensorActive(strideSensor) && !(strideSensor instanceof AntSensor))
				{
					if(serializedSensors.length() > 0)
					{
						serializedSensors.append(",");
					}
					serializedSensors.append(HwSensorController.serializeSensor(strideSensor));
				}
				if(bikeSpeedCadenceSensor != null
						&& HwSensorController.isSensorActive(bikeSpeedCadenceSensor) && !(bikeSpeedCadenceSensor instanceof AntSensor))
				{
					if(serializedSensors.length() > 0)
					{
						serializedSensors.append(",");
					}
					serializedSensors.append(HwSensorController.serializeSensor(bikeSpeedCadenceSensor));
				}
				
				// save all the connected sensors, unless the route has stopped meanwhile
				if (RecordTimer.isRecordingWorkout())
					UserInfo.setUserInfoDataString(CONNECTED_SENSOR_KEY, serializedSensors.toString());
			}
		}, 1000);
	}
	
	/**
	 * Empty string marks that there are no sensors to reconnect.
	 */
	private void clearSavedSensors()
	{
		// save empty string to show no sensors
		UserInfo.setUserInfoDataString(CONNECTED_SENSOR_KEY, "");
	}
	 
	private void resetLocalStats()
	{
		updateHeartMemory(dashText, dashText, dashText, dashText);
		updateCadenceMemory(dashText,  dashText, dashText, dashText);
		updatePowerMemory(dashText, dashText, dashText, dashText);
		updateStepsMemory(dashText);
	}
	
	/**
	 * Each field is checked because only the types that were active when fetched or reconnected
	 * are ever set.
	 */
	private void resetSensors()
	{
		// reset local sensor data
		if (heartRateSensor != null)
			heartRateSensor.reset();
		if (bikeSpeedSensor != null)
			bikeSpeedSensor.reset();
		if (bikeCadenceSensor != null)
			bikeCadenceSensor.reset();
		if (bikeSpeedCadenceSensor != null)
			bikeSpeedCadenceSensor.reset();
		if (bikePowerSensor != null)
			bikePowerSensor.reset();
		if (strideSensor != null)
			strideSensor.reset();
	}
	
	private void updateHeartStats()
	{
		eventBus.dispatch(new HeartRateEvent());
	}
	
	/**
	 * Refreshes both bike and run cadence listeners, used when the stored cadence keys were reset
	 * or are being re-read.
	 */
	private void updateCadenceStats()
	{
		eventBus.dispatch(new BikeCadenceEvent());
		eventBus.dispatch(new RunCadenceEvent());
	}
	
	/**
	 * Dispatches only the event for the cadence source that wrote the keys.
	 */
	private void updateCadenceStats(boolean isBikeCadence)
	{
		if(isBikeCadence)
		{
			eventBus.dispatch(new BikeCadenceEvent());
		}
		else
		{
			eventBus.dispatch(new RunCadenceEvent());
		}
	}
	
	private void updatePowerStats()
	{
		eventBus.dispatch(new BikePowerEvent());
	}
	
	private void updateStepsStats()
	{
		eventBus.dispatch(new RunStepsEvent());
	}
	
	/**
	 * Writes all four keys before dispatching, so listeners reading on the event see the new
	 * values together.
	 */
	private void updateHeartMemory(String instantHr, String avgHr, String maxHr, String minHr)
	{
		UserInfo.setUserInfoDataString("intHeartRate", instantHr);
		UserInfo.setUserInfoDataString("avgHeartRate", avgHr);
		UserInfo.setUserInfoDataString("maxHeartRate", maxHr);
		UserInfo.setUserInfoDataString("minHeartRate", minHr);
		updateHeartStats();
	}
	
	/**
	 * Bike and run cadence share the same four keys; only the dispatched event tells which source
	 * wrote them.
	 */
	private void updateCadenceMemory(String instantCad, String avgCad, String maxCad, String minCad)
	{
		UserInfo.setUserInfoDataString("intCadenceRate", instantCad);
		UserInfo.setUserInfoDataString("avgCadenceRate", avgCad);
		UserInfo.setUserInfoDataString("maxCadenceRate", maxCad);
		UserInfo.setUserInfoDataString("minCadenceRate", minCad);
		updateCadenceStats();
	}
	
	private void updateCadenceMemory(String instantCad, String avgCad, String maxCad, String minCad, boolean usingBikeCadence)
	{
		UserInfo.setUserInfoDataString("intCadenceRate", instantCad);
		UserInfo.setUserInfoDataString("avgCadenceRate", avgCad);
		UserInfo.setUserInfoDataString("maxCadenceRate", maxCad);
		UserInfo.setUserInfoDataString("minCadenceRate", minCad);
		updateCadenceStats(usingBikeCadence);
	}
	
	private void updatePowerMemory(String instantPow, String avgPow, String maxPow, String minPow)
	{
		UserInfo.setUserInfoDataString("intPowerRate", instantPow);
		UserInfo.setUserInfoDataString("avgPowerRate", avgPow);
		UserInfo.setUserInfoDataString("maxPowerRate", maxPow);
		UserInfo.setUserInfoDataString("minPowerRate", minPow);
		updatePowerStats();
	}
	
	private void updateStepsMemory(String totalSteps)
	{
		UserInfo.setUserInfoDataString("totalSteps", totalSteps);
		updateStepsStats();
	}
	
	/**
	 * Held as a Runnable so it can be passed to runOnUiThread; it dispatches events for the values
	 * already stored without changing them.
	 */
	private Runnable mUpdateStatsFromMemoryTask = new Runnable()
	{
		@Override
		public void run()
		{
			updateStatsFromMemory();
		}
	};
	
	private void updateStatsFromMemory()
	{
		updateHeartStats();
		updateCadenceStats();
		updatePowerStats();
		updateStepsStats();
	}
	
	/**
	 * Connection state changes need no action here; starting is driven by
	 * onSensorHardwareStateChange.
	 */
	@Override
	public void onSensorConnectStateChanged(HwSensorController.SensorState state, HwSensor sensor)
	{
		// nothing to do here
	}
	
	@Override
	public void onSensorHardwareStateChange(HwSensorController.HardwareState state, HwSensor sensor)
	{
		// A sensor is started only once its hardware reports ready; other states are ignored.
		if (state == HwSensorController.HardwareState.HARDWARE_READY)
			sensor.start();
	}
	
	@Override
	public void onSensorDataUpdate(HwSensor sensor, long systemTimestampMs)
	{
		MmfLogger.error("SensorDataManager:onSensorDataUpdate");
		// A stored value of 0 means no earlier distance update, so the gap becomes 0. Example:
		// stored 4000 and timestamp 5000 give 1000 ms; stored 0 and timestamp 5000 give 0 ms.
		long prevUpdateMillisecondsSinceEpoch = UserInfo.getUserInfoDataLong(prevDistanceUpdatedSystemMsKey);
		if (prevUpdateMillisecondsSinceEpoch == 0){
			prevUpdateMillisecondsSinceEpoch = systemTimestampMs;
		}
		long additionalTimeMs = systemTimestampMs - prevUpdateMillisecondsSinceEpoch;
		
		// No reading is stored unless a workout is recording.
		if(RecordTimer.isRecordingWorkout())
		{
			switch(sensor.getId())
			{
				case HwSensorEnum.SENSOR_HEARTRATE:
					// Heart rate checks RecordTimer for a pause, while the other sensor types
					// check the isPaused flag in UserInfo.
					if (!RecordTimer.isRecordingPaused())
					{
						updateHeartMemory(sensor.getReading(HwSensorData.DataType.INSTANT), sensor.getReading(HwSensorData.DataType.AVERAGE), sensor.getReading(HwSensorData.DataType.MAX), sensor.getReading(HwSensorData.DataType.MIN));
					}
					break;
				case HwSensorEnum.SENSOR_BIKE_SPEED:
					if (!UserInfo.getUserInfoDataBoolean("isPaused"))
					{
						// Distance comes only from the sensor the controller chose as the distance
						// source, so two distance sensors never both add to the total.
						if(HwSensorController.getSensorForDataUpdateType(HwSensorType.DISTANCE) == HwSensorEnum.SENSOR_BIKE_SPEED)
						{
							updateDistanceBySensor(sensor, additionalTimeMs);
						}
					}
					break;
				case HwSensorEnum.SENSOR_BIKE_CADENCE:
					if (!UserInfo.getUserInfoDataBoolean("isPaused") &&
							HwSensorController.getSensorForDataUpdateType(HwSensorType.BIKE_CADENCE) == HwSensorEnum.SENSOR_BIKE_CADENCE)
					{
						// Reading channel 0 carries cadence on this sensor; true sends a
						// BikeCadenceEvent.
						updateCadenceMemory(sensor.getReading(0, HwSensorData.DataType.INSTANT), 
								sensor.getReading(0, HwSensorData.DataType.AVERAGE), 
								sensor.getReading(0, HwSensorData.DataType.MAX), 
								sensor.getReading(0, HwSensorData.DataType.MIN),
								true);
					}
					break;
				// The combined sensor can feed distance and cadence, each only if it is the chosen
				// source; cadence is read from channel 1.
				case HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE:
					if (!UserInfo.getUserInfoDataBoolean("isPaused"))
					{
						if (HwSensorController.getSensorForDataUpdateType(HwSensorType.DISTANCE) == HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE)
						{
							updateDistanceBySensor(sensor, additionalTimeMs);
						}
						
						if (HwSensorController.getSensorForDataUpdateType(HwSensorType.BIKE_CADENCE) == HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE)
						{
							updateCadenceMemory(sensor.getReading(1, HwSensorData.DataType.INSTANT),
									sensor.getReading(1, HwSensorData.DataType.AVERAGE),
									sensor.getReading(1, HwSensorData.DataType.MAX),
									sensor.getReading(1, HwSensorData.DataType.MIN),
									true);
						}
					}
					break;
				// Channel 0 holds power and channel 1 holds cadence, each stored only when this
				// sensor is the chosen source for that type.
				case HwSensorEnum.SENSOR_BIKE_POWER:
					if (!UserInfo.getUserInfoDataBoolean("isPaused"))
					{
						if(HwSensorController.getSensorForDataUpdateType(HwSensorType.BIKE_POWER) == HwSensorEnum.SENSOR_BIKE_POWER)
						{
							updatePowerMemory(sensor.getReading(0, HwSensorData.DataType.INSTANT), 
									sensor.getReading(0, HwSensorData.DataType.AVERAGE), 
									sensor.getReading(0, HwSensorData.DataType.MAX), 
									sensor.getReading(0, HwSensorData.DataType.MIN));
						}
						if(HwSensorController.getSensorForDataUpdateType(HwSensorType.BIKE_CADENCE) == HwSensorEnum.SENSOR_BIKE_POWER)
						{
							updateCadenceMemory(sensor.getReading(1, HwSensorData.DataType.INSTANT), 
									sensor.getReading(1, HwSensorData.DataType.AVERAGE), 
									sensor.getReading(1, HwSensorData.DataType.MAX), 
									sensor.getReading(1, HwSensorData.DataType.MIN),
									true);
						}
					}
					break;
				case HwSensorEnum.SENSOR_STRIDE:
					if (!UserInfo.getUserInfoDataBoolean("isPaused"))
					{
						if(HwSensorController.getSensorForDataUpdateType(HwSensorType.DISTANCE) == HwSensorEnum.SENSOR_STRIDE)
						{
							updateDistanceBySensor(sensor, additionalTimeMs);
						}
						// Stride cadence is used only when there is no bike cadence source and the
						// stride sensor is the walking cadence source; false sends a
						// RunCadenceEvent.
						if(HwSensorController.getSensorForDataUpdateType(HwSensorType.BIKE_CADENCE) == HwSensorEnum.SENSOR_NONE &&
								HwSensorController.getSensorForDataUpdateType(HwSensorType.WALK_CADENCE) == HwSensorEnum.SENSOR_STRIDE)
						{
							updateCadenceMemory(sensor.getReading(1, HwSensorData.DataType.INSTANT), 
									sensor.getReading(1, HwSensorData.DataType.AVERAGE), 
									sensor.getReading(1, HwSensorData.DataType.MAX), 
									sensor.getReading(1, HwSensorData.DataType.MIN),
									false);
						}
						if(HwSensorController.getSensorForDataUpdateType(HwSensorType.STEPS) == HwSensorEnum.SENSOR_STRIDE)
						{
							// Total steps come from channel 3 as a count.
							updateStepsMemory(sensor.getReading(3, HwSensorData.DataType.COUNT));
						}
					}
					break;
			}
		}
	}
	
	
	
	/**
	 * Takes the distance since the last reading from channel 0 and passes it to the distance stat,
	 * and with the elapsed and total timer milliseconds to the speed stat, then checks auto-pause
	 * and dispatches a DistanceEvent.
	 */
	private void updateDistanceBySensor(HwSensor sensor, long additionalTimeMs)
	{
		long totalTimeMs = RecordTimer.getInstance().getTotalMsec();
		
		float additionalDistanceMeters = sensor.getValue(0, HwSensorData.DataType.LAST_DISTANCE);
		updateDistanceStat(additionalDistanceMeters);
		updateSpeedStat(additionalDistanceMeters, additionalTimeMs, totalTimeMs);
		updateAutoPause();
		DataEventBus.getInstance().dispatch(new DistanceEvent());
	}
	
	
	/**
	 * Consecutive radio failures handled so far, reset to 0 after the third or after any non-radio
	 * code.
	 */
	private short hardwareErrorCounter = 0;
	/**
	 * Time of the last error seen, whether handled or ignored.
	 */
	private long lastErrorTimestamp  = 0;
	@Override
	public void onSensorError(HwSensorError error)
	{
		long timeNow = NtpSystemTime.getInstance().currentTimeMillis();
		// errors arriving within a second of the previous one are ignored
		if (timeNow > lastErrorTimestamp + 1000)
		{
			lastErrorTimestamp = timeNow;
			
			switch (error.getCode()) {
				case RADIO_OFF: 
				case RADIO_ERROR: 
					// Example: first radio error gives 1 and a retry, second gives 2 and a retry,
					// third gives 3 and drops back to 0 with no toast or retry, so a fourth error
					// starts over at 1.
					hardwareErrorCounter++;
					if (hardwareErrorCounter < 3)
					{	
						if (rwActivity != null)
						{
							Toast errorToast = Toast.makeText (rwActivity, error.getMessage() + ". " + rwActivity.getString(R.string.tryingAgain), Toast.LENGTH_LONG);
							errorToast.show();
						}
						// The Handler binds to the calling thread's Looper, so this path needs a
						// thread that has one; reconnection of all active sensors runs three
						// seconds later.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run()
							{
								// the radio failed, so every sensor on it reconnects
								for (HwSensor sensor : HwSensorController.getActiveSensors())
									sensor.connectHardware(SensorDataManager.this);
							}
						}, 3000);
					}
					else
					{
						hardwareErrorCounter = 0;				
					}
					break;
				// These codes are not retried: the message is shown once and the failure count
				// starts over.
				case  RADIO_NOT_SUPPORTED:
				case  RADIO_UNAVAILABLE:
				case  MISSING_SUPPORTING_SERVICE: 
					if (rwActivity != null)
					{
						Toast errorToast = Toast.makeText (rwActivity, error.getMessage(), Toast.LENGTH_LONG);
						errorToast.show();
					}
					hardwareErrorCounter = 0;
					break;
				// A successful report clears the radio failure count.
				case OK:
					hardwareErrorCounter = 0;
					break;
			}	
		}
		else
		{
			// The window slides with each ignored error. Example: errors at 0, 600 and 1200 ms
			// handle only the first, since 1200 is not past 600 plus 1000.
			lastErrorTimestamp = timeNow;
		}
		
	}
}
