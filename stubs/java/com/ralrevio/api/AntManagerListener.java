// Stand-in part of the ANT+ sensor library: what AntManager's handler reports to the connector.
package com.ralrevio.api;

interface AntManagerListener {
	/** The interface is claimed and ANT is connected. */
	void antReady();

	void antStopped();

	/** ANT was reset by something other than this app. */
	void antReset();

	void antError(AntErrorEvent event);
}
