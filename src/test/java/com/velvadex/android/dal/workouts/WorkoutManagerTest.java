/*
 * Tests WorkoutManager over a new WorkoutDatabase. Activity types, their parents, icons and
 * METs-speed rows come from the database deployed from a SQL dump. Recent activities begin with a
 * fixed prefill and reorder as activities are used, and route locations are read from time-series
 * rows by offset from the workout start. One test calls SqliteDbDeploy's private deploy method by
 * reflection on an in-memory database, to check that comment lines are skipped and that a
 * statement may span lines. setUp nulls WorkoutDatabase's static instance so that each test builds
 * its own.
 */
package com.velvadex.android.dal.workouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.velvadex.android.dal.SqliteDbDeploy;
import com.velvadex.android.storage.model.WorkoutActivityTypeGroup;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Activity types from the shipped dump and the recorded route of a workout.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutManagerTest {

	private Context context;
	private WorkoutManager workoutManager;

	@Before
	public void setUp() throws Exception {
		// Nulls the private static instance so that the manager built below opens a new database.
		Field instance = WorkoutDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		context = RuntimeEnvironment.getApplication();
		workoutManager = new WorkoutManager(context);
	}

	/**
	 * Keeps list order, so comparing toString() results also checks the order of activities.
	 */
	private static List<Integer> ids(List<WorkoutActivity> activities) {
		List<Integer> ids = new ArrayList<Integer>();
		for (WorkoutActivity activity : activities) {
			ids.add(activity.getActivityId());
		}
		return ids;
	}

	@Test
	public void activityTypesParentsAndMetsFromTheDump() {
		// With nothing chosen yet, the user's activity and the saved id are both 16, whose past
		// verb is "ran" and whose group is RUN.
		WorkoutActivity run = WorkoutManager.getUsersWorkoutActivity(context);
		assertEquals(16, run.getActivityId());
		assertEquals(16, WorkoutManager.getSavedWorkoutActivityId());
		assertEquals("ran", run.getVerbPast());
		assertEquals(WorkoutActivityTypeGroup.RUN, run.getActivityTypeGroup());
		assertTrue(run.getForRoutes());
		// The icon id is expected to be the resource named activity_generic in this package.
		assertEquals(context.getResources().getIdentifier("activity_generic", "drawable", context.getPackageName()), run.getIconResourceId());
		assertTrue(workoutManager.getWorkoutActivityBlocking(11).isCyclingActivity());

		WorkoutActivity treadmill = workoutManager.getWorkoutActivityBlocking(25);
		// 25 has parent 16, the parent lookups by id and by object agree, and 16 itself has no
		// parent, so null comes back.
		assertEquals(Integer.valueOf(16), treadmill.getParentActivityId());
		assertEquals(16, workoutManager.getWorkoutActivityParentBlocking(25).getActivityId());
		assertEquals(16, workoutManager.getWorkoutActivityParentBlocking(treadmill).getActivityId());
		assertNull(workoutManager.getWorkoutActivityParentBlocking(16));

		// a type that cannot record a route is replaced by the default
		WorkoutManager.saveWorkoutActivity(treadmill);
		// 25 was just saved; since it cannot record a route, this call puts the saved id back to
		// 16.
		WorkoutManager.ensureSavedWorkoutActivityForRoutes();
		assertEquals(16, WorkoutManager.getSavedWorkoutActivityId());

		// 16 has five METs rows in strictly increasing speed order, and 71 has none.
		List<MetsSpeedInfo> mets = WorkoutManager.getMetsSpeedByWorkoutActivityType(context, 16);
		assertEquals(5, mets.size());
		for (int i = 1; i < mets.size(); i++) {
			assertTrue(mets.get(i - 1).getSpeed() < mets.get(i).getSpeed());
		}
		assertTrue(WorkoutManager.getMetsSpeedByWorkoutActivityType(context, 71).isEmpty());
		// The full list, taken with false, holds the three prefill types and 25.
		assertTrue(ids(workoutManager.getWorkoutActivitiesBlocking(false)).containsAll(Arrays.asList(16, 11, 9, 25)));
	}

	@Test
	public void dumpWithCommentsAndStatementsOverSeveralLines() throws Exception {
		// Two comment lines and one INSERT split across two lines. Deploy must skip the comments
		// and join the split statement, which the row count of 2 confirms.
		String dump = "-- activity types\nCREATE TABLE t (a INTEGER);\nINSERT INTO t\nVALUES (1);\n-- the second\nINSERT INTO t VALUES (2);\n";
		// A null path opens an in-memory database, so nothing is written to disk.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		Method deploy = SqliteDbDeploy.class.getDeclaredMethod("deploy", SQLiteDatabase.class, InputStreamReader.class);
		deploy.setAccessible(true);
		deploy.invoke(null, db, new InputStreamReader(new ByteArrayInputStream(dump.getBytes("UTF-8")), "UTF-8"));
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "t"));
	}

	@Test
	public void recentActivitiesStartWithThePrefillAndFollowUse() throws Exception {
		// The recent list, taken with true, starts as the prefill 16, 11, 9 in this order.
		assertEquals("[16, 11, 9]", ids(workoutManager.getWorkoutActivitiesBlocking(true)).toString());

		// Updated once by object and once by id. The updates land in the background, so the loop
		// polls until 9 and 36, in either order, are the first two entries, failing after ten
		// seconds.
		workoutManager.updateRecentWorkoutActivity(workoutManager.getWorkoutActivityBlocking(9));
		workoutManager.updateRecentWorkoutActivity(36);
		long end = System.currentTimeMillis() + 10000;
		List<Integer> recent = ids(workoutManager.getWorkoutActivitiesBlocking(true));
		while (!recent.subList(0, 2).containsAll(Arrays.asList(9, 36))) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
			recent = ids(workoutManager.getWorkoutActivitiesBlocking(true));
		}
		// With 9 moved up and 36 added, 16 and 11 follow in their prefill order at positions 2 and
		// 3.
		assertEquals("[16, 11]", recent.subList(2, 4).toString());
	}

	@Test
	public void routeBetweenOffsetsFromTheWorkoutStart() {
		WorkoutDatabase database = WorkoutDatabase.getInstance(context);
		long start = 1700000000000L;
		// Workout 7 gets offsets 2000 to 6000 ms and latitudes 30 to 34; the row at i = 3 (offset
		// 5000) has no location.
		for (int i = 0; i < 5; i++) {
			Location location = new Location("gps");
			location.setLatitude(30 + i);
			location.setLongitude(-97);
			// the first point comes 2 s after the start; one point has no location
			database.addTimeSeries(new TimeSeries(7, start + 2000 + i * 1000L, 2000 + i * 1000L, null, null, 120, null, null, i == 3 ? null : location));
		}
		// Workout 8 has a single point at offset 0, used to check an empty window.
		database.addTimeSeries(new TimeSeries(8, start, 0L, null, null, null, null, null, new Location("gps")));

		assertEquals(5, workoutManager.getTimeSeriesBlocking(7).size());
		// Five time-series rows but four locations, since the row without a location is dropped.
		assertEquals(4, workoutManager.getRouteLocationsBlocking(7).size());
		// Offsets in 7 are 3000 (lat 31), 4000 (lat 32), 5000 (no location) and 6000 (lat 34);
		// only 31 and 32 are expected, which fits a window that includes 3000 and excludes 6000.
		List<Location> part = workoutManager.getRouteLocationsBlocking(7, 3000, 6000);
		assertEquals(2, part.size());
		assertEquals(31, part.get(0).getLatitude(), 1e-9);
		// A location's time is the workout start plus the offset: 1700000000000 + 3000.
		assertEquals(start + 3000, part.get(0).getTime());
		assertEquals(32, part.get(1).getLatitude(), 1e-9);
		// Workout 8's only point, at offset 0, lies outside 1000–2000, so the result is empty.
		assertFalse(workoutManager.getRouteLocationsBlocking(8, 1000, 2000).iterator().hasNext());
	}
}
