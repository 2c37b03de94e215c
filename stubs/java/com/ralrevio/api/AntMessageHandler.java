// Stand-in part of the ANT+ sensor library: passes AntManager's messages (1 ready, 2 stopped,
// 3 reset by another, 4 error) to its listener on the main thread.
package com.ralrevio.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class AntMessageHandler extends Handler {
	private final AntManager antManager;

	AntMessageHandler(AntManager antManager) {
		super(Looper.getMainLooper());
		this.antManager = antManager;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				antManager.listener.antReady();
				break;
			case 2:
				antManager.listener.antStopped();
				break;
			case 3:
				antManager.listener.antReset();
				break;
			case 4:
				antManager.listener.antError((AntErrorEvent) msg.obj);
				break;
		}
	}
}
