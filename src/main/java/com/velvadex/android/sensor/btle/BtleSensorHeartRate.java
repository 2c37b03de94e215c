/*
 * Exposes a Bluetooth LE heart rate strap as an HwSensor: it binds to an external HRM service,
 * asks that service to open an LE link to the device held by the shared HeartRateMonitor, and
 * turns the notifications it relays into instant, average, minimum and maximum beats-per-minute
 * readings. Control runs from connectHardware (bind, then register for GATT broadcasts) through
 * start and connectBtle (request the link) to the broadcast handlers, which move sensorState and
 * notify listeners; stop asks the service to drop the link. Failed or busy attempts are retried
 * after CONNECTION_DELAY by re-posting delayStart, with connectionErrors shared by every retry
 * path and capped by MAX_ERRORS. The sensor location is requested once per link, on the first
 * nonzero reading, and cached in cachedSensorLocation.
 */
package com.velvadex.android.sensor.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.RecordTimer;
import com.velvadex.android.common.Utils;
import com.velvadex.android.sensor.HwSensor;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorController.HardwareState;
import com.velvadex.android.sensor.HwSensorController.SensorState;
import com.velvadex.android.sensor.HwSensorData;
import com.velvadex.android.sensor.HwSensorData.DataType;
import com.velvadex.android.sensor.HwSensorData.UnitsValue;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.HwSensorError;
import com.velvadex.android.sensor.HwSensorError.Code;
import com.velvadex.android.sensor.HwSensorFeedbackListener;
import com.velvadex.android.sensor.HwSensorType;
import com.velvadex.android.sensor.btle.BtleAdapter.BluetoothConnectedListener;
import com.velvadex.android.thread.NotificationThread;
import com.velvadex.android.time.NtpSystemTime;
import com.motorola.bluetoothle.hrm.IBluetoothHrm;
import com.motorola.bluetoothle.hrm.IBluetoothHrmCallback;

import java.util.ArrayList;

/**
 * The HRM manager integrates with the BTLE 
 * External Service. This class is mainly to expose a 
 * useful HardwareService to MMF.
 * 
 */
public class BtleSensorHeartRate extends HwSensor {
	
	/**
	 * Update types registered with HwSensorController while connected and removed again on a clean
	 * disconnect.
	 */
	public static final HwSensorType[] DATA_UPDATE_TYPES = {HwSensorType.HEART_RATE};
	public static final int MMF_CACHED = -1;
    public static final int MMF_NOT_READY = -2;
    /**
     * The non-negative codes name places on the body; of the negative codes, UNKNOWN, WAITING,
     * NOT_CONNECTED and FAILURE are assigned by this class to track the location request.
     */
    public static final byte SENSOR_LOCATION_NO_SKIN_CONTACT   = (byte) -1;
    public static final byte SENSOR_LOCATION_UNKNOWN   = (byte) -2;
    public static final byte SENSOR_LOCATION_OTHER 	   = (byte) 0;
    public static final byte SENSOR_LOCATION_CHEST 	   = (byte) 1;
    public static final byte SENSOR_LOCATION_WRIST 	   = (byte) 2;
    public static final byte SENSOR_LOCATION_FINGER 	= (byte) 3;
    public static final byte SENSOR_LOCATION_HAND 		= (byte) 4;
    public static final byte SENSOR_LOCATION_EAR_LOBE 	= (byte) 5;
    public static final byte SENSOR_LOCATION_FOOT 		= (byte) 6;
    public static final byte MMF_SENSOR_LOCATION_WAITING = (byte) -3;
    public static final byte MMF_SENSOR_LOCATION_NOT_CONNECTED = (byte) -4;
    public static final byte MMF_SENSOR_LOCATION_FAILURE = (byte) -5;
    
    /**
     * Cap on connectionErrors for every retry path. start counts before comparing, so it gives up
     * on the third straight failure, while the busy paths compare before counting and allow three
     * retries.
     */
    private static final int MAX_ERRORS = 3;
    /**
     * Delay in milliseconds before delayStart reruns start after a failed or busy attempt.
     */
    private static final int CONNECTION_DELAY = 1000;
    
    private Context context = null;
    /**
     * Binder wrapper for the bound HRM service; null until onServiceConnected, and connectBtle and
     * stop test it to know whether binding has finished.
     */
    private BluetoothHrmWrapper mHrmService = null;
    /**
     * Running statistics for the current session; 0 in bpmMin and bpmMax means no sample yet, and
     * bpmCount weights the cumulative average.
     */
    private int bpmCount = 0;
    private int bpmMin = 0;
    private int bpmMax = 0;
    private double bpmCumulativeAverage = 0;
    
    /**
     * Consecutive failed or busy attempts; reset to 0 when connectLe is accepted or the device
     * reaches BOND_BONDED.
     */
    private int connectionErrors = 0;
    /**
     * Location state for the current link: NOT_CONNECTED until the first nonzero reading sends a
     * request, then WAITING or FAILURE, then the byte from GET_COMPLETE; stop and a clean
     * disconnect set it back to NOT_CONNECTED.
     */
    private byte cachedSensorLocation = MMF_SENSOR_LOCATION_NOT_CONNECTED;
    
