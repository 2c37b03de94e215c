/*
 * Runs the course API requests against a stub server and checks the parsed reply objects. The stub
 * is seeded with two accounts, one route and three workouts on that route. setUp points the app's
 * static endpoints at the stub and logs in as the first account. tearDown stops the server and
 * clears the endpoints.
 */
package com.velvadex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvadex.android.api.ApiRequest.MMFAPIResponse;
import com.velvadex.android.api.data.CourseLeaders;
import com.velvadex.android.api.data.CourseLocations;
import com.velvadex.android.api.data.CourseUserHistory;
import com.velvadex.android.api.data.RouteCourses;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.server.StubServer;
import com.velvadex.android.storage.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMFAPICoursesTest {
	private StubServer server;
	private int courseId;
	private String routeKey;

	@Before
	public void setUp() {
		server = StubServer.start();
		// The requests below reach the stub through these static endpoints.
		MMFApplication.apiEndpoint = server.getApiEndpoint();
		MMFApplication.mowebEndpoint = server.getMowebEndpoint();
		long ann = server.addAccount("ann", "secret");
		long bob = server.addAccount("bob", "pw");
		UserInfo.setUserName("ann");
		UserInfo.setPassword("secret");
		UserInfo.setIsLoggedIn(true);
		// The route id returned here serves as the course id, and the route's key links the
		// workouts to it.
		courseId = server.addRoute(ann, "Hill Climb", new double[][] {{-97.74, 30.27}, {-97.74, 30.28}, {-97.73, 30.28}});
		routeKey = server.getRoutes(ann).get(0).key;
		// Three attempts on the route: two by the logged-in account (1200 s, then 900 s) and one
		// by the other account (1000 s), all with activity type 16.
		addWorkout(ann, "2026-03-05", "1200");
		addWorkout(bob, "2026-03-09", "1000");
		addWorkout(ann, "2026-04-01", "900");
	}

	private void addWorkout(long user, String date, String seconds) {
		Map<String, String> workout = new HashMap<String, String>();
		workout.put("route_key", routeKey);
		workout.put("workout_date", date);
		workout.put("time_taken", seconds);
		workout.put("activity_type_id", "16");
		server.addWorkout(user, workout);
	}

	@After
	public void tearDown() {
		server.stop();
		// Clearing the statics keeps later tests from reaching this stopped server.
		MMFApplication.apiEndpoint = null;
		MMFApplication.mowebEndpoint = null;
	}

	@Test
	public void courseReplies() {
		// These arguments leave out the 900 s run, so the other account leads at 1000 s and the
		// logged-in account ranks 2 with a best of 1200 s.
		MMFAPIResponse response = new MMFAPICourses.LeaderboardRequest(courseId, 16, 2026, 3).execute();
		assertEquals(200, response.getHttpCode());
		CourseLeaders leaders = (CourseLeaders) response.getData();
		assertEquals("Hill Climb", leaders.getCourseInfo().getName());
		assertEquals(2, leaders.getStandingsSize());
		assertEquals("bob", leaders.getLeader(0).getDisplayName());
		assertEquals(1000, leaders.getLeader(0).getDuration());
		assertEquals(Integer.valueOf(2), leaders.getUserOverview().getRank());
		assertEquals(Integer.valueOf(1200), leaders.getUserOverview().getBestTime());

		// The history holds both of the logged-in account's attempts, newest first.
		CourseUserHistory history = (CourseUserHistory) new MMFAPICourses.UserHistory(courseId, 16).execute().getData();
		assertEquals(2, history.getAttempts().size());
		assertEquals("2026-04-01", history.getAttempts().get(0).date);
		assertEquals(900, history.getAttempts().get(0).duration);

		CourseLocations locations = (CourseLocations) new MMFAPICourses.LocsAndElevation(courseId).execute().getData();
		assertEquals(courseId, locations.getCourseId());
		// The reply has one point per route coordinate, in the same order.
		assertEquals(3, locations.getPoints().size());
		assertEquals(-97.73, locations.getPoints().get(2).lon, 1e-9);

		RouteCourses courses = (RouteCourses) new MMFAPICourses.RouteCoursesRequest(courseId, 50).execute().getData();
		assertEquals(1, courses.getCoursesSize());
		assertEquals(courseId, courses.getCourse(0).getId());
	}

	@Test
	public void unknownCourse() {
		// An id with no course gives HTTP 400 and no data, and the history request reports server
		// status 0.
		MMFAPIResponse response = new MMFAPICourses.LeaderboardRequest(1, 16, 2026, 3).execute();
		assertEquals(400, response.getHttpCode());
		assertNull(response.getData());
		response = new MMFAPICourses.UserHistory(1, 16).execute();
		assertEquals(0, response.getServerStatus());
		assertNull(response.getData());
	}
}
