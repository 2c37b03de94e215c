// Stand-in part of the ANT+ sensor library: hands each ANT message the service broadcasts to
// AntManager's rx callback.
package com.ralrevio.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AntRxReceiver extends BroadcastReceiver {
	private final AntManager antManager;

	AntRxReceiver(AntManager antManager) {
		this.antManager = antManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (antManager.rxCallback != null) {
			antManager.rxCallback.onAntRx(intent.getByteArrayExtra("com.dsi.ant.intent.ANT_MESSAGE"));
		}
	}
}
