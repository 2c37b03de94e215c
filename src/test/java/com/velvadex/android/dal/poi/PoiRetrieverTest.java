/*
 * Tests the point-of-interest retrievers against StubServer. PoiRetriever is given a location, a
 * distance and feature codes, and PoiTypeRetriever is built either from codes or from an
 * application name; both report through callbacks that the tests wait for on the main looper. The
 * static poiEndpoint is pointed at the server in the main test and cleared in tearDown. Two more
 * tests call PoiServerRequest directly: one parses a truncated JSON body, and one reads the HTTP
 * status from a local server that always answers 500.
 */
package com.velvadex.android.dal.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.server.StubServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Points of interest and their types from the service, on the points-of-interest setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiRetrieverTest {

	/**
	 * JUnit builds a new test instance for each test, so each test starts its own server here and
	 * tearDown stops it.
	 */
	private final StubServer server = StubServer.start();

	@After
	public void tearDown() {
		server.stop();
		// Reset so that no later test reaches this test's stopped server through the static
		// endpoint.
		MMFApplication.poiEndpoint = null;
	}

	/** Waits for the retriever's callback on the main looper; an error gives its status. */
	private static Object await(AtomicReference<Object> result) throws InterruptedException {
		// Waits at most 250 × 20 ms, about five seconds. Each callback stores either the list or
		// the Integer status, so null means no answer has arrived yet.
		for (int i = 0; i < 250 && result.get() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(result.get());
		return result.get();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void pointsAndTypesForTheLocationDistanceAndCodes() throws Exception {
		MMFApplication.poiEndpoint = server.getPoiEndpoint();
		Location here = new Location("gps");
		here.setLatitude(30.25);
		here.setLongitude(-97.75);

		// Typed as Object so that the success list and the error Integer can both be stored; an
		// error answer makes the List cast below throw ClassCastException.
		final AtomicReference<Object> points = new AtomicReference<Object>();
		PoiRetriever retriever = new PoiRetriever();
		retriever.setCurrentLocation(here);
		retriever.setDistance(2000);
		retriever.setCodes(Arrays.asList("MT", "HLL"));
		retriever.setCallback(new PoiManager.PoiCallback() {
			public void onDataReceived(List<PointOfInterest> data) { points.set(data); }
			public void onDataError(int status) { points.set(status); }
		});
		// The argument 0 is passed as the retriever's only execute parameter.
		retriever.execute(0);
		List<PointOfInterest> pois = (List<PointOfInterest>) await(points);
		assertEquals(2, pois.size());
		assertEquals("Mountain 1", pois.get(0).getName());
		assertEquals("HLL", pois.get(1).getFcode());
		// the stand-in puts each point north of the location, half the distance away
		assertEquals(30.25 + 1000 / 111320.0, pois.get(1).getLatitude(), 1e-9);
		assertEquals(-97.75, pois.get(1).getLongitude(), 1e-9);
		// The reported distance is 1000, half of the 2000 set on the retriever.
		assertEquals(1000, pois.get(1).getDistance(), 1e-9);

		// types by feature codes, or all of an application's
		final AtomicReference<Object> types = new AtomicReference<Object>();
		PoiManager.PoiTypeCallback typesCallback = new PoiManager.PoiTypeCallback() {
			public void onDataReceived(List<PoiType> data) { types.set(data); }
			public void onDataError(int status) { types.set(status); }
		};
		// The types-by-codes constructor takes a list of feature codes; the application-name
		// constructor below takes a String.
		PoiTypeRetriever byCodes = new PoiTypeRetriever(Arrays.asList("PK"));
		byCodes.setCallback(typesCallback);
		byCodes.execute();
		List<PoiType> peak = (List<PoiType>) await(types);
		assertEquals(1, peak.size());
		assertEquals("Peak", peak.get(0).getName());

		// Cleared so that await waits for the second retriever's answer instead of returning the
		// first list again.
		types.set(null);
		PoiTypeRetriever byApp = new PoiTypeRetriever("velvadex");
		byApp.setCallback(typesCallback);
		byApp.execute();
		// Five types are expected for that application name.
		assertEquals(5, ((List<PoiType>) await(types)).size());
	}

	@Test
	public void brokenReplyGivesAnError() {
		// A body cut off inside the array yields a response with a null list and one recorded
		// error, rather than an exception out of parseResponse.
		PoiRetrieverResponseList broken = new PoiRetriever.PoiServerRequest().parseResponse(
				new ByteArrayInputStream("{\"poiResponse\":[1".getBytes(StandardCharsets.UTF_8)));
		assertNull(broken.getPoiList());
		assertEquals(1, broken.getErrors().size());
	}

	@Test
	public void errorStatusOfTheServiceIsReported() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through
		// getAddress().getPort() when building the URL.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			// A length of -1 sends the 500 status with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			// doGetRequest gives the HTTP status code of the reply, here 500.
			assertEquals(500, new PoiRetriever.PoiServerRequest().doGetRequest("http://127.0.0.1:" + failing.getAddress().getPort() + "/regions/geonames.json"));
		} finally {
			// Runs even when the assertion fails, so the local server never outlives the test.
			failing.stop(0);
		}
	}
}
