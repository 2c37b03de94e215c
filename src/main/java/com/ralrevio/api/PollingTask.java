package com.ralrevio.api;

/**
 * Private class polls with a delay between each poll
 */
final class PollingTask implements Runnable {

	private WFHardwareConnector connector;
	
	PollingTask(WFHardwareConnector mWfHardwareConnector){
		connector = mWfHardwareConnector;
	}
	
	  /**
	   * This does the actual polling.  Should
	   * just be a call to poll in the connector
	   */
	  public final void run() {
		  connector.poll();
		  // Reposts itself every pollInterval milliseconds until removed from pollHandler. If poll
		  // throws, polling stops.
		  connector.pollHandler.postDelayed(this,connector.pollInterval);
	  }
}
