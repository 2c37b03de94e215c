// Stand-in for Motorola's Bluetooth LE heart-rate service interface's callback: the app's receiver of the strap's
// notifications and indications, called in-process.
package com.motorola.bluetoothle.hrm;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBluetoothHrmCallback extends IInterface {

	void indicationLeCb(BluetoothDevice device, String service, int length, byte[] data) throws RemoteException;

	void notificationLeCb(BluetoothDevice device, String service, int length, byte[] data) throws RemoteException;

	public static abstract class Stub extends Binder implements IBluetoothHrmCallback {
		private static final String DESCRIPTOR = "com.motorola.bluetoothle.hrm.IBluetoothHrmCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
