// Stand-in for the ANT+ sensor library's exception for a missing ANT Radio Service.
package com.ralrevio.api;

public class WFAntServiceNotInstalledException extends WFAntException {
	private static final long serialVersionUID = 1L;
}
