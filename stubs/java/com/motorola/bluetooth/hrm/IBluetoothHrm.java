// Stand-in for Motorola's Bluetooth LE heart-rate service interface (the copy for phones before Android 4.0), a vendor system service that no registry serves: the binder
// interface, called in-process (asInterface takes the local object).
package com.motorola.bluetooth.hrm;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBluetoothHrm extends IInterface {

	int connectLe(BluetoothDevice device, String service, IBluetoothHrmCallback callback) throws RemoteException;

	int disconnectLe(BluetoothDevice device, String service) throws RemoteException;

	int getLeData(BluetoothDevice device, String service, int operation) throws RemoteException;

	public static abstract class Stub extends Binder implements IBluetoothHrm {
		private static final String DESCRIPTOR = "com.motorola.bluetooth.hrm.IBluetoothHrm";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IBluetoothHrm asInterface(IBinder binder) {
			return binder == null ? null : (IBluetoothHrm) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
