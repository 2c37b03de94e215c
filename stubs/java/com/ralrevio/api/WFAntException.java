// Stand-in for the ANT+ sensor library's (a device API, served by no registry) base exception.
package com.ralrevio.api;

public class WFAntException extends Exception {
	private static final long serialVersionUID = 1L;
}
