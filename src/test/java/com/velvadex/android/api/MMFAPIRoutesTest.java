/*
 * Tests the route API requests against a local stub server, which each test's setup starts and
 * fills with one account and one two-point route. The static API and mobile-web endpoints point at
 * the stub, and the same user name and password go into UserInfo with the logged-in flag set. Each
 * test executes requests synchronously, casts the response data to the type it expects and
 * compares it with what the stub server recorded. tearDown stops the server and clears both static
 * endpoints so a later test cannot reach a stopped server.
 */
package com.velvadex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.velvadex.android.activity.Routes;
import com.velvadex.android.api.ApiRequest.MMFAPIResponse;
import com.velvadex.android.api.MMFAPIRoutes.RouteFilter;
import com.velvadex.android.api.data.RouteElevation;
import com.velvadex.android.api.data.RouteInfo;
import com.velvadex.android.api.data.RouteLeaders;
import com.velvadex.android.api.data.RoutesInfo;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.workouts.TimeSeries;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.server.StubServer;
import com.velvadex.android.storage.UserInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MMFAPIRoutesTest {
	private StubServer server;
	private long userId;
	private Context context;
	/**
	 * Id the stub server gave the route added in setUp; list, bookmark, leaderboard and image
	 * requests are checked against it.
	 */
	private int routeId;

	@Before
	public void setUp() {
		server = StubServer.start();
		MMFApplication.apiEndpoint = server.getApiEndpoint();
		MMFApplication.mowebEndpoint = server.getMowebEndpoint();
		userId = server.addAccount("ann", "secret");
		UserInfo.setUserName("ann");
		UserInfo.setPassword("secret");
		UserInfo.setIsLoggedIn(true);
		context = RuntimeEnvironment.getApplication();
		// Each coordinate pair is longitude then latitude: the first pair {-97.74, 30.27} comes
		// back as startLatitude 30.27 and startLongitude -97.74.
		routeId = server.addRoute(userId, "Lake Loop", new double[][] {{-97.74, 30.27}, {-97.73, 30.28}});
	}

	@After
	public void tearDown() {
		server.stop();
		// The endpoints are static fields, so leaving them set would send the next test's requests
		// to this stopped server.
		MMFApplication.apiEndpoint = null;
		MMFApplication.mowebEndpoint = null;
	}

	/**
	 * Runs the request, requires server status 1 and casts the data to RoutesInfo; a request that
	 * yields another data type fails here with a ClassCastException.
	 */
	private RoutesInfo routes(MMFAPIRoutes.GetRoutes request) {
		MMFAPIResponse response = request.execute();
		assertEquals(1, response.getServerStatus());
		return (RoutesInfo) response.getData();
	}

	@Test
	public void listBookmarkAndFetchRoutes() {
		// Lists routes near latitude 30.0, longitude -97.0 with the NEARBY filter in home mode.
		RoutesInfo info = routes(new MMFAPIRoutes.GetRoutes(context, 30.0, -97.0, 1, RouteFilter.NEARBY, Routes.RouteMode.HOME, null));
		assertEquals(1, info.getCount());
		RouteInfo route = info.getRoutes().get(0);
		assertEquals("Lake Loop", route.getRouteName());
		assertEquals(routeId, route.getId());
		// The two points are 0.01 degrees apart in both latitude and longitude: about 1.112 km
		// north and 1.112 * cos(30.27) = 0.961 km east, about 1.469 km in all, or 0.913 miles.
		assertEquals(0.913, route.distance, 0.005);
		assertEquals(30.27, route.startLatitude, 1e-9);
		assertEquals(-97.74, route.startLongitude, 1e-9);
		// A freshly added route starts out not bookmarked.
		assertFalse(route.bookmarked);

		// Bookmarking a known route returns Boolean.TRUE as the response data.
		assertEquals(Boolean.TRUE, new MMFAPIRoutes.BookmarkRoute(routeId, true).execute().getData());
		info = routes(new MMFAPIRoutes.GetRoutes(context, RouteFilter.BOOKMARKED));
		assertTrue(info.getRoutes().get(0).bookmarked);
		new MMFAPIRoutes.BookmarkRoute(routeId, false).execute();
		// Removing the bookmark empties the bookmarked list again, so the flag is stored on the
		// server and not only in the returned RouteInfo.
		assertEquals(0, routes(new MMFAPIRoutes.GetRoutes(context, RouteFilter.BOOKMARKED)).getCount());

		// Fetching one route by id still returns a RoutesInfo whose list holds that route.
		info = routes(new MMFAPIRoutes.GetRoute(context, 30.0, -97.0, routeId));
		assertEquals("Lake Loop", info.getRoutes().get(0).getRouteName());
		// a bookmark of an unknown route fails
		assertEquals(Boolean.FALSE, new MMFAPIRoutes.BookmarkRoute(1, true).execute().getData());
	}

	/**
	 * Reads the first four bytes of the returned stream; a PNG file starts with one non-ASCII byte
	 * followed by the letters PNG, so bytes 1 to 3 are compared.
	 */
	private static void assertPng(MMFAPIResponse response) throws Exception {
		InputStream in = (InputStream) response.getData();
		byte[] head = new byte[4];
		// A short read of fewer than four bytes fails here, before the letters are compared.
		assertEquals(4, in.read(head));
		in.close();
		assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
	}

	@Test
	public void elevationAndImages() throws Exception {
		// The elevation and image requests take the route key the stub server holds for the user's
		// first route, not only its numeric id.
		String key = server.getRoutes(userId).get(0).key;
		MMFAPIResponse response = new MMFAPIRoutes.GetRouteElevation(key, routeId).execute();
		RouteElevation elevation = (RouteElevation) response.getData();
		assertFalse(elevation.isFailed());
		// One elevation point comes back for each of the route's two points.
		assertEquals(2, elevation.getSize());
		// Point 1 is the second coordinate, at latitude 30.28.
		assertEquals(30.28, elevation.getPoint(1).lat, 1e-9);
		// metres from the server, miles for a user of English units
		assertEquals(0.913, elevation.getPoint(1).dist, 0.005);

		assertPng(new MMFAPIRoutes.GetRouteElevationGraphic(key).execute());
		// The route image request takes the id as a string together with the route's key.
		assertPng(new MMFAPIRoutes.GetRouteImage(String.valueOf(routeId), key, 50).execute());
		// an unknown route gives no image
		assertNull(new MMFAPIRoutes.GetRouteImage("1", "nokey", 50).execute().getData());
	}

	@Test
	public void leaderboard() {
		// The workout is given as server-side fields; route_key links it to the route from setUp,
		// and time_taken is the time the leaderboard reports.
		Map<String, String> workout = new HashMap<String, String>();
		workout.put("route_key", server.getRoutes(userId).get(0).key);
		workout.put("workout_date", "2026-03-05");
		workout.put("workout_start_time", "07:30:00");
		workout.put("time_taken", "1200");
		server.addWorkout(userId, workout);

		RouteLeaders leaders = (RouteLeaders) new MMFAPIRoutes.RouteLeaderboard(routeId).execute().getData();
		assertEquals("Lake Loop", leaders.getRouteName());
		assertEquals(1, leaders.getLeaderSize());
		// The leader's time is the workout's time_taken value of 1200, unchanged.
		assertEquals(1200, leaders.getLeader(0).getTime());
	}

	@Test
	public void createRouteFromRecordedWorkout() throws Exception {
		final TimeSeries[] points = new TimeSeries[3];
		for (int i = 0; i < 3; i++) {
			Location l = new Location("gps");
			// Three fixes stepping north by 0.001 degrees (39.740, 39.741, 39.742) at one
			// longitude.
			l.setLatitude(39.74 + i * 0.001);
			l.setLongitude(-104.99);
			// All three points belong to local workout 42, the id CreateRoute is given below;
			// timestamps are 1000000000000 ms plus one second per point.
			points[i] = new TimeSeries(42L, 1000000000000L + i * 1000, i * 1000L, null, null, null, null, null, l);
		}
		// stored on a thread without a looper, where the store runs at once
		Thread store = new Thread(new Runnable() {
			public void run() {
				new WorkoutManager(context).addTimeSeries(points);
			}
		});
		// Joining before CreateRoute runs makes sure the points are stored before the request
		// reads them.
		store.start();
		store.join();

		// Builds a route from the points of local workout 42 stored above, named Morning, sending
		// the given user name and password.
		MMFAPIResponse response = new MMFAPIRoutes.CreateRoute("3", context, "0.14", 1, "Morning", 42, "ann", "secret").execute();
		Result result = (Result) response.getData();
		assertTrue(result.isSuccessful());
		// Index 1 is the new route, because the route added in setUp is index 0.
		StubServer.Route route = server.getRoutes(userId).get(1);
		// The result key returned to the client is the key the server stored for the new route.
		assertEquals(route.key, result.getResultKey());
		assertEquals("Morning", route.name);
		// the address comes from the server's geocoder for the first point
		assertEquals("Denver", route.city);
		assertEquals("US", route.country);
		// Each of the three recorded fixes becomes one route point.
		assertEquals(3, route.points.size());
		assertEquals(4.0, route.points.get(0)[2], 0);
		assertEquals(5.0, route.points.get(2)[2], 0);
		// The fourth field is the fix time in whole seconds: point 1 has 1000000000000 + 1000 ms,
		// which is 1000000001 s.
		assertEquals(1000000001L, (long) route.points.get(1)[3]);

		// The same request with a wrong password fails, and the result carries the server's error
		// text.
		result = (Result) new MMFAPIRoutes.CreateRoute("3", context, "0.14", 1, "Morning", 42, "ann", "wrong").execute().getData();
		assertFalse(result.isSuccessful());
		assertEquals("Invalid User", result.getErrorMessage());
	}

	@Test
	public void geoLocationOfCoordinates() {
		// Longitude and latitude are passed in that order, as in the route coordinates; the test
		// checks only that the call gets an HTTP 200 without an exception.
		MMFAPIResponse response = new MMFAPIRoutes.GetGeoLocation(context, -97.74, 30.27).execute();
		assertNull(response.getServerException());
		assertEquals(200, response.getHttpCode());
	}
}
