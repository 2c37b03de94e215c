// Stand-in part of the ANT+ sensor library: once the ANT Radio Service is connected, enables
// the radio and claims its interface (the service answers with its broadcasts).
package com.ralrevio.api;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;

class AntServiceListener implements AntInterface.ServiceListener {
	private final AntManager antManager;

	AntServiceListener(AntManager antManager) {
		this.antManager = antManager;
	}

	@Override
	public void onServiceConnected() {
		antManager.antEnabled = true;
		if (antManager.enableAnt()) {
			try {
				AntManager.getAntInterface().claimInterface();
			} catch (AntInterfaceException e) {
				antManager.handler.sendMessage(antManager.handler.obtainMessage(4,
						new AntErrorEvent(antManager, WFHardwareConnectorTypes.WFAntError.WF_ANT_ERROR_CLAIM_FAILED)));
			}
		}
	}

	@Override
	public void onServiceDisconnected() {
		antManager.antEnabled = false;
		antManager.antConnected = false;
	}
}
