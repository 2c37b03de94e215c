/*
 * Tests SaveManager's upload of recorded workouts to StubServer and the WorkoutDatabase rows
 * behind it. A save sends the route built from stored time-series points and then the workout. A
 * refused or unreachable save leaves a PendingSave, which can be saved singly, all at once, by the
 * retry that SyncRetryManager schedules, or deleted together with its points. setUp nulls
 * WorkoutDatabase's static instance by reflection and registers a test account, so each test
 * starts from a new database. Answers arrive through ResponseCallback helpers that idle the main
 * looper, and the feedback list records SaveProcecessFeedback calls in order.
 */
package com.velvadex.android.dal.workouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.velvadex.android.api.data.PhotoInfo;
import com.velvadex.android.api.data.WorkoutPrivacy;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.server.StubServer;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.sync.SyncRetryManager;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Saving recorded workouts, pending saves, the retry at start-up and the
 * WorkoutDatabase lookups they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveManagerTest {
	/**
	 * Fixed epoch milliseconds, used for workout dates and time-series timestamps so that stored
	 * values repeat exactly.
	 */
	private static final long T0 = 1700000000000L;

	private StubServer server;
	private long userId;
	private Context context;
	private SaveManager saveManager;
	private WorkoutDatabase database;
	/**
	 * Filled only by the recorder below; a new test instance per test means it starts empty each
	 * time.
	 */
	private final List<String> feedback = new ArrayList<String>();

	private final SaveManager.SaveProcecessFeedback recorder = new SaveManager.SaveProcecessFeedback() {
		public void saveStarted(PendingSave saveInfo) {
			feedback.add("started " + saveInfo.getWorkoutInfo().getLocalId());
		}

		public void saveFinished(SaveManager.SaveResponse response) {
			// Records the Result name and the local id, e.g. "SAVED 201".
			feedback.add(response.getResult() + " " + response.getSavedWorkoutInfo().getLocalId());
		}
	};

	/** Receives one result of a save call. */
	private static class Answer<T> implements ResponseCallback<T> {
		T data;
		Integer error;

		public void onDataReceived(T response) {
			data = response;
		}

		public void onDataError(int status) {
			error = status;
		}

		/**
		 * Polls up to ten seconds, then fails with the error status if one came, or with "no
		 * answer" if neither arrived.
		 */
		T await() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (data == null && error == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertNull("error " + error, error);
			assertNotNull("no answer", data);
			// the feedback is posted before the answer
			shadowOf(Looper.getMainLooper()).idle();
			return data;
		}
	}

	private static class SaveAnswer extends Answer<SaveManager.SaveResponse> implements SaveManager.SaveRequestCallback {
	}

	private static class PendingAnswer extends Answer<SaveManager.SavePendingResponse> implements SaveManager.SavePendingRequestCallback {
	}

	@Before
	public void setUp() throws Exception {
		// Nulls the private static field behind getInstance, so setUp's getInstance call builds a
		// new database instead of reusing the last test's.
		Field instance = WorkoutDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = StubServer.start();
		MMFApplication.apiEndpoint = server.getApiEndpoint();
		userId = server.addAccount("ann", "secret");
		UserInfo.setUserName("ann");
		UserInfo.setPassword("secret");
		UserInfo.setIsLoggedIn(true);
		context = RuntimeEnvironment.getApplication();
		saveManager = new SaveManager(context);
		database = WorkoutDatabase.getInstance(context);
	}

	@After
	public void tearDown() {
		server.stop();
		MMFApplication.apiEndpoint = null;
	}

	/**
	 * Builds an unsaved WorkoutInfo for the test account. With a route, it also stores three
	 * points for localId, each 0.001° further north and one second later.
	 */
	private WorkoutInfo workout(long localId, boolean withRoute) {
		WorkoutInfo info = new WorkoutInfo();
		info.setLocalId(localId);
		info.setUserId(userId);
		info.setDate(new Date(T0));
		info.setActivityTypeId(16);
		info.setName("Morning run");
		info.setRouteName("Lake loop");
		info.setTimeTaken(600);
		info.setDistanceMeters(2000.0);
		info.setPrivacy(WorkoutPrivacy.PUBLIC);
		for (int i = 0; withRoute && i < 3; i++) {
			Location location = new Location("gps");
			location.setLatitude(30.27 + i * 0.001);
			location.setLongitude(-97.74);
			// Timestamp T0 + i s, offset i × 1000 ms from the workout start, and the location as
			// the last argument.
			database.addTimeSeries(new TimeSeries(localId, T0 + i * 1000L, i * 1000L, null, null, null, null, null, location));
		}
		return info;
	}

	@Test
	public void saveUploadsRouteAndWorkout() throws Exception {
		// the recording's own local id
		UserInfo.setUserId(String.valueOf(userId));
		// Called after the user id is set; the new id serves both as the workout's local id and,
		// on the server, as its workout_key.
		long localId = SaveManager.updateLocalId();
		SaveAnswer answer = new SaveAnswer();
		// Passes the same credentials the server knows, an empty photo list, and the recorder so
		// that the started and finished feedback can be checked.
		saveManager.createOrUpdateWorkoutInfo(workout(localId, true), "ann", "secret", false, 1, new ArrayList<PhotoInfo>(), recorder, answer);
		SaveManager.SaveResponse response = answer.await();

		assertEquals(SaveManager.Result.SAVED, response.getResult());
		WorkoutInfo saved = database.getWorkoutInfoByLocalId(localId);
		assertTrue(saved.isServerSaved());
		assertEquals(response.getSavedWorkoutInfo().getId(), saved.getId());
		// A successful save leaves no PendingSave behind.
		assertEquals(0, saveManager.getPendingWorkoutCount());

		Map<String, Object> uploaded = server.getWorkouts(userId).get(0);
		assertEquals(saved.getWorkoutId(), uploaded.get("workout_id"));
		// The server keeps the local id as a string in workout_key, and its route_key names the
		// one route, which holds the three stored points.
		assertEquals(String.valueOf(localId), uploaded.get("workout_key"));
		assertEquals(1, server.getRoutes(userId).size());
		assertEquals(server.getRoutes(userId).get(0).key, uploaded.get("route_key"));
		assertEquals(3, server.getRoutes(userId).get(0).points.size());
		// Feedback order: saveStarted first, then saveFinished with SAVED, both for the same local
		// id.
		assertEquals("[started " + localId + ", SAVED " + localId + "]", feedback.toString());
	}

	@Test
	public void refusedSaveStaysPendingAndIsRetried() throws Exception {
		SaveAnswer answer = new SaveAnswer();
		// No server account exists for these credentials yet, so the save is refused as
		// FAILED_SERVER_ERROR. No feedback listener is passed.
		saveManager.createOrUpdateWorkoutInfo(workout(102, false), "bob", "pw", true, 1, null, null, answer);
		assertEquals(SaveManager.Result.FAILED_SERVER_ERROR, answer.await().getResult());

		List<PendingSave> pending = saveManager.getPendingSavesBlocking();
		assertEquals(1, pending.size());
		assertEquals(Long.valueOf(102), pending.get(0).getWorkoutInfo().getLocalId());
		assertTrue(server.getWorkouts(userId).isEmpty());

		// the account appears: the retry scheduled at start-up saves it
		long bob = server.addAccount("bob", "pw");
		// Queues the retry; idling 30 seconds of main-looper time lets it start, and the loop then
		// waits for the background save to clear the pending count.
		new SyncRetryManager().scheduleIfNecessary();
		shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
		long end = System.currentTimeMillis() + 10000;
		while (saveManager.getPendingWorkoutCount() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(0, saveManager.getPendingWorkoutCount());
		// The workout lands under the second account, so the pending save kept and used the
		// credentials it was created with.
		assertEquals("102", server.getWorkouts(bob).get(0).get("workout_key"));
		assertTrue(database.getWorkoutInfoByLocalId(102L).isServerSaved());
	}

	@Test
	public void pendingSaveKeepsNoPasswordAndIsSavedSignedIn() throws Exception {
		// saved while the server cannot be reached
		StubServer away = StubServer.start();
		// The endpoint points at a server that is already stopped, so the request fails at HTTP
		// level and gives FAILED_HTTP_ERROR rather than a server error.
		MMFApplication.apiEndpoint = away.getApiEndpoint();
		away.stop();
		SaveAnswer answer = new SaveAnswer();
		saveManager.createOrUpdateWorkoutInfo(workout(501, false), "ann", "secret", true, 1, null, null, answer);
		assertEquals(SaveManager.Result.FAILED_HTTP_ERROR, answer.await().getResult());
		// The stored pending save keeps the user name but an empty password.
		assertEquals("", saveManager.getPendingSavesBlocking().get(0).getSavePassword());

		MMFApplication.apiEndpoint = server.getApiEndpoint();
		PendingAnswer all = new PendingAnswer();
		// The test account is signed in through UserInfo, and the workout appears under its id, so
		// the pending save succeeds without a stored password.
		saveManager.saveAllPendingWorkouts(all);
		assertEquals(1, all.await().getNumberSaved());
		assertEquals("501", server.getWorkouts(userId).get(0).get("workout_key"));
	}

	@Test
	public void brokenSaveReplyGivesAnError() {
		// The JSON is cut off after "workout_id":, so parsing yields status -1 and no data instead
		// of throwing.
		CreateWorkoutResponse broken = CreateWorkoutResponse.parseData(
				new ByteArrayInputStream("{\"result\":{\"status\":1,\"output\":{\"workout_id\":".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Integer.valueOf(-1), broken.getResultStatus());
		assertNull(broken.getData());
	}

	@Test
	public void updateFromTakesDistanceAndCadence() {
		// Both copies share local id 601; updateFrom must take the source's distance (2000 becomes
		// 5000) and its cadence of 80.
		WorkoutInfo target = workout(601, false);
		assertEquals(2000.0, target.getDistanceMeters(), 1e-6);
		WorkoutInfo source = workout(601, false);
		source.setDistanceMeters(5000.0);
		source.setAvgCadence(80f);
		target.updateFrom(source);
		assertEquals(5000.0, target.getDistanceMeters(), 1e-6);
		assertEquals(Float.valueOf(80f), target.getAvgCadence());
	}

	@Test
	public void pendingSavesListedSavedAndDeleted() throws Exception {
		// Three saves with a wrong password, local ids 201 to 203 and each with a route; every one
		// is refused and stays pending.
		for (long localId = 201; localId <= 203; localId++) {
			SaveAnswer refused = new SaveAnswer();
			saveManager.createOrUpdateWorkoutInfo(workout(localId, true), "ann", "wrong", false, 1, null, null, refused);
			assertEquals(SaveManager.Result.FAILED_SERVER_ERROR, refused.await().getResult());
		}

		// saved one by one with the user's right password
		List<PendingSave> pending = saveManager.getPendingSavesBlocking();
		// The first pending entry is 201, as the feedback below confirms; the correct password is
		// set on that object before it is saved.
		pending.get(0).setSavePassword("secret");
		SaveAnswer one = new SaveAnswer();
		saveManager.savePendingWorkout(pending.get(0), one, recorder);
		assertEquals(SaveManager.Result.SAVED, one.await().getResult());
		assertEquals("[started 201, SAVED 201]", feedback.toString());

		// deleted: the workout and its points go with it
		saveManager.deletePendingSave(pending.get(1));
		long end = System.currentTimeMillis() + 10000;
		while (database.getWorkoutInfoByLocalId(202L) != null) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// One pending save is left: 201 was saved and 202 deleted, leaving 203.
		assertEquals(1, saveManager.getPendingWorkoutCount());
		assertTrue(database.getTimeSeries(202L).isEmpty());

		// save all: the last one still fails and stays
		PendingAnswer all = new PendingAnswer();
		saveManager.saveAllPendingWorkouts(all);
		SaveManager.SavePendingResponse result = all.await();
		// 203 still carries the wrong password, so saving all gives 0 saved and 1 failed, and it
		// remains pending.
		assertEquals(0, result.getNumberSaved());
		assertEquals(1, result.getNumberFailed());
		assertEquals(Long.valueOf(203), saveManager.getPendingSavesBlocking().get(0).getWorkoutInfo().getLocalId());
		// Only 201 reached the server.
		assertEquals(1, server.getWorkouts(userId).size());
	}

	@Test
	public void pendingSaveFoundByItsWorkout() {
		WorkoutInfo first = workout(301, false);
		WorkoutInfo second = workout(302, false);
		database.saveWorkoutInfo(first);
		database.saveWorkoutInfo(second);
		PendingSave pendingSave = new PendingSave();
		pendingSave.setWorkoutInfo(second);
		pendingSave.setSaveUser("ann");
		pendingSave.setSavePassword("secret");
		// Stored after both workouts, with only the second one attached.
		database.savePendingSave(pendingSave);

		// The lookup matches the pending save through its workout; the first workout has none, so
		// its lookup gives null.
		assertEquals(pendingSave.getId(), database.getPendingSaveByWorkoutInfo(second).getId());
		assertNull(database.getPendingSaveByWorkoutInfo(first));
	}

	@Test
	public void savedWorkoutUpdatesTheRowOfItsLocalId() throws Exception {
		database.saveWorkoutInfo(workout(401, false));
		WorkoutInfo fromServer = workout(401, false);
		fromServer.setName("Evening run");
		// Same local id 401 with a new name: the save updates the existing row, leaving one row
		// that holds the new name.
		database.saveWorkoutInfo(fromServer);

		assertEquals("Evening run", database.getWorkoutInfoByLocalId(401L).getName());
		assertEquals(1, database.getWorkoutInfoCount());
	}
}
