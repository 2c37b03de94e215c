package com.velvadex.android.sensor.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Access to the phone's Bluetooth adapter for the Bluetooth LE sensors: paired devices and
 * Bluetooth being switched on or off.
 */
public class BtleAdapter {
	
	/**
	 * Told when Bluetooth is switched on (true) or off (false).
	 */
	public interface BluetoothConnectedListener {
		public void connectionChange(boolean connected);
	}
	
	private Context context;
	private BroadcastReceiver stateReceiver = null;
	
	public BtleAdapter(Context context) {
		this.context = context.getApplicationContext();
	}
	
	public static boolean isIcsVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	/**
	 * @param deviceId the device's Bluetooth address
	 * @return the paired device with that address, or null when there is none
	 */
	public BtleDescriptor findDevice(String deviceId) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				if (device.getAddress().equalsIgnoreCase(deviceId)) {
					return new BtleDescriptor(device);
				}
			}
		}
		return null;
	}
	
	public void listenerForBluetoothConnectionChanges(final BluetoothConnectedListener listener) {
		destroy();
		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (state == BluetoothAdapter.STATE_ON) {
					listener.connectionChange(true);
				} else if (state == BluetoothAdapter.STATE_OFF) {
					listener.connectionChange(false);
				}
			}
		};
		context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}
	
	public void destroy() {
		if (stateReceiver != null) {
			context.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}
}