    /**
     * Receives the LE notifications; a new one is made each time connectHardware binds, and
     * connectBtle passes it to connectLe.
     */
    private HeartRateServiceCallback dataCallback;

    /**
     * Registered in connectHardware for the four GATT completion actions and bond-state changes;
     * dispatches each to the matching handler, with a missing status read as 0.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE".equals(action)) {
				handleConnectionComplete(intent.getIntExtra("status", 0));
			} else if ("com.motorola.bluetoothle.bluetoothgatt.DISCONNECT_COMPLETE".equals(action)) {
				handleDisconnectComplete(intent.getIntExtra("status", 0));
			} else if ("com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE".equals(action)) {
				handleSetComplete(intent.getIntExtra("status", 0), intent.getIntExtra("length", 0),
						intent.getByteArrayExtra("data"));
			} else if ("com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE".equals(action)) {
				handleGetComplete(intent.getIntExtra("status", 0), intent.getIntExtra("length", 0),
						intent.getByteArrayExtra("data"));
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				handleBondStateChange(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR),
						(BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			} else {
				MmfLogger.warn("Received a callback from Btle broadcaster that we didn't expect: " + action);
			}
		}

	};

    /**
     * Binding callbacks: a connection publishes the wrapper and marks the hardware ready; loss of
     * the service unregisters the receiver, unbinds, clears the shared wrapper and marks the
     * hardware disabled.
     */
    ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The wrapper picks the interface variant for the platform version when built; it is
			// shared through HeartRateMonitor so connectionChange can end the link when Bluetooth
			// drops.
			mHrmService = new BluetoothHrmWrapper(service);
			HeartRateMonitor.getInstance().setHrmWrapper(mHrmService);
			MmfLogger.debug("In onServiceConnected(), just set mHrmService to the IBinder service sent in");
			hardwareState = HardwareState.HARDWARE_READY;
			notifyHardwareStateChange(false);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			MmfLogger.debug("In onServiceDisconnected()...");
			// Undoes both registrations made in connectHardware, so a later connectHardware can
			// register them again.
			context.unregisterReceiver(mReceiver);
			context.unbindService(mConnection);
			HeartRateMonitor.getInstance().clearHrmWrapper();
			hardwareState = HardwareState.HARDWARE_DISABLED;
			notifyHardwareStateChange(false);
		}

	};

    /**
     * Sets up the heart rate readings and the shared monitor.
     */ 
    public BtleSensorHeartRate(Context context) {
    	// Only the application context is kept, so the sensor holds no reference to a short-lived
    	// caller context.
    	super(context);
    	this.context = context.getApplicationContext();
    	
        MmfLogger.debug("Create BtleSensorHeartRate");
        
        // One HwSensorData carries all four heart-rate values; the data callback always writes to
        // data.get(0).
        data = new ArrayList<HwSensorData>();
        HwSensorData hrData = new HwSensorData();
        hrData.addDataValue(DataType.INSTANT, hrData.new DataValue(R.string.sensorNameHeartRate, R.string.instant, UnitsValue.BEATS_PER_MIN));
		hrData.addDataValue(DataType.AVERAGE, hrData.new DataValue(R.string.sensorNameHeartRate, R.string.avg, UnitsValue.BEATS_PER_MIN));
		hrData.addDataValue(DataType.MIN, hrData.new DataValue(R.string.sensorNameHeartRate, R.string.minimum, UnitsValue.BEATS_PER_MIN));
		hrData.addDataValue(DataType.MAX, hrData.new DataValue(R.string.sensorNameHeartRate, R.string.maximum, UnitsValue.BEATS_PER_MIN));
		// Every value starts as naText until a connection replaces the instant reading with
		// dashText.
		hrData.setAllReadings(naText);
		data.add(hrData);
		
		// Gives the shared monitor a new BtleAdapter on each construction so it hears Bluetooth
		// connection changes.
		HeartRateMonitor.getInstance().initialize(context);
    }
    
    /**
     * Only one listener is kept; a new registration replaces the previous one and
     * releaseLocationListener clears it.
     */
    public void registerLocationListener(final GetLocationListener l) {
    	locationListener = l;
    }
    
    public void releaseLocationListener() {
    	registerLocationListener(null);
    }
    
    /**
     * Returns 5 when no device is set, SENSOR_LOCATION_FOOT while the location is not yet
     * requested or still pending, and otherwise the cached code, which may be UNKNOWN or FAILURE.
     */
    public int getLocation() {
    	if(HeartRateMonitor.getInstance().getDevice() == null) {
    		return 5;
    	}
    	
    	if(cachedSensorLocation == MMF_SENSOR_LOCATION_WAITING || cachedSensorLocation == MMF_SENSOR_LOCATION_NOT_CONNECTED) {
    		return SENSOR_LOCATION_FOOT;
    	}
    	
    	return cachedSensorLocation;
    }
    
    /**
     * Returns the raw cached code, local negative states included.
     */
    public byte getCachedLocation() {
		return cachedSensorLocation;
	}
    
    /**
     * Requests the location by calling getLeData with operation 3; the value itself arrives later
     * in a GET_COMPLETE broadcast, so the return is only the request status. It is 5 when no
     * device is set or the remote call fails, and the caller treats anything but 0 as failure.
     */
    private int getMyLocation() {
    	int val = 5;
    	BluetoothDevice btd = HeartRateMonitor.getInstance().getDevice();
		if (btd != null) {
			try {
				MmfLogger.error("getLeData CALLED HERE!");
				val = mHrmService.getLeData(btd, 3);
			} catch (RemoteException re) {
				val = 5;
				MmfLogger.error("Error finding sensor location", re);
			}
		}
		return val;
    }
    
    /**
     * Binds only when a device is set and the hardware is not already ready; otherwise it just
     * stores the listener. The result of the bind is reported later through mConnection.
     */
    @Override
    public void connectHardware(HwSensorFeedbackListener listener) {
    	this.listener = listener;
    	
    	BluetoothDevice btd = HeartRateMonitor.getInstance().getDevice();
		if (btd != null && hardwareState != HardwareState.HARDWARE_READY) {
			Intent myIntent = BluetoothHrmWrapper.getHeartRateIntent();
			// Android 5 and later bind explicit intents only: name the package that serves the action.
			ResolveInfo hrmService = context.getPackageManager().resolveService(myIntent, 0);
			if (hrmService != null) {
				myIntent.setPackage(hrmService.serviceInfo.packageName);
			}
			// The bind is asynchronous and BIND_AUTO_CREATE starts the service if needed, so
			// mHrmService stays null until onServiceConnected runs.
			context.bindService(myIntent, mConnection, Context.BIND_AUTO_CREATE);
			MmfLogger.debug("Trying to bind to service for BTLE HRM (and init new callback class)...");
			
			final IntentFilter intentFilter = new IntentFilter("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.DISCONNECT_COMPLETE");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE");
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // These completion broadcasts are what move sensorState after connectLe and
            // disconnectLe return.
            context.registerReceiver(mReceiver, intentFilter);
            
            // A fresh callback per bind; connectBtle hands it to the service for heart-rate
            // notifications.
            dataCallback = new HeartRateServiceCallback();
		}
    }
    
    /**
     * Same dispatch as mReceiver, for the same intents when they reach the sensor by another
     * route; an absent status or length reads as 0 and absent data as null.
     */
    public void handleCallback(Intent intent) {
    	final String action = intent.getAction();
    	
        if ("com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE".equals(action)) {
            handleConnectionComplete(intent.getIntExtra("status", 0));
        } else if ("com.motorola.bluetoothle.bluetoothgatt.DISCONNECT_COMPLETE".equals(action)) {
            handleDisconnectComplete(intent.getIntExtra("status", 0));
        } else if ("com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE".equals(action)) {
        	handleSetComplete(intent.getIntExtra("status", 0), intent.getIntExtra("length", 0),
                    intent.getByteArrayExtra("data"));
        } else if ("com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE".equals(action)) {
            handleGetComplete(intent.getIntExtra("status", 0), intent.getIntExtra("length", 0),
                    intent.getByteArrayExtra("data"));
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            handleBondStateChange(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR),
                    (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        } else {
        	MmfLogger.warn("Received a callback from Btle broadcaster that we didn't expect: " + intent.getAction());
        }
    }
    
    /**
     * Maps the connect status to a sensor state. Statuses 0 and 2 mean connected: update types are
     * registered and the instant reading shows dashText. 1 means still connecting, 6 retries
     * through delayStart, and 3, 4, 5 and 7 report a generic error. Any other status changes
     * nothing, but listeners are notified on every path.
     */
    private void handleConnectionComplete(int status) {
    	MmfLogger.debug("Received CONNECT_COMPLETE action with status: " + status);
        switch (status) {
            case 0:
            case 2:
            	sensorState = SensorState.SENSOR_CONNECTED;
            	HwSensorController.addDataUpdateTypes(getId(), DATA_UPDATE_TYPES);
            	for (HwSensorData categoryData : data) {	
        			categoryData.setReading(DataType.INSTANT, dashText);
        			categoryData.setReading(DataType.COUNT, dashText);
        		}
                break;
            case 1:
            	sensorState = SensorState.SENSOR_CONNECTING;
                break;
            case 6:
            	// busy: retry a few times before giving up
            	if (connectionErrors < MAX_ERRORS){
            		connectionErrors++;
            		// With connectionErrors at 0, 1 and 2 a retry is queued; the fourth busy
            		// status in a row finds 3 and gives up.
            		NotificationThread.getInstance().executeTaskDelay(delayStart, CONNECTION_DELAY);
            	}
            	else{
            		// The state becomes disconnected only once retries are exhausted; while a
            		// retry is pending the state is left as it was.
            		notifyOnSensorError(new HwSensorError(Code.BT_SERVICE_NOT_AVAILABLE, MMFApplication.res.getString(R.string.sensorErrorMissingService)));
                	sensorState = SensorState.SENSOR_DISCONNECTED;
            	}
                break;
            case 3:
            case 4:
            case 5:
            case 7:
            	notifyOnSensorError(new HwSensorError(Code.GENERIC_FAILURE, MMFApplication.res.getString(R.string.sensorErrorGeneric)));
            	sensorState = SensorState.SENSOR_DISCONNECTED;
                break;
            default:
                break;
        }
        notifyConnectionStateChange(false);
    }
    
    /**
     * Status 0 is a completed disconnect: the location goes back to NOT_CONNECTED so the next link
     * requests it again, the instant reading shows naText, update types are removed and listeners
     * get a data update. Status 1 means disconnecting, and 2 to 7 keep the sensor connected.
     */
    private void handleDisconnectComplete(int status) {
    	MmfLogger.debug("Recieved DISCONNECT_COMPLETE with status: " + status);
		switch (status)
		{
			case 0:
				sensorState = SensorState.SENSOR_DISCONNECTED;
				cachedSensorLocation = MMF_SENSOR_LOCATION_NOT_CONNECTED;
				for (HwSensorData categoryData : data) {
					categoryData.setReading(DataType.INSTANT, naText);
                }
            	HwSensorController.removeDataUpdateTypes(getId(), DATA_UPDATE_TYPES);
            	notifyDataUpdate(false);
				break;
			case 1:
				sensorState = SensorState.SENSOR_DISCONNECTING;
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// stay where you are
				sensorState = SensorState.SENSOR_CONNECTED;
				break;
			default:
				break;
		}
		notifyConnectionStateChange(false);
    }
    
    /**
     * Only logs and notifies listeners; the length and data of a SET_COMPLETE are not used.
     */
    private void handleSetComplete(int status, int length, byte[] b) {
    	MmfLogger.debug("Received SET_COMPLETE with status: " + status + ", and opData: " + b);
		notifyConnectionStateChange(false);
    }
    
    /**
     * Answer to the request from getMyLocation: a one-byte reply is the location code, any other
     * length stores SENSOR_LOCATION_UNKNOWN, and the registered listener, if any, receives the
     * stored value.
     */
    private void handleGetComplete(int status, int length, byte[] b) {
    	MmfLogger.debug("Received GET_COMPLETE with status: " + status +  ", and opData: " + b);
    	
    	cachedSensorLocation = (length == 1) ? b[0] : SENSOR_LOCATION_UNKNOWN; // unknown if no data
    	    	
    	if(locationListener != null) {
    		locationListener.onLocationReceived(cachedSensorLocation);
    	}
    }
    
    /**
     * Acts only on bond changes of the HeartRateMonitor device, compared by address ignoring case.
     * Losing the bond while a workout records queues a retry, capped like the other paths; bonding
     * sets the pairing state once; a finished bond queues connectBtle after 2 seconds and clears
     * the error count.
     */
    private void handleBondStateChange(int bondState, BluetoothDevice device) {
    	MmfLogger.error("handleBondStateChange: " + device.getName() + " (" + device.getAddress() + ") " + bondState);
		if (device.getAddress().equalsIgnoreCase(HeartRateMonitor.getInstance().getDevice().getAddress()))
		{
			switch(bondState){
				case BluetoothDevice.BOND_NONE:
					if (RecordTimer.isRecordingWorkout() && connectionErrors < MAX_ERRORS){
						connectionErrors++;
						NotificationThread.getInstance().executeTaskDelay(delayStart, CONNECTION_DELAY);
	                }
					sensorState = SensorState.SENSOR_DISCONNECTED;
					notifyConnectionStateChange(false);
					break;
				case BluetoothDevice.BOND_BONDING:
					if (sensorState != SensorState.SENSOR_PAIRING)
					{
						sensorState = SensorState.SENSOR_PAIRING;
						notifyConnectionStateChange(false);
					}
					break;
				case BluetoothDevice.BOND_BONDED:
					// delayConnection calls connectBtle directly, bypassing the bond check in
					// start.
					NotificationThread.getInstance().executeTaskDelay(delayConnection, 2000L);
					MmfLogger.debug("Reset connectionErrors to 0");
					connectionErrors = 0;
					break;
				case BluetoothDevice.ERROR:
				default:
					break;
			}
		}
    }
    
    /**
     * The device address, or an empty string when no device is set.
     */
    @Override
    public String getDeviceId() {
    	BluetoothDevice btd = HeartRateMonitor.getInstance().getDevice();
    	return btd != null ? btd.getAddress() : "";
    }
    
    @Override
    public String getSignalStrength() {
    	// Not measured: reports "100" only while connected and "0" otherwise.
    	return (sensorState == SensorState.SENSOR_CONNECTED) ? "100" : "0";
    }

    @Override
    public void installSupportingService() {
    	//no service required
    }

    @Override
    public void pause() {
    	// Nothing to do here...
    }

    @Override
    public void reset() {
		// The statistics are reset; the instant reading is left as it is.
		bpmCount = 0;
		// With bpmCount at 0 the next sample makes the average equal that sample, and the 0 in
		// bpmMin and bpmMax lets it set both.
		bpmCumulativeAverage = 0;
		bpmMin = 0;
		bpmMax = 0;
		for (HwSensorData categoryData : data) {
			categoryData.setReading(DataType.AVERAGE, naText);
			categoryData.setReading(DataType.MIN, naText);
			categoryData.setReading(DataType.MAX, naText);
		}
		// Listeners see the cleared statistics at once rather than at the next sample.
		notifyDataUpdate(false);
    }

    /**
     * Entry point for connecting, also rerun by delayStart. A missing device or disabled adapter
     * counts as a failure and is retried; a bonded device, or any device when canServiceAutobind
     * holds, goes to connectBtle; otherwise the bond state decides between an unable-to-pair error
     * and the pairing state.
     */
    @Override
	public void start() {
		MmfLogger.error("Start Service");
		// Cancelling first keeps at most one delayed start queued, whether start was called
		// directly or by that task.
		NotificationThread.getInstance().cancelPendingTask(delayStart);

		BluetoothDevice btd = HeartRateMonitor.getInstance().getDevice();
		if (btd == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) { 
			// no device or bluetooth is off
			connectionErrors++;
			// connectionErrors was just increased, so values 1 and 2 retry and the third failure
			// in a row reports BT_NOT_PAIRED.
			if (connectionErrors < MAX_ERRORS) {
				NotificationThread.getInstance().executeTaskDelay(delayStart, CONNECTION_DELAY);
			} else {
				notifyOnSensorError(new HwSensorError(Code.BT_NOT_PAIRED, MMFApplication.res.getString(R.string.sensorErrorNotPaired)));
			}
		} else {
			int state = btd.getBondState();
			// just output stuff
			MmfLogger.error("- Device: " + btd.getName() + " (" + btd.getAddress() + ")");
			MmfLogger.error("- Device State: " + state);
			// On versions where canServiceAutobind holds, the bond state is not checked before
			// connecting.
			if (state == BluetoothDevice.BOND_BONDED || BluetoothHrmWrapper.canServiceAutobind()) {
				MmfLogger.error("- Calling connectBtle");
				connectBtle(btd);
			} else {
				// A bonded device never reaches here; BOND_NONE reports an error and BOND_BONDING
				// waits for handleBondStateChange to see the bond finish.
				if (state == BluetoothDevice.BOND_NONE) {
					// Unable to pair with the device
					notifyOnSensorError(new HwSensorError(Code.BT_UNABLE_TO_PAIR, MMFApplication.res.getString(R.string.sensorErrorUnableToPair)));
				} else if (state == BluetoothDevice.BOND_BONDING) {
					if (sensorState != SensorState.SENSOR_PAIRING) {
						sensorState = SensorState.SENSOR_PAIRING;
						notifyConnectionStateChange(false);
					}
				}
			}
		}
	}
    
    /**
     * Asks the bound service to open the LE link with dataCallback. A return of 0 or 2 is
     * accepted: errors reset and the state is connecting until CONNECT_COMPLETE. Any other return
     * marks the sensor disconnected, then reports by code: 5 gives a forbidden-service error, 6 is
     * retried like a busy status, and the rest are generic.
     */
    private void connectBtle(BluetoothDevice btd) {
		if (mHrmService == null) {
			// Not bound yet: bind first; HARDWARE_READY then lets the listener start the sensor.
			connectHardware(listener);
			return;
		}
		try {
			int ret = mHrmService.connectLe(btd, dataCallback);
			MmfLogger.error("connectLe returned " + ret);
			// Should get callback here
			if (ret == 0 || ret == 2){
				connectionErrors = 0;
				sensorState = SensorState.SENSOR_CONNECTING;
				notifyConnectionStateChange(false);
			}
			else{
				sensorState = SensorState.SENSOR_DISCONNECTED;
				notifyConnectionStateChange(false);
				
				MmfLogger.debug("connectionErrors is " + connectionErrors);
				MmfLogger.debug("MAX_ERRORS is 3");
				
				
				switch(ret){
					case 5:
						notifyOnSensorError(new HwSensorError(Code.BT_SERVICE_NOT_AVAILABLE, MMFApplication.res.getString(R.string.sensorErrorServiceForbidden)));
				    	break;
					case 6:
						// Shares the counter and limit with the busy status in
						// handleConnectionComplete, so busy results from both places add up toward
						// MAX_ERRORS.
						if (connectionErrors < MAX_ERRORS){
							connectionErrors++;
							NotificationThread.getInstance().executeTaskDelay(delayStart, CONNECTION_DELAY);
		                }
						else{
							notifyOnSensorError(new HwSensorError(Code.BT_SERVICE_NOT_AVAILABLE, MMFApplication.res.getString(R.string.sensorErrorMissingService)));
						}
        			  	break;
				  default:
					  //just throw a generic error
					  notifyOnSensorError(new HwSensorError(Code.GENERIC_FAILURE, MMFApplication.res.getString(R.string.sensorErrorGeneric)));
				}
			}
		} catch (RemoteException re) {
			// A failed remote call is handled like a rejected connect, without a retry.
			MmfLogger.error("Failed to connect to HRM BTLE", re);
			sensorState = SensorState.SENSOR_DISCONNECTED;
			notifyConnectionStateChange(false);
			notifyOnSensorError(new HwSensorError(Code.GENERIC_FAILURE, MMFApplication.res.getString(R.string.sensorErrorGeneric)));
		}
	}

    /**
     * Drops the current link. Cancelling both delayed tasks first keeps a queued retry or
     * post-bonding connect from reopening it. The state moves to disconnecting and waits for
     * DISCONNECT_COMPLETE; a failed remote call is only logged and leaves the state unchanged.
     */
    @Override
    public void stop() {
    	BluetoothDevice btd = HeartRateMonitor.getInstance().getDevice();
        if(btd != null) {
        	// Reset before disconnecting so the next link asks for the location again.
        	cachedSensorLocation = MMF_SENSOR_LOCATION_NOT_CONNECTED;

        	NotificationThread.getInstance().cancelPendingTask(delayStart);
        	NotificationThread.getInstance().cancelPendingTask(delayConnection);
	
        	if (mHrmService == null) {
        		// Never bound, so there is no LE link to end.
        		sensorState = SensorState.SENSOR_DISCONNECTED;
        		notifyConnectionStateChange(false);
        		return;
        	}
        	try {
        		int ret = mHrmService.disconnectLe(btd);
        		MmfLogger.debug("disconnectLe returned " + ret);
        		sensorState = SensorState.SENSOR_DISCONNECTING;
        		notifyConnectionStateChange(false);
        	} catch (RemoteException re) {
        		MmfLogger.error("Failed to disconnect to HRM BTLE", re);
        	}
        } else {
        	notifyOnSensorError(new HwSensorError(Code.BT_NOT_PAIRED, MMFApplication.res.getString(R.string.sensorErrorNotPaired)));
        }
    }
	
	/**
	 * Queued 2 seconds after bonding completes.
	 */
	private Runnable delayConnection = new Runnable() {

		@Override
		public void run() {
			connectBtle(HeartRateMonitor.getInstance().getDevice());
		}

	};

	/**
	 * Queued by every retry path; start cancels it on entry.
	 */
	private Runnable delayStart = new Runnable() {

		@Override
		public void run() {
			start();
		}

	};
	
	@Override
	public HwSensorEnum getHwSensorType() {
		return HwSensorEnum.HEART_RATE;
	}
	
    // This class is a Singleton
    public static class HeartRateMonitor implements BluetoothConnectedListener {
    	
    	/**
    	 * Shared across sensor instances: the chosen device and the bound service wrapper live
    	 * here so the connection listener can reach them.
    	 */
    	private static HeartRateMonitor instance = null;
    	
    	private BluetoothDevice hrmDevice = null;
    	private BtleAdapter btleAdapter = null;
    	private BluetoothHrmWrapper hrmService = null;
    	
    	/**
    	 * Lazily created under the class lock, so concurrent first calls get one instance.
    	 */
    	public static synchronized HeartRateMonitor getInstance() {
    		if(instance == null) {
    			instance = new HeartRateMonitor();
    		}
    		
    		return instance;
    	}
    	
    	private HeartRateMonitor() {
    		// Singleton constructor
    	}
    	
    	/**
    	 * Registers this monitor as the BluetoothConnectedListener of the new BtleAdapter.
    	 */
    	public void initialize(final Context c) {
    		btleAdapter = new BtleAdapter(c);
    		btleAdapter.listenerForBluetoothConnectionChanges(this);
    	}
    	
    	public boolean isInitialized() {
    		return (btleAdapter != null);
    	}
    	
    	/**
    	 * Destroys and clears the adapter, so isInitialized turns false; a second call does
    	 * nothing.
    	 */
    	public void destroy() {
    		if(btleAdapter != null) {
    			btleAdapter.destroy();
    			btleAdapter = null;
    		}
    	}
    	
    	public BluetoothDevice getDevice() {
    		return hrmDevice;
    	}
    	
    	public boolean isDeviceSet() {
    		return (hrmDevice != null);
    	}
    	
    	/**
    	 * Replacing the device affects every later call, including the address match in
    	 * handleBondStateChange.
    	 */
    	public void setDevice(final BluetoothDevice device) {
    		hrmDevice = device;
    	}
    	
    	public void clearHrmWrapper() {
    		hrmService = null;
    	}
    	
    	public void setHrmWrapper(final BluetoothHrmWrapper hrmService) {
    		this.hrmService = hrmService;
    	}
    	
		/**
		 * On a lost connection, asks the service to drop the LE link if both a device and a bound
		 * wrapper are set; a connected change does nothing.
		 */
		public void connectionChange(final boolean connected) {
			if(!connected) {
				if((hrmDevice != null) && (hrmService != null)) {
					try {
						hrmService.disconnectLe(hrmDevice);
					} catch(RemoteException e) {
						MmfLogger.error("Error with unexpected disconned", e);
					}
				}
			}
		}
    	
    }
    
    /**
     * This class wraps functionality to get the correct Heart Rate Monitor instance for
     * a given SDK version. ICS SDK and earlier SDK versions require slightly different
     * approaches.
     * 
     * This class is useful for those methods/classes that don't have a drastic difference
     * between SDK implementations.
     */
	private static class BluetoothHrmWrapper {
		
		/**
		 * Service UUID passed as a string to every connect, disconnect and data call.
		 */
		public static final ParcelUuid HRM = ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	
		// ICS SDK specific objects
		private IBluetoothHrm hrmIcs = null;
		/**
		 * Only one interface and callback pair is set, chosen by the version check; the callback
		 * is kept in a field so the stub stays referenced while the service may call it.
		 */
		private IBluetoothHrmCallback callbackIcs = null;
		
		// Pre-ICS SDK specific objects
		private com.motorola.bluetooth.hrm.IBluetoothHrm hrmPreIcs = null;
		private com.motorola.bluetooth.hrm.IBluetoothHrmCallback callbackPreIcs = null;
		
		/**
		 * asInterface turns the binder into a proxy for whichever interface matches isIcsVersion.
		 */
		public BluetoothHrmWrapper(final IBinder service) {
			if(BtleAdapter.isIcsVersion()) {
				hrmIcs = IBluetoothHrm.Stub.asInterface(service);
			} else {
				hrmPreIcs = com.motorola.bluetooth.hrm.IBluetoothHrm.Stub.asInterface(service);
			}
		}
		
		/**
		 * Builds a new stub around cb on each call, replacing the previous one, and returns the
		 * service's status code unchanged.
		 */
		public int connectLe(final BluetoothDevice btd, final HeartRateServiceCallback cb) throws RemoteException {
			int connectLe;
			if(BtleAdapter.isIcsVersion()) {
				callbackIcs = new CallbackIcs(cb);
				connectLe = hrmIcs.connectLe(btd, HRM.toString(), callbackIcs);
			} else {
				callbackPreIcs = new CallbackPreIcs(cb);
				connectLe = hrmPreIcs.connectLe(btd, HRM.toString(), callbackPreIcs);
			}
			
			return connectLe;
		}
		
		public int disconnectLe(final BluetoothDevice device) throws RemoteException {
			return BtleAdapter.isIcsVersion() ? 
				hrmIcs.disconnectLe(device, HRM.toString()) : hrmPreIcs.disconnectLe(device, HRM.toString());
		}
		
		public int getLeData(final BluetoothDevice device, int operationType) throws RemoteException {
			return BtleAdapter.isIcsVersion() ? 
				hrmIcs.getLeData(device, HRM.toString(), operationType) : hrmPreIcs.getLeData(device, HRM.toString(), operationType);
		}
		
		/**
		 * Tied to the same version test, which start uses to skip the bond check.
		 */
		public static boolean canServiceAutobind() {
			return BtleAdapter.isIcsVersion();
		}
		
		/**
		 * The action name is the fully qualified name of the chosen interface; connectHardware
		 * resolves it to a package before binding.
		 */
		public static Intent getHeartRateIntent() {
			return BtleAdapter.isIcsVersion() ? 
				new Intent(IBluetoothHrm.class.getName()) : new Intent(com.motorola.bluetooth.hrm.IBluetoothHrm.class.getName());
		}
		
		/**
		 * Both stub classes only forward service callbacks to HeartRateServiceCallback, so its
		 * code serves both interface variants.
		 */
		private static class CallbackIcs extends IBluetoothHrmCallback.Stub {
			
			private HeartRateServiceCallback hrscb = null;
			
			public CallbackIcs(final HeartRateServiceCallback cb) {
				hrscb = cb;
			}
			
			@Override
			public void indicationLeCb(final BluetoothDevice device, final String service, final int length, final byte[] data) {
				hrscb.indicationLeCb(device, service, length, data);
			}
			
			@Override
			public void notificationLeCb(final BluetoothDevice device, final String service, final int length, final byte[] theData) {
				hrscb.notificationLeCb(device, service, length, theData);
			}
		}
		
		/**
		 * Same forwarding for the other interface variant.
		 */
		private static class CallbackPreIcs extends com.motorola.bluetooth.hrm.IBluetoothHrmCallback.Stub {
			
			private HeartRateServiceCallback hrscb = null;
			
			public CallbackPreIcs(final HeartRateServiceCallback cb) {
				hrscb = cb;
			}
			
			@Override
			public void indicationLeCb(final BluetoothDevice device, final String service, final int length, final byte[] data) {
				hrscb.indicationLeCb(device, service, length, data);
			}
			
			@Override
			public void notificationLeCb(final BluetoothDevice device, final String service, final int length, final byte[] theData) {
				hrscb.notificationLeCb(device, service, length, theData);
			}
		}
		
	}
	
	/**
	 * Inner class, so it reads and updates the enclosing sensor's statistics, readings and
	 * location state directly.
	 */
	private class HeartRateServiceCallback {
		
		/**
		 * Indications are only logged as comma-separated hex; no reading is taken from them.
		 */
		public void indicationLeCb(final BluetoothDevice device, final String service, final int length, final byte[] data) {
			MmfLogger.error("indicationLeCb");
			MmfLogger.error(" - device: " + device.getName() + " (" + device.getAddress() + ")");
			MmfLogger.error(" - service: " + service);
			MmfLogger.error(" - length: " + length);
			
			// Integer.toHexString widens each signed byte, so values from 0x80 up print
			// sign-extended, e.g. byte -128 prints as ffffff80.
			String d = " - data: ";
			for (int i=0; i < length; i++) {
				if (i == 0) {
					d += "0x" + Integer.toHexString(data[i]);
				} else {
					d += ",0x" + Integer.toHexString(data[i]);
				}
			}
			MmfLogger.error(d);
		}
		
		/**
		 * Turns each notification into one reading: logs the bytes, derives bpm from the first one
		 * or two bytes, sends the location request on the first nonzero value of a link, and
		 * unless paused updates statistics, readings and the recorded time series, then notifies
		 * listeners.
		 */
		public void notificationLeCb(final BluetoothDevice device, final String service, final int length, final byte[] theData) {
			MmfLogger.error("notificationLeCb");
			MmfLogger.error(" - device: " + device.getName() + " (" + device.getAddress() + ")");
			MmfLogger.error(" - service: " + service);
			int bpm;
			String output = Integer.toString(length);
			
			if(length > 1) {
				for (int i=0; i < length; i++) {
					if (i == 0) {
						output += " - 0x" + Integer.toHexString(theData[i]);
					} else {
						output += ",0x" + Integer.toHexString(theData[i]);
					}
				}
			}
			
			MmfLogger.error(" - Received Data: " + output);
			// An empty notification leaves every reading untouched.
			if(length >= 1) {
				// calculate the heart rate
				bpm = Utils.byteToUnsignedInt(theData[0]);
				// One byte gives bpm directly, e.g. {0x48} is 72. With a nonzero second byte the
				// first becomes the high byte: {0x01, 0x02} gives 256 + 2 = 258, and {0x00, 0x48}
				// gives 72. A zero second byte is ignored, so {0x50, 0x00} is 80.
				if (length > 1 && theData[1] != 0) {
					bpm = bpm << 8;
					bpm += Utils.byteToUnsignedInt(theData[1]);
				}
				MmfLogger.error(" - Received Heart Rate: " + bpm);
				// The location leaves NOT_CONNECTED here, so only the first nonzero reading after
				// a connect or stop sends the request.
				if (cachedSensorLocation == MMF_SENSOR_LOCATION_NOT_CONNECTED &&
				                    bpm > 0) {
					int getLocRet = getMyLocation();
					MmfLogger.error("getMyLocation returned " + getLocRet);
					if (getLocRet == 0){
						cachedSensorLocation = MMF_SENSOR_LOCATION_WAITING;
					}	
					else{
						cachedSensorLocation = MMF_SENSOR_LOCATION_FAILURE;
					}
				}

				MmfLogger.error(" - sensorState: " + sensorState.toString());
				// Paused samples are left out of the statistics as well as the display.
				if(sensorState != SensorState.SENSOR_PAUSED) {
					int heartrate = bpm;
					MmfLogger.debug(" - Calculated heartrate: " + heartrate);
					// Running mean without storing samples: after 70 and 74 the mean is 72 with
					// count 2, and a reading of 78 gives (72*2 + 78) / 3 = 74.
					bpmCumulativeAverage = (bpmCumulativeAverage * bpmCount + heartrate) / (bpmCount + 1);
					
					// Zero doubles as the empty mark, so the first sample sets both min and max.
					if ((bpmMin == 0) || (bpmMin > heartrate))
					{
						bpmMin = heartrate;
						data.get(0).setReading(DataType.MIN, Long.toString(bpmMin));
					}
					if ((bpmMax == 0) || (bpmMax < heartrate))
					{
						bpmMax = heartrate;
						data.get(0).setReading(DataType.MAX, Long.toString(bpmMax));
					}
					bpmCount++;
					
					// The mean stays a double between samples; only the shown value is rounded, so
					// 72.5 shows as 73.
					long l_bpmCumulativeAverage = Math.round(bpmCumulativeAverage);
					
					data.get(0).setReading(DataType.INSTANT, Integer.toString(heartrate));
					data.get(0).setReading(DataType.AVERAGE, Long.toString(l_bpmCumulativeAverage));
					
					// Add each time series point if recording and not paused.
					if(RecordTimer.isRecordingWorkout() && !RecordTimer.isRecordingPaused()) {
						// Each point carries the time from NtpSystemTime and the workout's elapsed
						// milliseconds, and is stored only while recording and not paused.
						long now = NtpSystemTime.getInstance().currentTimeMillis();
						addTimeSeriesData(context, now, RecordTimer.getInstance().getTotalMsec(), heartrate, null, null, null, null);
					}
					
					notifyDataUpdate(false);				
				}
			}
		}
		
	}
	
	/**
	 * Receives the location code stored by handleGetComplete.
	 */
	public interface GetLocationListener {
		public void onLocationReceived(final byte location);
	}
	
	/**
	 * Set through registerLocationListener and read only in handleGetComplete.
	 */
	private GetLocationListener locationListener = null;
}
