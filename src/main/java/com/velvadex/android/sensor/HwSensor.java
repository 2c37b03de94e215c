package com.velvadex.android.sensor;

import android.content.Context;
import android.os.Handler;

import com.velvadex.android.R;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.TimeSeries;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.time.NtpSystemTime;

import java.util.ArrayList;

/**
 * Base for hardware sensors. data holds one HwSensorData per category, and index 0 is the main
 * reading. If no update arrives for SENSOR_TIMEOUT after the last one, the readings listed by
 * setDashReadingsForTimeout are replaced with dashText.
 */
public abstract class HwSensor {
	/**
	 * Milliseconds, as passed to Handler.postDelayed: 5000 means 5 seconds.
	 */
	private static final long SENSOR_TIMEOUT = 5000;
	
	protected HwSensorFeedbackListener listener = null;
	
	protected ArrayList<HwSensorData> data;
	
	protected HwSensorController.SensorState sensorState = HwSensorController.SensorState.SENSOR_DISCONNECTED;
	
	protected String emptyText = "";
	
	protected String naText = null;
	protected String dashText = null;

	protected HwSensorController.HardwareState hardwareState = HwSensorController.HardwareState.HARDWARE_DISABLED;
	
	private int[] dashReadings = null;
	
	private Handler mHandler;

	private WorkoutManager workoutManager;

	
	protected HwSensor(Context context) {
		this.naText = context.getString(R.string.NA);
		this.dashText = context.getString(R.string.dashes);
		// The Handler binds to the Looper of the constructing thread, so sensors must be built on
		// a thread that has one. All posted callbacks and the timeout run there.
		mHandler = new Handler();
		workoutManager = new WorkoutManager(context);
	}
	
	/**
	 * list of reading indices to be set to dashText when timeout occurs
	 * @param readings list of indices
	 */
	protected void setDashReadingsForTimeout(int... readings)
	{
		// The array is stored as given. Null turns off dashing on timeout.
		dashReadings = readings;
	}
	
	/**
	 * Gets feedback listener for sensor.
	 */
	public HwSensorFeedbackListener getFeedbackListener() {
		return this.listener;
	}
	
