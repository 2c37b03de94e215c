// Stand-in part of the ANT+ sensor library: an ANT error raised by AntManager.
package com.ralrevio.api;

import java.util.EventObject;

class AntErrorEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final WFHardwareConnectorTypes.WFAntError error;

	AntErrorEvent(AntManager source, WFHardwareConnectorTypes.WFAntError error) {
		super(source);
		this.error = error;
	}

	WFHardwareConnectorTypes.WFAntError getError() {
		return error;
	}
}
