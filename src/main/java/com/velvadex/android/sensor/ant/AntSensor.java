/*
 * Connects one kind of ANT sensor, chosen by the short sensorType a subclass passes in, through
 * the WF hardware connector library, and turns its callbacks into the shared HwSensor state and
 * notifications. connectHardware obtains the shared connector, registers this sensor with
 * AntSensorHardwareListener and pushes the sample rate and display settings. start then opens a
 * sensor connection once the connector reports READY, or calls connectHardware again otherwise.
 * Connection status callbacks go through handleStateChange, which sets sensorState and deviceId,
 * writes placeholder readings and registers or unregisters the data types with HwSensorController.
 * A 60 second timeout on the handler stops the sensor if the attempt stalls, and hwConnHasData
 * hands fetched data to the subclass's handleDataUpdate.
 */
package com.velvadex.android.sensor.ant;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.velvadex.android.R;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.RecordTimer;
import com.velvadex.android.common.TireSize;
import com.velvadex.android.common.Utils;
import com.velvadex.android.sensor.HwSensor;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorController.HardwareState;
import com.velvadex.android.sensor.HwSensorController.SensorState;
import com.velvadex.android.sensor.HwSensorData;
import com.velvadex.android.sensor.HwSensorData.DataType;
import com.velvadex.android.sensor.HwSensorError;
import com.velvadex.android.sensor.HwSensorError.Code;
import com.velvadex.android.sensor.HwSensorFeedbackListener;
import com.velvadex.android.sensor.HwSensorType;
import com.ralrevio.api.WFAntException;
import com.ralrevio.api.WFAntNotSupportedException;
import com.ralrevio.api.WFAntServiceNotInstalledException;
import com.ralrevio.api.WFDisplaySettings;
import com.ralrevio.api.WFHardwareConnector;
import com.ralrevio.api.WFHardwareConnectorTypes.WFAntError;
import com.ralrevio.api.WFHardwareConnectorTypes.WFHardwareState;
import com.ralrevio.api.comm.WFConnectionParams;
import com.ralrevio.api.comm.WFSensorConnection;
import com.ralrevio.api.comm.WFSensorConnection.WFSensorConnectionStatus;
import com.ralrevio.api.data.WFSensorData;

/**
 * Abstract base class for ANT devices
 */
public abstract class AntSensor extends HwSensor implements WFHardwareConnector.Callback, WFSensorConnection.Callback {
    private static final long SENSOR_DATA_UPDATE_RATE = 2122;
    /**
     * Milliseconds passed to postDelayed, so a connection attempt gets 60 seconds before
     * connectionTimeout fires.
     */
    private static final int CONNECTION_TIMEOUT = 60000;

	/**
	 * -1 means no connected device; getDeviceId shows naText for it.
	 */
	private int deviceId = -1;
	
	private Context context;
	private WFSensorConnection sensorConnection = null;
	private WFHardwareConnector hardwareConnection = null;
	
	private short sensorType = -1;
	private Handler handler = null;
	
	// called when a connection attempt times out: report the failure and stop the sensor
	private Runnable connectionTimeout = new Runnable() {
		@Override
		public void run() {
			// Only fires when handleStateChange saw no status other than CONNECTING within
			// CONNECTION_TIMEOUT, because every other status removes this callback.
			Toast.makeText(context, R.string.antSensorFailure, Toast.LENGTH_LONG).show();
			
			stop();
		}
	};
	
    /**
     * Constructor
     */
	protected AntSensor(Context newContext, short sensorType) {	
		super(newContext);
		
		this.context = newContext;
		this.sensorType = sensorType;
		// new Handler() binds to the Looper of the constructing thread, so subclasses must be
		// created on a thread that has one, and the timeout runs on that thread.
		this.handler = new Handler();
	}
	
	
	