	/**
	 * Sets feedback listener for sensor to get feedback.
	 * @param listener
	 */
	public void setFeedbackListener(HwSensorFeedbackListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Notifies listener that error has occurred.
	 * Error type sent to listener.
	 * @param err Error type
	 */
	protected void notifyOnSensorError(HwSensorError err) {
		if(this.listener != null) {
			this.listener.onSensorError(err);
		}
	}
	
	/**
	 * Notifies listener that hardware state has been changed. 
	 * @param isInHandler
	 */
	protected void notifyHardwareStateChange(boolean isInHandler) {
		if(this.listener != null) {
			// true means the caller is already on the handler's thread, so the listener is called
			// directly. Otherwise the call is posted to that thread.
			if(isInHandler) {
				this.listener.onSensorHardwareStateChange(this.hardwareState, this);
			}else{
				final HwSensor sensor = this;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again because the listener may be cleared before the post runs.
						// hardwareState is read when the runnable runs, so a later change is what
						// gets reported.
						if (listener != null) {
							listener.onSensorHardwareStateChange(hardwareState, sensor);
						}
					}
				});
			}
		}
	}

	/**
	 * Notifies listener that the sensor's connection state has changed.
	 */
	protected void notifyConnectionStateChange(boolean isInHandler) {
		if (sensorState == HwSensorController.SensorState.SENSOR_DISCONNECTED)
		{
			// A disconnected sensor must not have its readings dashed later, so the pending
			// timeout is cancelled.
			mHandler.removeCallbacks(readingTimeout);
		}
		if(this.listener != null) {
			if(isInHandler) {
				listener.onSensorConnectStateChanged(sensorState, this);
			}else{
				final HwSensor sensor = this;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onSensorConnectStateChanged(sensorState, sensor);
						}
					}
				});
			}
		}
	}
	
	protected void notifyDataUpdate(boolean isInHandler) {
		// Only a new sample (the overload below) brings a distance; this update adds none.
		setValue(0, HwSensorData.DataType.LAST_DISTANCE, 0);
		long timestamp = NtpSystemTime.getInstance().currentTimeMillis();
		notifyDataUpdate(isInHandler, timestamp);
	}
	/**
	 * notifies listener that new data is ready for retrieval
	 */
	protected void notifyDataUpdate(boolean isInHandler, long timestamp) {
		MmfLogger.error("notifyDataUpdate");
		MmfLogger.error(" - isInHandler: " + isInHandler);
		MmfLogger.error(" - timestamp: " + timestamp);
		MmfLogger.error(" - is listener null: " + (listener == null ? "yes" : "no"));
		
		if (this.listener != null) {
			// Every update cancels the pending timeout and schedules it again 5 s later, so it
			// fires only after 5 s with no update. With no listener, no timeout is scheduled.
			mHandler.removeCallbacks(readingTimeout);
			if (isInHandler) {
				listener.onSensorDataUpdate(this, timestamp);
			}else{
				final long ts = timestamp;
				final HwSensor sensor = this;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onSensorDataUpdate(sensor, ts);
						}	
					}
				});	
			}
			mHandler.postDelayed(readingTimeout, SENSOR_TIMEOUT);
		}
	}
	
	/**
	 * Abstract method to be implemented by specific sensor 
	 * to start sensor.
	 */
	public abstract void start();
	
	/**
	 * Abstract method to stop sensor.
	 */
	public abstract void stop();
	
	/**
	 * Abstract method to pause sensor if needed.
	 */
	public abstract void pause();

	/**
	 * gets current sensor state. i.e. SENSOR_CONNECTED, SENSOR_PAUSED, etc.
	 * @return sensor's current state
	 */
	public HwSensorController.SensorState getSensorState() {
		return this.sensorState;
	}
	
	/**
	 * gets current hardware state of the sensor. i.e. HARDWARE_READY, HARDWARE_SUSPENDED, etc.
	 * @return sensor's current hardware status 
	 */
	public HwSensorController.HardwareState getHardwareState() {
		return this.hardwareState;
	}

	/**
	 * resets the sensor.
	 * WARNING: It may be possible to reset sensors that are used else where in the system. 
	 * Make sure you really know what you're doing before using from outside of the HwSensor classes. 
	 */
	public abstract void reset();
	
	/**
	 * gets human readable form of the main sensor data. 
	 * @return currently sensor data as human readable string.
	 */
	public String getReading(HwSensorData.DataType dataType) {
		String retVal = null;
		// data must be non-null and hold index 0, or get throws. A null entry gives null.
		if(this.data.get(0) != null) {
    		retVal = this.data.get(0).getReading(dataType);
    	}
		return retVal;
	}
    
    public HwSensorData.DataValue getData(HwSensorData.DataType dataType) {
    	HwSensorData.DataValue retVal = null;
		if(this.data.get(0) != null) {
    		retVal = this.data.get(0).getData(dataType);
    	}
		return retVal;
	}
	
	/**
	 * Get human readable form of sensor data at specific index. Use this when sensor data
	 * has more than one class of data.
	 * @param index
	 * @return sensor data at specific index
	 */
	public String getReading(int index, HwSensorData.DataType dataType) {
		String retVal = null;
    	if(this.data.get(index) != null) {
    		retVal = this.data.get(index).getReading(dataType);
    	}
    	return retVal;
	}
	
	public void setReading(int index, HwSensorData.DataType dataType, String newReading) {
		if(this.data.get(index) != null) {
			this.data.get(index).setReading(dataType, newReading);
    	}
	}
	
	/**
	 * 
	 * @return float value that represents sensor reading, or -1 if there is no data
	 * for the category.
	 */
	public float getValue(int dataCategory, HwSensorData.DataType dataType) {
		// -1 is returned when the category has no data entry.
		float retVal = -1;
		if(this.data.get(dataCategory) != null) {
    		retVal = this.data.get(dataCategory).getValue(dataType);
    	}
    	return retVal;
	}
	
	public void setValue(int dataCategory, HwSensorData.DataType dataType, float newValue) {
		if(this.data.get(dataCategory) != null) {
    		this.data.get(dataCategory).setValue(dataType, newValue);
    	}
	}
	
	public HwSensorData.DataValue getData(int dataCategory, HwSensorData.DataType dataType) {
		HwSensorData.DataValue retVal = null;
    	if(this.data.get(dataCategory) != null) {
    		retVal = this.data.get(dataCategory).getData(dataType);
    	}
    	return retVal;
	}
	
	/**
	 * gets database representation id of this sensor.
	 */
	public int getId() {
		return getHwSensorType().getId();
	}
	
	/**
	 * gets the category total of sensor. I.e. BikeSpeedCadence has two connected cells.
	 */
	public int getCategoryTotal() {
		return getHwSensorType().getConnectCellCount();
	}
	
	public abstract HwSensorEnum getHwSensorType();
	
	/**
	 * Abstract method used for gettings hardware device id
	 * @return device id (if any). Blank string is returned if
	 * no device ID exists.
	 */
	public abstract String getDeviceId();
	
	/**
	 * Abstract method used for when sensors/hardware needs
	 * to be connected to directly
	 * @param listener interface to listen to connection updates etc
	 */
	public abstract void connectHardware(HwSensorFeedbackListener listener);
	
	/**
	 * Abstract method used each time before a hardware connection is
	 * made. Used for specifically on setting up specific services
	 * for accurate communication with the hardware.
	 */
	public abstract void installSupportingService();
	
	/**
	 * Abstract method called when device wants to query information
	 * regarding specific device subscribed to.
	 * @return string representation of signal strength.
	 */
	public abstract String getSignalStrength();
	
	//Used for adding sensor time series data into the system.
	
	/**
	 * 
	 * @param c application context
	 * @param timestamp time stamp of occurrence
	 * @param timeoffset time intervals from start to this occurrence
	 * @param heartrate 
	 * @param distance
	 * @param cadence
	 * @param speed
	 * @param power
	 */
	protected void addTimeSeriesData(Context c, Long timestamp, Long timeoffset, Integer heartrate, Double distance, Integer cadence, Double speed, Double power){
		//Register this point in the database's time series.
		long workoutId = SaveManager.getLocalId();
		// The argument order here differs from this method's parameters (distance, speed,
		// heartrate, cadence, power). Keep it matched to TimeSeries.
		TimeSeries ts = new TimeSeries(workoutId, timestamp, timeoffset, distance, speed, heartrate, cadence, power, null);
		workoutManager.addTimeSeries(ts);
	}
	
	private Runnable readingTimeout = new Runnable() {
		
		@Override
		public void run() {
			// Runs on the handler thread, hence notifyDataUpdate(true). That call schedules the
			// timeout again, so while the sensor stays silent the readings are dashed every 5 s.
			if (dashReadings != null)
			{
				for (int i : dashReadings)
				{
					setReading(i, HwSensorData.DataType.INSTANT, dashText);	
				}				
				notifyDataUpdate(true);
			}

		}
	};
	
	
	
}
