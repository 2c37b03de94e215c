// Stand-in for Crashlytics, which no registry serves: logs each reported exception.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void logException(Throwable t) {
		Log.i("Crashlytics", "logException", t);
	}
}
