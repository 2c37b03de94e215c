package com.velvadex.android.server;

import com.velvadex.android.api.*;
import com.velvadex.android.api.data.*;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.workouts.*;
import com.velvadex.android.storage.UserInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpServerRunTest {
	static String d(ApiRequest.MMFAPIResponse r) {
		Object o = r.getData();
		String s = o == null ? "null" : o.getClass().getSimpleName();
		if (o instanceof RoutesInfo) { s += " n=" + ((RoutesInfo) o).getCount(); for (RouteInfo ri : ((RoutesInfo) o).getRoutes()) s += " [" + ri.getRouteName() + " id=" + ri.getId() + " bm=" + ri.bookmarked + " d=" + ri.distance + "]"; }
		if (o instanceof RouteElevation) s += " n=" + ((RouteElevation) o).getSize() + " failed=" + ((RouteElevation) o).isFailed() + " dist1=" + (((RouteElevation) o).getSize() > 1 ? ((RouteElevation) o).getPoint(1).dist : -1);
		if (o instanceof Result) s += " ok=" + ((Result) o).isSuccessful() + " key=" + ((Result) o).getResultKey() + " err=" + ((Result) o).getErrorMessage();
		if (o instanceof RouteCourses) s += " n=" + ((RouteCourses) o).getCoursesSize() + (((RouteCourses) o).getCoursesSize() > 0 ? " " + ((RouteCourses) o).getCourse(0).getName() : "");
		if (o instanceof CourseLeaders) s += " n=" + ((CourseLeaders) o).getStangingsSize() + " course=" + ((CourseLeaders) o).getCourseInfo().getName() + " rank=" + ((CourseLeaders) o).getUserOverview().getRank() + " lead=" + ((CourseLeaders) o).getLeader(0).getDisplayName();
		if (o instanceof CourseUserHistory) s += " n=" + ((CourseUserHistory) o).getAttempts().size();
		if (o instanceof CourseLocations) s += " n=" + ((CourseLocations) o).getPoints().size();
		if (o instanceof RouteLeaders) s += " " + ((RouteLeaders) o).getLeader(0).getDisplayName() + " " + ((RouteLeaders) o).getLeader(0).getTime();
		if (o instanceof TrackingRouteInfo || o instanceof Boolean || o instanceof AddressInfo) s += " " + o;
		if (o instanceof java.io.InputStream) try { s += " bytes=" + ((java.io.InputStream) o).readAllBytes().length; } catch (Exception e) { s += e; }
		return s + " http=" + r.getHttpCode() + " status=" + r.getServerStatus() + " ex=" + r.getServerException();
	}

	@Test
	public void run() throws Exception {
		StubServer s = StubServer.start();
		MMFApplication.apiEndpoint = s.getApiEndpoint();
		MMFApplication.mowebEndpoint = s.getMowebEndpoint();
		long ann = s.addAccount("ann", "pw1");
		long bob = s.addAccount("bob", "pw2");
		int r = s.addRoute(bob, "Lake loop", new double[][] {{-97.74, 30.27}, {-97.73, 30.28}, {-97.72, 30.27}});
		java.util.Map<String, String> w = new java.util.HashMap<>();
		w.put("route_key", "R" + r); w.put("time_taken", "1500"); w.put("workout_date", "2026-12-01"); w.put("activity_type_id", "16");
		s.addWorkout(bob, w);
		LoginInfo li = new LoginInfo(); li.isLoggedIn = true; li.username = "ann"; li.password = "pw1"; li.userId = "" + ann; li.measurementUnits = "english";
		UserInfo.setLoginInfo(li);
		System.out.println("AUTH " + d(new MMFAPIUser.AuthenticateUser().execute()));
		System.out.println("ROUTES " + d(new MMFAPIRoutes.GetRoutes(RuntimeEnvironment.getApplication(), 30.2, -97.7, 1, MMFAPIRoutes.RouteFilter.NEARBY, null, 0.0, 5.0).execute()));
		System.out.println("BOOKMARK " + d(new MMFAPIRoutes.BookmarkRoute(r, true).execute()));
		System.out.println("BOOKMARKED " + d(new MMFAPIRoutes.GetRoutes(RuntimeEnvironment.getApplication(), MMFAPIRoutes.RouteFilter.BOOKMARKED).execute()));
		System.out.println("SINGLE " + d(new MMFAPIRoutes.GetRoute(RuntimeEnvironment.getApplication(), null, null, r).execute()));
		System.out.println("LEADERS " + d(new MMFAPIRoutes.RouteLeaderboard(r).execute()));
		System.out.println("ELEV " + d(new MMFAPIRoutes.GetRouteElevation("R" + r, r).execute()));
		System.out.println("ELEVIMG " + d(new MMFAPIRoutes.GetRouteElevationGraphic("R" + r).execute()));
		System.out.println("IMG " + d(new MMFAPIRoutes.GetRouteImage("" + r, "R" + r, 50).execute()));
		System.out.println("GEO " + MMFAPIRoutes.getGeoLocationFromServer(new android.location.Location("gps") {{ setLatitude(42.3); setLongitude(-71); }}).city);
		System.out.println("COURSES " + d(new MMFAPICourses.RouteCoursesRequest(r, 50).execute()));
		System.out.println("CLEAD " + d(new MMFAPICourses.LeaderboardRequest(r, 16, 2026, 12).execute()));
		System.out.println("CHIST " + d(new MMFAPICourses.UserHistory(r, 16).execute()));
		System.out.println("CMAP " + d(new MMFAPICourses.LocsAndElevation(r).execute()));
		ApiRequest.MMFAPIResponse init = new MMFAPITracking.InitializeTracking().execute();
		System.out.println("TINIT " + d(init));
		String key = ((TrackingRouteInfo) init.getData()).routeKey;
		System.out.println("TUP " + d(new MMFAPITracking.UploadTrackingPoints(RuntimeEnvironment.getApplication(), key, 0, 1000).execute()));
		System.out.println("TDIS " + d(new MMFAPITracking.DisconnectTracker(key).execute()));
		System.out.println("TRACK " + s.getTrack(key).uploads + " open=" + s.getTrack(key).open);
		WorkoutInfo wi = new WorkoutInfo(); wi.setLocalId(77L); wi.setName("Morning"); wi.setTimeTaken(1400); wi.setDistanceMeters(4828.0); wi.setRouteKey("R" + r); wi.setActivityTypeId(16); wi.setDate(new java.util.Date());
		CreateWorkoutRequest cw = new CreateWorkoutRequest("ann", "pw1", false, wi);
		System.out.println("CREATE " + cw.doRequest() + " " + cw.getHttpResponse().getData().getWorkoutId() + " " + cw.getHttpResponse().getData().getRouteId());
		System.out.println("STORED " + s.getWorkouts(ann));
		WorkoutsList wl = new WorkoutManager(RuntimeEnvironment.getApplication()).getWorkoutListBlocking(ann, 0, 10);
		System.out.println("LIST " + wl.getCount() + " " + wl.getWorkouts().size());
		System.out.println("INFO " + new WorkoutManager(RuntimeEnvironment.getApplication()).getWorkoutInfoBlocking(1005L).getName());
		Thread t = new Thread(() -> {
			com.velvadex.android.dal.user.UserManager um = new com.velvadex.android.dal.user.UserManager();
			um.getUserSummary(ann, new com.velvadex.android.dal.user.UserManager.UserSummaryCallback() {
				public void onDataReceived(com.velvadex.android.dal.user.UserSummary u) { System.out.println("SUMMARY " + u.getUserId() + " " + u.getWeight() + " " + u.getBirthdate()); }
				public void onDataError(int st) { System.out.println("SUMMARY err " + st); } });
			um.getIsUserPremium(new com.velvadex.android.dal.user.UserManager.PremiumDataCallback() {
				public void onDataReceived(com.velvadex.android.dal.user.PremiumInfo u) { System.out.println("PREMIUM " + u.isPremium() + " " + u.getOauthKey()); }
				public void onDataError(int st) { System.out.println("PREMIUM err " + st); } });
			com.velvadex.android.dal.poi.PoiRetriever.PoiServerRequest pr = new com.velvadex.android.dal.poi.PoiRetriever.PoiServerRequest();
			pr.doGetRequest(s.getApiEndpoint().replace("api_mmf/3.1/", "regions/geonames.json?lat=30&lon=-97&distance=1000&fclass=M&fcode=MT&fcode=PK"));
			System.out.println("POI " + pr.getHttpResponse().getPoiList().size() + " " + pr.getHttpResponse().getPoiList().get(1).getName());
			new com.velvadex.android.dal.settings.version.VersionStatusManager().getVersionData(s.getVersionStatusUrl(), new com.velvadex.android.dal.settings.version.VersionStatusManager.VersionStatusDataCallback() {
				public void onDataReceived(com.velvadex.android.dal.settings.version.VersionStatusData u) { System.out.println("VERSION " + u.getVersion().getMinVersion() + " " + u.getVersion().getUpdateDate()); }
				public void onDataError(int st) { System.out.println("VERSION err " + st); } });
		});
		t.start(); t.join();
		li.password = "bad"; UserInfo.setLoginInfo(li);
		System.out.println("AUTHBAD " + d(new MMFAPIUser.AuthenticateUser().execute()));
		System.out.println("ROUTESBAD " + d(new MMFAPIRoutes.GetRoutes(RuntimeEnvironment.getApplication(), MMFAPIRoutes.RouteFilter.MY_ROUTES).execute()));
		s.stop();
	}
}
