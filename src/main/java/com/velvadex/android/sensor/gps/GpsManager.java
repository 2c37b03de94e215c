/*
 * A process-wide singleton that tracks the satellite counts from GnssStatus and whether a GPS fix
 * exists. Each location and each status change calls postStatus, which builds a GpsStatusEvent
 * from the current state and sends it only when it differs from the previous one. Starting resets
 * all state, so a fresh fix is needed after every start.
 */
package com.velvadex.android.sensor.gps;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.velvadex.android.common.Device;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.event.type.GpsStatusEvent;
import com.velvadex.android.event.type.RawLocationEvent;

/**
 * Listens to the LocationManager while started (GPS, plus the network provider on the devices
 * that need wifi locations) and feeds the recording: a RawLocationEvent for every location, and a
 * GpsStatusEvent whenever the GPS status changes. Start and stop it on the main thread; the
 * events are sent on it.
 */
public class GpsManager implements LocationListener {

	/**
	 * With one second and zero metres, updates are limited by time only.
	 */
	private static final long MIN_TIME_MS = 1000;
	private static final float MIN_DISTANCE_METERS = 0;

	private static GpsManager instance;

	private Location lastGpsLocation;
	private boolean gpsFix = false;
	/**
	 * Set by the status callback and reset by start and by onStopped.
	 */
	private int satellitesTotal = 0;
	private int satellitesUsed = 0;
	private boolean started = false;
	/**
	 * The last event sent, which postStatus compares against. It is cleared on start so the first
	 * status after a start is always sent.
	 */
	private GpsStatusEvent lastStatusEvent;

	private GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			// Each callback recounts from scratch; for example, 12 satellites with 7 used in the
			// fix give 12 and 7.
			satellitesTotal = status.getSatelliteCount();
			satellitesUsed = 0;
			for (int i = 0; i < satellitesTotal; i++) {
				if (status.usedInFix(i)) {
					satellitesUsed++;
				}
			}
			postStatus();
		}

		@Override
		public void onStopped() {
			// When the GNSS engine stops, the fix is cleared and the counts drop to 0, even though
			// the last location is kept.
			gpsFix = false;
			satellitesTotal = 0;
			satellitesUsed = 0;
			postStatus();
		}
	};

	public static synchronized GpsManager getInstance() {
		if (instance == null) {
			instance = new GpsManager();
		}
		return instance;
	}

	public static boolean isGpsEnabled() {
		return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private static LocationManager getLocationManager() {
		return (LocationManager) MMFApplication.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * @return the last location of the GPS provider since start, or null
	 */
	public Location getLastGpsLocation() {
		return lastGpsLocation;
	}

	public void start() {
		// Calling start again while started does nothing, so requests are not registered twice.
		if (!started) {
			LocationManager locationManager = getLocationManager();
			started = true;
			lastGpsLocation = null;
			gpsFix = false;
			satellitesTotal = 0;
			satellitesUsed = 0;
			lastStatusEvent = null;
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_METERS, this);
			if (Device.shouldUseWifi()) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_METERS, this);
			}
			locationManager.registerGnssStatusCallback(gnssStatusCallback);
			// Sends the reset state right away, so listeners see it before the first location
			// arrives.
			postStatus();
		}
	}

	public void stop() {
		// Stopping keeps lastGpsLocation and gpsFix until the next start resets them.
		if (started) {
			LocationManager locationManager = getLocationManager();
			started = false;
			locationManager.removeUpdates(this);
			locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only GPS locations set the fix and the last location; network locations are still
		// dispatched below but never count as a fix.
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			lastGpsLocation = location;
			gpsFix = true;
		}
		DataEventBus.getInstance().dispatch(new RawLocationEvent(location));
		postStatus();
	}

	@Override
	public void onProviderEnabled(String provider) {
		postStatus();
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			// Disabling only the network provider keeps an existing GPS fix.
			gpsFix = false;
		}
		postStatus();
	}

	/**
	 * Sends the current status unless it equals the last one sent.
	 */
	private void postStatus() {
		GpsStatusEvent event = new GpsStatusEvent();
		event.setGpsEnabled(isGpsEnabled());
		event.setGpsFix(gpsFix);
		event.setSatellitesTotal(satellitesTotal);
		event.setSatellitesUsed(satellitesUsed);
		// gpsFix is only true after a GPS location has been stored, and start clears both
		// together, so lastGpsLocation is non-null here.
		if (gpsFix) {
			event.setAccuracy(lastGpsLocation.getAccuracy());
			event.setGrade(LocationAccuracyGrade.gradeForAccuracy(lastGpsLocation.getAccuracy()));
			event.setGpsMocked(lastGpsLocation.isFromMockProvider());
		}
		// The comparison uses GpsStatusEvent's equals, so repeated identical states, such as one
		// per location at unchanged accuracy, are not sent again.
		if (!event.equals(lastStatusEvent)) {
			lastStatusEvent = event;
			MmfLogger.debug(event.toString());
			DataEventBus.getInstance().dispatch(event);
		}
	}
}