    /**
     * Connect to the hardware sensor
     */	
	@Override
	public void connectHardware(HwSensorFeedbackListener listener) {
		// Kept so start() can pass the same listener when it has to call connectHardware again.
		this.listener = listener;

		try {
			// The callback given to getInstance is the shared AntSensorHardwareListener, which
			// dispatches to each sensor added with addListener, so several AntSensor subclasses
			// can use one connector.
			hardwareConnection = WFHardwareConnector.getInstance(context, AntSensorHardwareListener.getInstance());
			AntSensorHardwareListener.addListener(this);
			
			hardwareConnection.setSampleRate(SENSOR_DATA_UPDATE_RATE);
			hardwareConnection.connectAnt();
			
			// set display settings for Wahoo sensor
			WFDisplaySettings settings = hardwareConnection.getDisplaySettings();
			// The settings are read, changed and written back with setDisplaySettings; data older
			// than 5 seconds shows dashText, and metric units are requested, matching
			// addTimeSeriesData treating distance and speed as meters.
			settings.staleDataTimeout = 5.0f;
			settings.staleDataString = dashText;
			settings.useMetricUnits = true;
			// Taken from the user's tire selection at connect time; getWheelCircumference reads it
			// back.
			settings.bikeWheelCircumference = TireSize.getSelectedTireSize();
			settings.bikeCoastingTimeout = 3.0f;
			
			hardwareConnection.setDisplaySettings(settings);
			
		} catch (WFAntNotSupportedException nse) {
			MmfLogger.error("ANT not supported", nse);
			
			notifyOnSensorError(new HwSensorError(Code.RADIO_NOT_SUPPORTED,  
        			context.getResources().getString(R.string.antNotSupported)));
		} catch (WFAntServiceNotInstalledException e) {
			MmfLogger.warn("ANT Service not installed");

			notifyOnSensorError(new HwSensorError(Code.MISSING_SUPPORTING_SERVICE,  
        			context.getResources().getString(R.string.antNotInstalled)));
		} catch (WFAntException e) {
			MmfLogger.error("ANT initialization error", e);
			
			notifyOnSensorError(new HwSensorError(Code.RADIO_ERROR,  
        			context.getResources().getString(R.string.antInitError)));
		}
	}

    
    
    /**
	 * Get the bike wheel circumference from the display settings (0 when not connected)
	 */
	protected float getWheelCircumference() {
		float retVal = 0;
		
		if (hardwareConnection != null) {
			retVal = hardwareConnection.getDisplaySettings().bikeWheelCircumference;
		}
	
		return retVal;
	}
    


	protected void addTimeSeriesData(Context context, Integer heartrate, Double distance, Integer cadence, Double speed, Double power) {
		// Samples are dropped unless a workout is recording and not paused.
		if (RecordTimer.isRecordingWorkout() == true && RecordTimer.isRecordingPaused() == false) {

			if(distance != null) {
				// Converted with Utils.metersToMiles before storing; null values pass through
				// unconverted.
				distance = (double) Utils.metersToMiles(distance.floatValue());
			}
			if(speed != null) {
				speed = (double) Utils.metersToMiles(speed.floatValue());
			}
			
			// get last timestamp update
			long timestamp = AntSensorHardwareListener.getLastDataTimeStamp();
			
			// Forwards the time of the latest data callback and the workout's elapsed milliseconds
			// to the inherited overload.
			addTimeSeriesData(context, timestamp, RecordTimer.getInstance().getTotalMsec(), heartrate, distance, cadence, speed, power);
		}
	}
	

	
	@Override
	public void installSupportingService() {
    	Toast installNotification = Toast.makeText(context, context.getResources().getString(R.string.antServiceRequired), Toast.LENGTH_LONG);
    	installNotification.show();

        // Releasing the connector makes the next start() go through connectHardware and build a
        // new one. There is none when connectHardware could not create it.
        if (hardwareConnection != null) {
        	hardwareConnection.destroy();
        	hardwareConnection = null;
        }

        WFHardwareConnector.installAntService(context);
		
	}
    
	
	/**
	 * Get the device number for this sensor (n/a text when not connected)
	 */
	@Override
	public String getDeviceId() {
		return (deviceId >= 0 ? Integer.toString(deviceId) : naText);
	}
	
	
    /**
     * Get the signal strength for this sensor (n/a text when there is no connection)
     */
    @Override
    public String getSignalStrength() {
    	String strength = naText;
    	
    	if (sensorConnection != null) {
    		// signalEfficiency is scaled to a percentage and printed as a float, e.g. 0.5 gives
    		// "50.0".
    		strength = String.valueOf(100.0f * sensorConnection.signalEfficiency());
    	}
        
    	return strength;
    }	
  
	
   /**
	 * Pause this sensor
	 */	 
	@Override
	public void pause() {
	}	


