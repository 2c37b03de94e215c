// Stand-in for Google Analytics v2 (EasyTracker), which no registry serves: hands out the one
// Tracker, which logs what it is given.
package com.google.analytics.tracking.android;

public class EasyTracker {

	private static final Tracker TRACKER = new Tracker();

	public static Tracker getTracker() {
		return TRACKER;
	}
}
