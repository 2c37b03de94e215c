// Stand-in for the ANT+ sensor library's exception for a phone without an ANT radio.
package com.ralrevio.api;

public class WFAntNotSupportedException extends WFAntException {
	private static final long serialVersionUID = 1L;
}