   /**
	 * Reset the sensor's average, min, max and count readings
	 */	
	@Override
	public void reset() {
		// setReading also sets each value to NaN, so these slots show naText until the subclass
		// sets new values; INSTANT readings are left as they are.
		for(HwSensorData categoryData : data) {
			categoryData.setReading(DataType.AVERAGE, naText);
			categoryData.setReading(DataType.MIN, naText);
			categoryData.setReading(DataType.MAX, naText);
			categoryData.setReading(DataType.COUNT, naText);
		}
		
		notifyDataUpdate(false);
	}
	
	
   /**
	 * Start this sensor's data updates
	 */	
	@Override
	public void start() {
		// getWFConnState reports IDLE when sensorConnection is null, so a first start, or one
		// after an invalid connection was dropped, opens a new connection.
		if (hardwareConnection != null && hardwareConnection.getCurrentState() == WFHardwareState.WF_HARDWARE_STATE_READY) {
			// A connection already connecting or connected makes start do nothing.
			if(getWFConnState() == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE) {
				WFConnectionParams connectionParams = new WFConnectionParams();
				connectionParams.sensorType = sensorType;

				// If initSensorConnection returns null, the state still becomes CONNECTING and the
				// timeout later calls stop().
				sensorConnection = hardwareConnection.initSensorConnection(connectionParams);
				if (sensorConnection != null) {
					sensorConnection.setCallback(this);
				}
				
				sensorState = SensorState.SENSOR_CONNECTING;
				
				// wait the time required for connection to happen before removing UI indications
				handler.postDelayed(connectionTimeout, CONNECTION_TIMEOUT);
				notifyConnectionStateChange(false);
			}
		} else {
			if (hardwareConnection != null) {
				// Reports the connector's current non-READY state (disabled, suspended, missing
				// service) before trying to connect again.
				hwConnStateChanged(hardwareConnection.getCurrentState());
			}
			connectHardware(listener);
		}
	}
	
	
	   
	/**
	 * Stop this sensor
	 */		
	@Override
	public void stop() {		
        // Removed first so a pending timeout cannot call stop again while the sensor is already
        // stopping.
        handler.removeCallbacks(connectionTimeout);

		WFSensorConnectionStatus state = getWFConnState();
        if (state == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING ||
        	state == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED) {
        	
        	if (sensorConnection != null) {
        		// disconnect only requests it; sensorState stays DISCONNECTING until
        		// connectionStateChanged reports the final status through handleStateChange.
        		sensorConnection.disconnect();
        		
        		sensorState = SensorState.SENSOR_DISCONNECTING;
        	}
        	
			notifyConnectionStateChange(false);
        } else if (sensorState != SensorState.SENSOR_DISCONNECTED &&
       			   sensorState != SensorState.SENSOR_DISCONNECTING) {
       		
       		// Covers a sensor marked connecting whose connection never came up, such as a null
       		// initSensorConnection; a sensor already disconnected or disconnecting gets no repeat
       		// notification.
       		sensorState = SensorState.SENSOR_DISCONNECTED;
			notifyConnectionStateChange(false);
       	}
	}
	
	
	
