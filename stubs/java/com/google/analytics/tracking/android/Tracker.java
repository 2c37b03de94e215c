// Stand-in for the Google Analytics v2 Tracker, which no registry serves: logs each event and
// exception instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private static final String TAG = "GAV2";

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void sendException(String description, Throwable t, boolean fatal) {
		Log.i(TAG, "exception " + description + " fatal=" + fatal, t);
	}
}
