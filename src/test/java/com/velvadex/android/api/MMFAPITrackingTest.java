/*
 * Tests the live-tracking requests against the stub server. setUp logs in and stores two GPS fixes
 * for a workout being recorded, so the upload requests have local points to send. The tests open a
 * tracking session and upload the fixes that fall inside a time window. They then close the
 * session with a request chain that uploads the remaining fixes before disconnecting. The results
 * are checked on the server's track record and in UserInfo's last-updated time, which each upload
 * moves to the end of its window.
 */
package com.velvadex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.velvadex.android.api.ApiRequest.MMFAPIRequest;
import com.velvadex.android.api.ApiRequest.MMFAPIRequestChain;
import com.velvadex.android.api.ApiRequest.MMFAPIResponse;
import com.velvadex.android.api.data.TrackingRouteInfo;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.TimeSeries;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.server.StubServer;
import com.velvadex.android.storage.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MMFAPITrackingTest {
	/**
	 * Base time in milliseconds; the stored fixes lie 10 s and 40 s after it, and the upload
	 * windows are measured from it.
	 */
	private static final long START = 1700000000000L;

	private StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		MMFApplication.apiEndpoint = server.getApiEndpoint();
		server.addAccount("ann", "secret");
		UserInfo.setUserName("ann");
		UserInfo.setPassword("secret");
		UserInfo.setIsLoggedIn(true);
		context = RuntimeEnvironment.getApplication();

		// a workout being recorded, with points 10 s and 40 s after its start
		final long localId = SaveManager.updateLocalId();
		final TimeSeries[] points = new TimeSeries[2];
		for (int i = 0; i < 2; i++) {
			Location l = new Location("gps");
			l.setLatitude(42.36);
			// The two fixes differ only in longitude, so each upload line shows which fix it
			// carried.
			l.setLongitude(i == 0 ? -71.06 : -70.06);
			long offset = 10000 + 30000 * i;
			points[i] = new TimeSeries(localId, START + offset, offset, null, null, null, null, null, l);
		}
		// The points are stored on a separate thread that is joined, so they are saved before any
		// test runs.
		Thread store = new Thread(new Runnable() {
			public void run() {
				new WorkoutManager(context).addTimeSeries(points);
			}
		});
		store.start();
		store.join();
	}

	@After
	public void tearDown() {
		server.stop();
		MMFApplication.apiEndpoint = null;
	}

	@Test
	public void startUploadAndStop() {
		// The response data's routeKey names the server-side track that the upload and disconnect
		// requests address.
		final String key = ((TrackingRouteInfo) new MMFAPITracking.InitializeTracking().execute().getData()).routeKey;
		StubServer.Track track = server.getTrack(key);
		assertTrue(track.open);

		long now = START + 30000;
		// The window from 0 to START + 30000 contains only the fix at START + 10000, so one point
		// is sent and the last-updated time becomes the window end.
		new MMFAPITracking.UploadTrackingPoints(context, key, 0, now).execute();
		assertEquals(now, UserInfo.getLiveTrackingLastUpdated());
		// Each point is sent as longitude, latitude, 0 and the time in seconds, ending in a bar:
		// (1700000000000 + 10000) / 1000 = 1700000010.
		assertEquals("-71.06,42.36,0,1700000010|", track.uploads.get(0));

		// stopping as the recording does: the rest of the points, then the disconnect
		MMFAPIRequestChain chain = new MMFAPIRequestChain();
		// The second window starts where the first ended and picks up only the fix at START +
		// 40000, sent as 1700000040.
		chain.setStartMMFAPIRequest(new MMFAPITracking.UploadTrackingPoints(context, key, now, START + 60000));
		// The transition ignores the upload's response and always builds the disconnect for the
		// same key.
		chain.addTransition(new MMFAPIRequestChain.MMFAPITransition() {
			public MMFAPIRequest transition(MMFAPIResponse prev) {
				return new MMFAPITracking.DisconnectTracker(key);
			}
		});
		assertEquals(1, chain.run().getServerStatus());
		assertEquals("-70.06,42.36,0,1700000040|", track.uploads.get(1));
		// Disconnecting marks the server's track as closed.
		assertFalse(track.open);

		// a closed session takes no more points and the upload time stays
		MMFAPIResponse response = new MMFAPITracking.UploadTrackingPoints(context, key, START + 60000, START + 90000).execute();
		// An upload to a closed track reports status 0, and nothing is added to the track or to
		// UserInfo.
		assertEquals(0, response.getServerStatus());
		assertEquals(START + 60000, UserInfo.getLiveTrackingLastUpdated());
		assertEquals(2, track.uploads.size());
	}

	@Test
	public void cancelledChainRunsNothing() {
		MMFAPIRequestChain chain = new MMFAPIRequestChain();
		// A chain cancelled before run() sends nothing: run() returns null and the last-updated
		// time stays 0.
		chain.setStartMMFAPIRequest(new MMFAPITracking.InitializeTracking());
		chain.cancelRequest();
		assertNull(chain.run());
		assertEquals(0, UserInfo.getLiveTrackingLastUpdated());
	}
}
