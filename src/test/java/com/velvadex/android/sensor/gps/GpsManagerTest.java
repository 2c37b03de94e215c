/*
 * Feeds simulated GPS fixes through the shadow location manager and records the events the manager
 * publishes on the singleton event bus. Outside a recording, a fix yields a raw location and a
 * status event. Inside a started route, fixes also become route events and add to the stored total
 * distance. Handlers registered by a test are removed afterward so that they don't collect events
 * from later tests.
 */
package com.velvadex.android.sensor.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.RecordTimer;
import com.velvadex.android.common.StatsDataManager;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.event.type.GpsStatusEvent;
import com.velvadex.android.event.type.RawLocationEvent;
import com.velvadex.android.event.type.RouteLocationEvent;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.time.NtpSystemTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsManagerTest {

	/**
	 * The bus is a process-wide singleton, so any handler left on it would outlive the test.
	 */
	private final DataEventBus bus = DataEventBus.getInstance();
	/**
	 * Every handler registered through collect is kept here, so tearDown can remove it.
	 */
	private final List<DataEventBus.DataEventHandler<?>> handlers = new ArrayList<DataEventBus.DataEventHandler<?>>();

	/**
	 * Registers a handler that appends each published event of the given type to the returned
	 * list, which fills while the looper runs.
	 */
	private <T extends com.velvadex.android.event.type.AbstractEvent> List<T> collect(final Class<T> type) {
		final List<T> events = new ArrayList<T>();
		DataEventBus.DataEventHandler<T> handler = new DataEventBus.DataEventHandler<T>() {
			public Class<T> getEventType() {
				return type;
			}

			public void handleEvent(T event) {
				events.add(event);
			}
		};
		handlers.add(handler);
		bus.register(handler);
		return events;
	}

	/**
	 * Simulates one GPS fix at 5 m accuracy and a fixed longitude, then advances the main looper
	 * 20 s so the manager handles the fix before the caller checks the events.
	 */
	private Location fix(double lat, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(-93.2);
		location.setAccuracy(5);
		location.setTime(time);
		// The elapsed-realtime stamp is the current one, so the fix counts as fresh.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) MMFApplication.context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		return location;
	}

	@After
	public void tearDown() {
		// Stopping the manager ends its location updates, so the next test starts from a stopped
		// singleton.
		GpsManager.getInstance().stop();
		for (DataEventBus.DataEventHandler<?> handler : handlers) {
			bus.remove(handler);
		}
	}

	@Test
	public void locationsBecomeRawLocationAndStatusEvents() {
		List<RawLocationEvent> raw = collect(RawLocationEvent.class);
		List<GpsStatusEvent> status = collect(GpsStatusEvent.class);
		GpsManager.getInstance().start();

		Location location = fix(44.9, System.currentTimeMillis());

		// Exactly one raw event is published for the one simulated fix.
		assertEquals(1, raw.size());
		assertEquals(location.getLatitude(), raw.get(0).getLocation().getLatitude(), 0);
		assertEquals(location.getTime(), GpsManager.getInstance().getLastGpsLocation().getTime());
		GpsStatusEvent last = status.get(status.size() - 1);
		assertTrue(last.isGpsEnabled() && last.isGpsFix());
		// A fix with 5 m accuracy grades as GOOD.
		assertSame(LocationAccuracyGrade.GOOD, last.getGrade());
	}

	@Test
	public void recordedLocationsExtendTheRouteAndDistance() {
		List<RouteLocationEvent> route = collect(RouteLocationEvent.class);
		// A fresh local workout id together with a started timer and stats route makes fixes count
		// as recorded route points.
		SaveManager.updateLocalId();
		RecordTimer.getInstance().onStartRoute(null);
		StatsDataManager.getInstance().onStartRoute();
		GpsManager.getInstance().start();
		try {
			// Timestamps come from the app's own clock, so the fixes line up with the started
			// route.
			long now = NtpSystemTime.getInstance().currentTimeMillis();
			fix(44.9, now);
			// Moving 0.0009 degrees of latitude is about 0.0009 × 111 km ≈ 100 m.
			fix(44.9009, now + 20000); // 100 m north
			assertEquals(2, route.size());
			// the Kalman filter pulls the second fix a little toward the first
			float meters = UserInfo.getUserInfoDataFloat("totalDistanceMeters");
			assertTrue("distance " + meters, meters > 70 && meters < 100);
		} finally {
			// The finally block stops the route even when an assertion fails, so the timer and
			// stats singletons don't stay recording into later tests.
			StatsDataManager.getInstance().onStopRoute();
			RecordTimer.getInstance().onStopRoute();
		}
	}
}
