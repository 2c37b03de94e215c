// Stand-in for the ANT+ sensor library's connector types: the radio's states and errors.
package com.ralrevio.api;

public class WFHardwareConnectorTypes {

	public enum WFHardwareState {
		WF_HARDWARE_STATE_READY,
		WF_HARDWARE_STATE_DISABLED,
		WF_HARDWARE_STATE_SERVICE_NOT_INSTALLED,
		WF_HARDWARE_STATE_SUSPENDED
	}

	public enum WFAntError {
		WF_ANT_ERROR_CLAIM_FAILED
	}
}
