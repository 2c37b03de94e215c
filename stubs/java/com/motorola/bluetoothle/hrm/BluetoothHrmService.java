// Stand-in for Motorola's Bluetooth LE heart-rate service (a vendor system service that no
// registry serves) with a heart-rate strap in range: bound through the action
// "com.motorola.bluetoothle.hrm.IBluetoothHrm", it answers connect, disconnect and the body
// location query with 0 (accepted) and then the service's broadcast
// (com.motorola.bluetoothle.bluetoothgatt.CONNECT_COMPLETE, DISCONNECT_COMPLETE, GET_COMPLETE).
// Device input for runs and tests: feed(bpm), a heart-rate notification {bpm} from the strap.
package com.motorola.bluetoothle.hrm;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class BluetoothHrmService extends Service {

	private static final String GATT = "com.motorola.bluetoothle.bluetoothgatt.";
	/** body sensor location: chest */
	private static final byte LOCATION_CHEST = 1;

	private static IBluetoothHrmCallback connectedCallback = null;
	private static BluetoothDevice connectedDevice = null;
	private static String connectedService = null;

	private final IBluetoothHrm.Stub binder = new IBluetoothHrm.Stub() {
		@Override
		public int connectLe(BluetoothDevice device, String service, IBluetoothHrmCallback callback) {
			connectedDevice = device;
			connectedService = service;
			connectedCallback = callback;
			broadcast(new Intent(GATT + "CONNECT_COMPLETE"));
			return 0;
		}

		@Override
		public int disconnectLe(BluetoothDevice device, String service) {
			connectedCallback = null;
			broadcast(new Intent(GATT + "DISCONNECT_COMPLETE"));
			return 0;
		}

		@Override
		public int getLeData(BluetoothDevice device, String service, int operation) {
			broadcast(new Intent(GATT + "GET_COMPLETE").putExtra("length", 1).putExtra("data", new byte[] {LOCATION_CHEST}));
			return 0;
		}
	};

	private void broadcast(Intent intent) {
		getApplicationContext().sendBroadcast(intent.putExtra("status", 0));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public static void feed(int bpm) throws RemoteException {
		if (connectedCallback != null) {
			connectedCallback.notificationLeCb(connectedDevice, connectedService, 1, new byte[] {(byte) bpm});
		}
	}
}
