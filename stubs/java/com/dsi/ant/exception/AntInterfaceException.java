// Stand-in for the ANT Radio Service client's exception (com.dsi.ant, served by no registry).
package com.dsi.ant.exception;

public class AntInterfaceException extends Exception {
	private static final long serialVersionUID = 1L;
}