    private WFSensorConnectionStatus getWFConnState() {
    	// A null connection counts as IDLE, which start() treats as free to connect.
    	return (sensorConnection != null ? sensorConnection.getConnectionStatus() : WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE);
    }
    
    
    
	@Override
	public void hwConnAntError(WFAntError error) {		
		switch(error) {
				
			case WF_ANT_ERROR_CLAIM_FAILED: {
				MmfLogger.warn("ANT radio in use");
               
				// Asks the library to take over the radio for this app, named by the app_name
				// string, and still reports the radio as in use; other ANT errors are ignored.
				hardwareConnection.forceAntConnection(context.getResources().getString(R.string.app_name));
               
               notifyOnSensorError(new HwSensorError(Code.RADIO_UNAVAILABLE,  
           			context.getResources().getString(R.string.antInUse)));
               
            	break;
			}
			
			default:
				break;
		}	
	}
	

	@Override
	public void hwConnConnectedSensor(WFSensorConnection connection) {
	}



	@Override
	public void hwConnDisconnectedSensor(WFSensorConnection connection) {
	}
	
	
	
	@Override
	public void hwConnConnectionRestored() {
		// After the connector restores, reattaches to the first existing connection of this sensor
		// type so its callbacks reach this sensor again; a null result leaves the state untouched.
		WFSensorConnection[] connections = hardwareConnection.getSensorConnections(sensorType);
		
		if (connections != null) {
			sensorConnection = connections[0];
			sensorConnection.setCallback(this);
			handleStateChange();
		}
	}

	
	
	// update the sensor state from the current connection status
	private void handleStateChange() {					
		if(sensorConnection != null) {
			switch(sensorConnection.getConnectionStatus()) {
				
		        case WF_SENSOR_CONNECTION_STATUS_IDLE: {
		        	// Every status except CONNECTING cancels the timeout, because the attempt has
		        	// ended one way or another.
		        	handler.removeCallbacks(connectionTimeout);

		        	sensorState = SensorState.SENSOR_DISCONNECTED;
		        	deviceId = -1;
		        	
					// IDLE resets INSTANT and COUNT to naText, while CONNECTED below sets them to
					// dashText, the placeholder shown until data arrives.
					for(HwSensorData categoryData : data) {
						categoryData.setReading(DataType.INSTANT, naText);
						categoryData.setReading(DataType.COUNT, naText);
					}
					notifyDataUpdate(false);
		        	break;
		        }
		        
		        case WF_SENSOR_CONNECTION_STATUS_CONNECTING: {
		        	sensorState = SensorState.SENSOR_CONNECTING;
		        	break;
		        }
		        
		        case WF_SENSOR_CONNECTION_STATUS_CONNECTED: {
		        	handler.removeCallbacks(connectionTimeout);

		        	sensorState = SensorState.SENSOR_CONNECTED;

		        	// get the deviceId of the ANT connection
		        	deviceId = sensorConnection.getDeviceNumber();		        	
		        	
		        	// Registration with HwSensorController happens only on CONNECTED and removal
		        	// only on DISCONNECTING, keyed by getId() and the subclass's
		        	// getDataUpdateTypes.
		        	HwSensorController.addDataUpdateTypes(getId(), getDataUpdateTypes());
		        	
					for(HwSensorData categoryData : data) {
						categoryData.setReading(DataType.INSTANT, dashText);
						categoryData.setReading(DataType.COUNT, dashText);
					}
					notifyDataUpdate(false);
		        	break;
		        }
		        
		        case WF_SENSOR_CONNECTION_STATUS_DISCONNECTING: {
		        	handler.removeCallbacks(connectionTimeout);

		        	HwSensorController.removeDataUpdateTypes(getId(), getDataUpdateTypes());
		        	
		        	sensorState = SensorState.SENSOR_DISCONNECTING;
		        	break;
		        }
		        
		        default: {
		        	handler.removeCallbacks(connectionTimeout);

		        	sensorState = SensorState.SENSOR_DISCONNECTED;
		        	break;
		        }
			}
		} else {
        	handler.removeCallbacks(connectionTimeout);

			// A null connection, e.g. after connectionStateChanged dropped an invalid one, is
			// treated as disconnected.
			sensorState = SensorState.SENSOR_DISCONNECTED;
		}
		
		// Every path ends with one connection-state notification.
		notifyConnectionStateChange(false);	
	}

	

