package com.velvadex.android.sensor;

/**
 * A sensor failure: a code to act on and a text to show the user.
 */
public class HwSensorError extends Exception {
	private static final long serialVersionUID = 1L;

	public enum Code {
		OK,
		RADIO_OFF,
		RADIO_ERROR,
		RADIO_NOT_SUPPORTED,
		RADIO_UNAVAILABLE,
		MISSING_SUPPORTING_SERVICE,
		BT_SERVICE_NOT_AVAILABLE,
		GENERIC_FAILURE,
		BT_NOT_PAIRED,
		BT_UNABLE_TO_PAIR
	}
	
	private Code code;
	
	public HwSensorError(Code code, String message) {
		super(message);
		this.code = code;
	}
	
	public Code getCode() {
		return code;
	}
}
