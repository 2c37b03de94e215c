/*
 * Writes each location it is given as one CSV line under the header row written when the logger is
 * created, flushing after every line. The file stays open until close. If the file cannot be
 * opened, the writer stays null and log quietly does nothing.
 */
package com.velvadex.android.sensor.gps;

import android.location.Location;

import com.velvadex.android.common.MmfLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Debug log of locations: one CSV line per location in <log dir>/<name>.<start time>.csv.
 */
public class LocationLogger {

	/**
	 * Null if opening failed or after close; log and close both check it.
	 */
	private PrintWriter writer;

	public LocationLogger(String name) {
		try {
			File dir = new File(MmfLogger.LOGDIR);
			dir.mkdirs();
			// Putting the start time in milliseconds into the name means loggers of the same name
			// started at different times write to separate files.
			writer = new PrintWriter(new FileWriter(new File(dir, name + "." + System.currentTimeMillis() + ".csv")));
			writer.println("time,provider,latitude,longitude,accuracy,altitude,speed,bearing");
		} catch (IOException e) {
			MmfLogger.warn("LocationLogger cannot open its file.", e);
		}
	}

	public void log(Location location) {
		if (writer != null) {
			writer.println(location.getTime() + "," + location.getProvider() + "," + location.getLatitude() + ","
					+ location.getLongitude() + "," + location.getAccuracy() + "," + location.getAltitude() + ","
					+ location.getSpeed() + "," + location.getBearing());
			// Flushing each line puts every logged location into the file even if close is never
			// called.
			writer.flush();
		}
	}

	public void close() {
		if (writer != null) {
			writer.close();
			// Cleared so a second close, or a later log, is skipped.
			writer = null;
		}
	}
}