	@Override
	public void connectionStateChanged(WFSensorConnectionStatus status) {
		// An invalid connection is released first, so handleStateChange reports DISCONNECTED and
		// the next start() can open a fresh connection.
		if(sensorConnection != null && !sensorConnection.isValid()) {
			// destroy the now invalid sensorConnection
			sensorConnection.setCallback(null);
			sensorConnection = null;
		}
		
		handleStateChange();
	}



	@Override
	public void hwConnStateChanged(WFHardwareState state) {
		switch (state) {
			// Listing default first is legal Java; every state other than the three named below,
			// including READY, marks the hardware ready.
			default:
				hardwareState = HardwareState.HARDWARE_READY;
				notifyHardwareStateChange(false);
	        	break;
				
			case WF_HARDWARE_STATE_DISABLED:
	        	// Asks the library whether the device has ANT at all to tell a switched-off radio
	        	// from missing hardware; only the disabled case re-evaluates the connection state.
	        	if (WFHardwareConnector.hasAntSupport(context) == true) {
				MmfLogger.warn("ANT HW Connector disabled.");
	    		
				hardwareState = HardwareState.HARDWARE_DISABLED;
	        	handleStateChange();
	    		
	    		notifyOnSensorError(new HwSensorError(Code.RADIO_OFF,  
	    			context.getResources().getString(R.string.antDisabled)));
	        	}
	        	else {
	    		MmfLogger.warn("ANT Radio NOT supported.");
	    		
				hardwareState = HardwareState.HARDWARE_NOT_SUPPORTED;
	    		
	    		notifyOnSensorError(new HwSensorError(Code.RADIO_NOT_SUPPORTED,  
	        			context.getResources().getString(R.string.antNotSupported)));
	        	}
	        	break;
	        
			case WF_HARDWARE_STATE_SERVICE_NOT_INSTALLED:	        	
				MmfLogger.warn("ANT Radio Service NOT installed.");
	    		
				hardwareState = HardwareState.HARDWARE_NEED_SUPPORTING_SERVICE;
	        	
	    		notifyOnSensorError(new HwSensorError(Code.MISSING_SUPPORTING_SERVICE,  
	        			context.getResources().getString(R.string.antNotInstalled)));
	        	break;
                
			case WF_HARDWARE_STATE_SUSPENDED:
				MmfLogger.warn("ANT HW Connector SUSPENDED.");
	    		
				hardwareState = HardwareState.HARDWARE_SUSPENDED;
	        	handleStateChange();
	    		
	    		notifyOnSensorError(new HwSensorError(Code.RADIO_OFF,  
	    			context.getResources().getString(R.string.antSuspended)));
				break;
		}
	}
	
	
    @Override
    public void hwConnHasData() {     
        WFSensorData rawData = null;
        WFSensorData sensorData = null;

        // Polls only when the connection reports pending data.
        if(sensorConnection != null && sensorConnection.hasData()) {
            try{
                sensorData = sensorConnection.getData();
                rawData = sensorConnection.getRawData();
            } catch(Exception e) {
                MmfLogger.error("Massive error getting data", e);
            } finally {
                // Being in finally, handleDataUpdate runs even when a fetch throws, so subclasses
                // may receive null for rawData, sensorData or both.
                handleDataUpdate(rawData, sensorData);
            }
        }
    }
    
    
    
    protected abstract void handleDataUpdate(WFSensorData rawData, WFSensorData sensorData);


	/**
	 * The types returned here are registered with HwSensorController on connect and removed on
	 * disconnect.
	 */
	public abstract HwSensorType[] getDataUpdateTypes();
}
