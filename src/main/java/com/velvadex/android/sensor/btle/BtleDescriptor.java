package com.velvadex.android.sensor.btle;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth LE device found by BtleAdapter.
 */
public class BtleDescriptor {
	public BluetoothDevice device;
	
	public BtleDescriptor(BluetoothDevice device) {
		this.device = device;
	}
}
