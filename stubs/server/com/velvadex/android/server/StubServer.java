// Stands in for the app's web API (api_mmf 3.1, the live tracker), its mobile web pages and JSON
// (/mobile), the version-status host and the points-of-interest host: one in-memory HTTP server on
// the loopback, for runs and tests. It keeps accounts, workouts, routes, bookmarks and tracking
// sessions and computes each answer from the request.
package com.velvadex.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

	private static final String API = "/api_mmf/3.1/";
	private static final String MOBILE = "/mobile/";
	private static final String VERSION_PATH = "/mobile/version_status.json";
	private static final String APP_SCHEME = "com.velvadex.android";
	private static final double METERS_PER_MILE = 1609.344;
	// request parameters that are not workout fields
	private static final Set<String> NOT_WORKOUT_FIELDS = new HashSet<String>(Arrays.asList(
			"app_info", "consumer_key", "u", "p", "format", "noautotrack", "is_manual", "privacy_setting"));
	private static final Set<String> MOBILE_CALLS = new HashSet<String>(Arrays.asList("routes/user_routes.html",
			"routes/bookmark", "routes/leaderboard.html", "courses.json", "courses/leaderboard.json",
			"courses/user_history.json", "courses/map.json"));
	// a few places for the reverse geocoder: name, state, zip, country code, lat, lng
	private static final String[][] PLACES = {
			{"Austin", "TX", "78701", "US", "30.27", "-97.74"},
			{"Denver", "CO", "80202", "US", "39.74", "-104.99"},
			{"Boston", "MA", "02108", "US", "42.36", "-71.06"},
			{"London", "", "EC1A", "GB", "51.51", "-0.13"}};
	// point-of-interest types: feature code, name
	private static final String[][] POI_TYPES = {
			{"MT", "Mountain"}, {"PK", "Peak"}, {"HLL", "Hill"}, {"PASS", "Pass"}, {"VAL", "Valley"}};

	public static class Account {
		public long id;
		public String user, password, key;
		public String sex = "M", birthdate = "1980-01-01", units = "english";
		public double weightLbs = 170, heightIn = 70;
		// unpaid unless a test's own call says otherwise
		public boolean premium;
		final Set<Integer> bookmarks = new HashSet<Integer>();
	}

	public static class Route {
		public int id;
		public long userId;
		public String key, name, city, state, country;
		public int type, privacy;
		// each point: lon, lat, flag, unix seconds
		public final List<double[]> points = new ArrayList<double[]>();
	}

	public static class Track {
		public String key;
		public long userId;
		public boolean open = true;
		// each upload as sent
		public final List<String> uploads = new ArrayList<String>();
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<Account> accounts = new ArrayList<Account>();
	private final List<Map<String, Object>> workouts = new ArrayList<Map<String, Object>>();
	private final List<Route> routes = new ArrayList<Route>();
	private final Map<String, Track> tracks = new LinkedHashMap<String, Track>();
	private long nextId = 1000;
	private String versionStatus;

	private StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	public static StubServer start() {
		try {
			return new StubServer();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private String base() {
		return "http://127.0.0.1:" + getPort();
	}

	public String getApiEndpoint() {
		return base() + API;
	}

	public String getMowebEndpoint() {
		return base() + "/mobile";
	}

	public String getPoiEndpoint() {
		return base();
	}

	public String getVersionStatusUrl() {
		return base() + VERSION_PATH;
	}

	// ---- seeding and reading what was stored

	public synchronized long addAccount(String user, String password) {
		Account a = new Account();
		a.id = nextId++;
		a.user = user;
		a.password = password;
		a.key = Long.toHexString((user + ":" + a.id).hashCode() & 0xffffffffL);
		accounts.add(a);
		return a.id;
	}

	public synchronized void setPremium(long userId, boolean premium) {
		account(userId).premium = premium;
	}

	public synchronized void setVersionStatus(String json) {
		versionStatus = json;
	}

	/** Adds a route of the given account through the given lon/lat points; returns its id. */
	public synchronized int addRoute(long userId, String name, double[][] lonLat) {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < lonLat.length; i++) {
			data.append(lonLat[i][0]).append(',').append(lonLat[i][1]).append(",0,").append(i).append('|');
		}
		Map<String, String> q = new LinkedHashMap<String, String>();
		q.put("route_name", name);
		q.put("route_data", data.toString());
		q.put("privacy_setting", "3");
		return createRoute(account(userId), q).id;
	}

	/** Stores a workout of the given account from workout fields (the API's names); returns its id. */
	public synchronized long addWorkout(long userId, Map<String, String> fields) {
		return (Long) saveWorkout(account(userId), fields, null).get("workout_id");
	}

	public synchronized List<Map<String, Object>> getWorkouts(long userId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> w : workouts) {
			if (w.get("user_id").equals(userId)) {
				list.add(w);
			}
		}
		return list;
	}

	public synchronized List<Route> getRoutes(long userId) {
		List<Route> list = new ArrayList<Route>();
		for (Route r : routes) {
			if (r.userId == userId) {
				list.add(r);
			}
		}
		return list;
	}

	public synchronized Track getTrack(String key) {
		return tracks.get(key);
	}

	private Account account(long id) {
		for (Account a : accounts) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	// ---- dispatch

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		// the API and its mobile JSON encode in ISO-8859-1, the web pages in UTF-8
		boolean api = (query != null && query.contains("app_info=")) || body.contains("app_info=");
		Map<String, String> q = parse(query, api);
		q.putAll(parse(body, api));
		synchronized (this) {
			if (path.startsWith(API)) {
				api(ex, path.substring(API.length()), q);
			} else if (path.equals(VERSION_PATH)) {
				json(ex, versionStatus != null ? versionStatus : defaultVersionStatus());
			} else if (path.startsWith(MOBILE)) {
				mobile(ex, path.substring(MOBILE.length()), q);
			} else if (path.equals("/regions/geonames.json")) {
				json(ex, toJson(obj("poiResponse", obj("items", pois(q), "errors", new ArrayList<Object>()))));
			} else if (path.equals("/regions/geonames/type.json")) {
				json(ex, toJson(obj("poiResponse", obj("items", poiTypes(q), "errors", new ArrayList<Object>()))));
			} else {
				notFound(ex);
			}
		}
	}

	private void api(HttpExchange ex, String method, Map<String, String> q) throws IOException {
		Account a = login(q);
		if (a == null) {
			json(ex, toJson(obj("result", failure("Invalid User"))));
			return;
		}
		Object output;
		switch (method) {
			case "users/user_summary":
				output = obj("user_id", a.id, "username", a.user, "sex", a.sex, "birthdate", a.birthdate,
						"weight", a.weightLbs, "height", a.heightIn);
				break;
			case "users/authenticate_user":
				output = obj("user_id", a.id, "username", a.user);
				break;
			case "users/premium_status":
				output = obj("premium", a.premium, "oauth_key", a.key);
				break;
			case "workouts/create_workout":
				output = saveWorkout(a, q, null);
				break;
			case "workouts/edit_workout":
				Map<String, Object> old = null;
				for (Map<String, Object> w : getWorkouts(a.id)) {
					if (String.valueOf(w.get("workout_key")).equals(q.get("workout_key"))) {
						old = w;
					}
				}
				if (old == null) {
					json(ex, toJson(obj("result", failure("Workout not found"))));
					return;
				}
				output = saveWorkout(a, q, old);
				break;
			case "workouts/get_workouts":
				// newest first
				List<Map<String, Object>> list = getWorkouts(a.id);
				Collections.reverse(list);
				int start = (int) num(q.get("start_record"), 0);
				int limit = (int) num(q.get("limit"), list.size());
				output = obj("count", list.size(),
						"workouts", list.subList(Math.min(start, list.size()), Math.min(start + limit, list.size())));
				break;
			case "workouts/get_workout":
			case "workouts/assign_photos":
				Map<String, Object> found = null;
				for (Map<String, Object> w : getWorkouts(a.id)) {
					if (String.valueOf(w.get("workout_id")).equals(q.get("workout_id"))) {
						found = w;
					}
				}
				if (found == null) {
					json(ex, toJson(obj("result", failure("Workout not found"))));
					return;
				}
				if (q.containsKey("photos")) {
					found.put("photos", Arrays.asList(q.get("photos").split(",")));
				}
				output = found;
				break;
			case "routes/create_route":
				output = obj("route_key", createRoute(a, q).key);
				break;
			case "routes/view_route_elevation":
				Route r = route(q);
				if (r == null) {
					notFound(ex);
				} else if ("1".equals(q.get("json_flag"))) {
					json(ex, toJson(elevation(r)));
				} else {
					send(ex, 200, "image/png", png(r, (int) num(q.get("width"), 300), (int) num(q.get("height"), 100), true));
				}
				return;
			case "routes/view_route_image":
				r = route(q);
				if (r == null) {
					notFound(ex);
				} else {
					send(ex, 200, "image/png", png(r, (int) num(q.get("width"), 100), (int) num(q.get("height"), 100), false));
				}
				return;
			case "geocode/get_location":
				output = obj("geocoded_address", geocode(num(q.get("lat"), 0), num(q.get("lng"), 0)));
				break;
			case "tracker/initialize_tracking":
				Track t = new Track();
				t.key = "T" + (nextId++);
				t.userId = a.id;
				tracks.put(t.key, t);
				output = obj("route_key", t.key);
				break;
			case "tracker/upload_tracking_points":
			case "tracker/disconnect_tracker":
				t = tracks.get(q.get("route_key"));
				if (t == null || t.userId != a.id || !t.open) {
					json(ex, toJson(obj("result", failure("Unknown tracking session"))));
					return;
				}
				if (method.endsWith("points")) {
					t.uploads.add(q.get("route_data"));
				} else {
					t.open = false;
				}
				output = obj("route_key", t.key, "uploads", t.uploads.size());
				break;
			default:
				notFound(ex);
				return;
		}
		json(ex, toJson(obj("result", obj("output", output, "status", 1, "errors", new ArrayList<Object>()))));
	}

	private void mobile(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		if (path.equals("registration.html") || path.equals("min-registration.html")) {
			html(ex, signIn(path, q));
			return;
		}
		Account a = login(q);
		if (path.endsWith(".html") && !path.startsWith("routes/") || path.equals("routes/routes.html")) {
			html(ex, page(path, a));
			return;
		}
		String[] parts = path.split("/");
		String call = parts.length == 3 && parts[0].equals("courses") ? "courses/" + parts[2] : path;
		if (a == null && MOBILE_CALLS.contains(call)) {
			json(ex, toJson(failure("Invalid User")));
			return;
		}
		Route r;
		switch (call) {
			case "routes/user_routes.html":
				json(ex, toJson(obj("routes", userRoutes(a, q))));
				return;
			case "routes/bookmark":
				r = routeById((int) num(q.get("object_id"), 0));
				if (r != null && "1".equals(q.get("content_type"))) {
					if ("1".equals(q.get("unset"))) {
						a.bookmarks.remove(r.id);
					} else {
						a.bookmarks.add(r.id);
					}
				}
				json(ex, toJson(obj("status", r != null ? 1 : 0)));
				return;
			case "routes/leaderboard.html":
				r = routeById((int) num(q.get("id"), 0));
				if (r == null) {
					notFound(ex);
					return;
				}
				List<Object> rows = new ArrayList<Object>();
				// workout times carry no zone; the app reads such times as US Central
				for (Map<String, Object> w : courseWorkouts(r, q)) {
					Account u = account((Long) w.get("user_id"));
					rows.add(obj("date_tz", w.get("workout_date") + " " + w.getOrDefault("workout_start_time", "00:00:00") + "-06:00",
							"avg_pace", num(String.valueOf(w.get("time_taken")), 0) / 60 / miles(r), "time_taken", w.get("time_taken"),
							"user", obj("first_name", u.user, "last_name", "", "username", u.user, "id", u.id)));
				}
				json(ex, toJson(obj("route", r.name, "workouts", rows)));
				return;
			case "courses.json":
				Object id = q.get("workout_id");
				List<Object> courses = new ArrayList<Object>();
				r = routeById((int) num(q.get("route_id"), 0));
				for (Map<String, Object> w : workouts) {
					if (String.valueOf(w.get("workout_id")).equals(id)) {
						r = routeById((int) num(String.valueOf(w.get("route_id")), 0));
					}
				}
				if (r != null) {
					courses.add(obj("id", r.id, "name", r.name));
				}
				json(ex, toJson(obj("errors", new ArrayList<Object>(), "output", obj("courses", courses))));
				return;
			case "courses/leaderboard.json":
			case "courses/user_history.json":
			case "courses/map.json":
				r = routeById((int) num(parts[1], 0));
				if (r == null) {
					json(ex, toJson(failure("No such course")));
					return;
				}
				Object output = path.endsWith("leaderboard.json") ? leaderboard(r, a, q)
						: path.endsWith("map.json") ? obj("points", elevation(r)) : obj("attempts", history(r, a, q));
				json(ex, toJson(obj("output", output, "status", 1, "errors", new ArrayList<Object>())));
				return;
			default:
				notFound(ex);
		}
	}

	// ---- accounts and sign-in

	private Account login(Map<String, String> q) {
		for (Account a : accounts) {
			if (a.user.equals(q.get("u")) && a.password.equals(q.get("p"))) {
				return a;
			}
		}
		return null;
	}

	private String signIn(String path, Map<String, String> q) {
		String user = q.containsKey("username") ? q.get("username") : "";
		if (q.containsKey("password")) {
			Map<String, String> up = new LinkedHashMap<String, String>();
			up.put("u", user);
			up.put("p", q.get("password"));
			Account a = login(up);
			if (a != null) {
				int age = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()))
						- Integer.parseInt(a.birthdate.substring(0, 4));
				String link = APP_SCHEME + ":login?username=" + enc(a.user) + "&password=" + enc(a.password)
						+ "&userId=" + a.id + "&userKey=" + enc(a.key) + "&age=" + age + "&sex=" + a.sex
						+ "&measurementUnits=" + a.units;
				return "<h1>Signed in</h1><p><a id=\"login\" href=\"" + link + "\">Continue</a></p>"
						+ "<script>location.href=document.getElementById('login').href;</script>";
			}
		}
		String error = q.containsKey("password") ? "<p class=\"error\">Invalid User</p>"
				: "y".equals(q.get("authfailure")) ? "<p class=\"error\">Please sign in again.</p>" : "";
		return "<h1>Sign in</h1>" + error + "<form method=\"get\" action=\"" + path.substring(path.lastIndexOf('/') + 1)
				+ "\"><p>User name <input name=\"username\" value=\"" + esc(user) + "\"></p>"
				+ "<p>Password <input name=\"password\" type=\"password\"></p><p><input type=\"submit\" value=\"Sign in\"></p></form>";
	}

	private String page(String path, Account a) {
		String name = path.replaceAll(".*/", "").replace(".html", "").replace('_', ' ').replace('-', ' ');
		return "<h1>" + esc(name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1)) + "</h1><p>"
				+ (a != null ? "Signed in as " + esc(a.user) : "Not signed in") + "</p>"
				+ "<p><a href=\"mailto:support@velvadex.example\">Contact support</a></p>"
				+ "<p><a href=\"market://details?id=com.velvadex.android\">Rate the app</a></p>";
	}

	// ---- workouts

	private Map<String, Object> saveWorkout(Account a, Map<String, String> q, Map<String, Object> w) {
		if (w == null) {
			w = new LinkedHashMap<String, Object>();
			w.put("workout_id", nextId++);
			w.put("user_id", a.id);
			w.put("created_date", utc(new Date()));
			workouts.add(w);
		}
		for (Map.Entry<String, String> e : q.entrySet()) {
			if (!NOT_WORKOUT_FIELDS.contains(e.getKey())) {
				w.put(e.getKey(), e.getValue());
			}
		}
		if (q.containsKey("privacy_setting")) {
			w.put("workout_privacy_setting", (int) num(q.get("privacy_setting"), 0));
		}
		for (Route r : routes) {
			if (r.key.equals(w.get("route_key"))) {
				w.put("route_id", r.id);
				w.put("route_name", r.name);
			}
		}
		return w;
	}

	// the workouts on a route, of the requested activity type, year and month, fastest first
	private List<Map<String, Object>> courseWorkouts(Route r, Map<String, String> q) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String month = q.containsKey("year") ? String.format(Locale.US, "%04d-%02d", (int) num(q.get("year"), 0),
				(int) num(q.get("month"), 0)) : "";
		for (Map<String, Object> w : workouts) {
			if (String.valueOf(r.id).equals(String.valueOf(w.get("route_id"))) && String.valueOf(w.get("workout_date")).startsWith(month)
					&& (num(q.get("activity_type_id"), 0) == 0 || String.valueOf(w.get("activity_type_id")).equals(q.get("activity_type_id")))) {
				list.add(w);
			}
		}
		list.sort((x, y) -> Double.compare(num(String.valueOf(x.get("time_taken")), 0), num(String.valueOf(y.get("time_taken")), 0)));
		return list;
	}

	// ---- routes and courses

	private Route createRoute(Account a, Map<String, String> q) {
		Route r = new Route();
		r.id = (int) nextId++;
		r.key = "R" + r.id;
		r.userId = a.id;
		r.name = q.get("route_name");
		r.type = (int) num(q.get("route_type_id"), 1);
		r.privacy = (int) num(q.get("privacy_setting"), 0);
		r.city = q.get("city");
		r.state = q.get("state");
		r.country = q.get("country");
		for (String p : String.valueOf(q.get("route_data")).split("\\|")) {
			String[] f = p.split(",");
			if (f.length == 4) {
				r.points.add(new double[] {num(f[0], 0), num(f[1], 0), num(f[2], 0), num(f[3], 0)});
			}
		}
		routes.add(r);
		return r;
	}

	private Route routeById(int id) {
		for (Route r : routes) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	private Route route(Map<String, String> q) {
		for (Route r : routes) {
			if (String.valueOf(r.id).equals(q.get("route_id")) || r.key.equals(q.get("route_key"))) {
				return r;
			}
		}
		return null;
	}

	private static double meters(double[] a, double[] b) {
		double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static double miles(Route r) {
		double m = 0;
		for (int i = 1; i < r.points.size(); i++) {
			m += meters(r.points.get(i - 1), r.points.get(i));
		}
		return m / METERS_PER_MILE;
	}

	// the route's points with their distance from the start; the stand-in knows no terrain, so the
	// elevation is 0 m throughout
	private static List<Object> elevation(Route r) {
		List<Object> list = new ArrayList<Object>();
		double d = 0;
		for (int i = 0; i < r.points.size(); i++) {
			double[] p = r.points.get(i);
			d += i > 0 ? meters(r.points.get(i - 1), p) : 0;
			list.add(obj("lat", p[1], "lng", p[0], "distance", d, "type", (int) p[2], "elevation", 0.0, "F1", 0.0,
					"running_ascent", 0.0, "running_descent", 0.0));
		}
		return list;
	}

	private List<Object> userRoutes(Account a, Map<String, String> q) {
		String category = q.containsKey("category") ? q.get("category") : "nearby";
		double[] here = {num(q.get("long"), 0), num(q.get("lat"), 0)};
		List<Object> list = new ArrayList<Object>();
		for (Route r : routes) {
			double miles = miles(r);
			boolean match = category.equals("my_routes") ? r.userId == a.id
					: category.equals("bookmarked") ? a.bookmarks.contains(r.id)
					: category.equals("single") ? String.valueOf(r.id).equals(q.get("route_id"))
					: r.userId == a.id || r.privacy == 3;
			if (match && (!q.containsKey("route_type") || String.valueOf(r.type).equals(q.get("route_type")))
					&& miles >= num(q.get("start_distance"), 0) && miles <= num(q.get("end_distance"), Double.MAX_VALUE)
					&& list.size() < num(q.get("limit"), 20)) {
				double[] start = r.points.isEmpty() ? here : r.points.get(0);
				Object activity = null;
				for (Map<String, Object> w : workouts) {
					activity = String.valueOf(r.id).equals(String.valueOf(w.get("route_id"))) ? w.get("activity_type_id") : activity;
				}
				list.add(obj("name", r.name, "id", r.id, "key", r.key, "city", r.city, "state", r.state,
						"distance", miles, "distance_away", q.containsKey("lat") ? meters(here, start) / METERS_PER_MILE : 0,
						"bookmarked", a.bookmarks.contains(r.id) ? 1 : 0, "start_point_latitude", start[1],
						"start_point_longitude", start[0], "activity_type", obj("id", activity),
						"climb_stats", obj("ascent", 0, "descent", 0, "min", 0, "max", 0)));
			}
		}
		return list;
	}

	private Map<String, Object> leaderboard(Route r, Account a, Map<String, String> q) {
		List<Object> entries = new ArrayList<Object>();
		Set<Object> seen = new HashSet<Object>();
		Map<String, Object> mine = obj("num_entries", 0);
		double best = 0;
		for (Map<String, Object> w : courseWorkouts(r, q)) {
			if (seen.add(w.get("user_id"))) {
				double time = num(String.valueOf(w.get("time_taken")), 1);
				best = best == 0 ? time : best;
				Account u = account((Long) w.get("user_id"));
				Map<String, Object> e = obj("rank", seen.size(), "duration", time, "points", Math.round(100 * best / time),
						"average_pace", time / 60 / miles(r), "average_speed", miles(r) * 3600 / time,
						"user", obj("id", u.id, "display_name", u.user, "sex", u.sex, "profile_pic_url", ""));
				entries.add(e);
				if (u == a) {
					mine.put("rank", e.get("rank"));
					mine.put("points", e.get("points"));
					mine.put("best_time", time);
				}
			}
			if (w.get("user_id").equals(a.id)) {
				mine.put("num_entries", (Integer) mine.get("num_entries") + 1);
			}
		}
		return obj("course_info", obj("id", r.id, "name", r.name), "user_overview", mine, "standings", obj("entries", entries));
	}

	private List<Object> history(Route r, Account a, Map<String, String> q) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> w : courseWorkouts(r, q)) {
			if (w.get("user_id").equals(a.id)) {
				list.add(obj("date", w.get("workout_date"), "duration", w.get("time_taken")));
			}
		}
		return list;
	}

	// draws the route's track (or, for the elevation chart, its flat profile) into a PNG
	private static byte[] png(Route r, int width, int height, boolean profile) throws IOException {
		BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLUE);
		g.setStroke(new BasicStroke(2));
		if (profile) {
			g.drawLine(0, height * 3 / 4, width, height * 3 / 4);
		} else if (!r.points.isEmpty()) {
			double minX = 180, maxX = -180, minY = 90, maxY = -90;
			for (double[] p : r.points) {
				minX = Math.min(minX, p[0]);
				maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]);
				maxY = Math.max(maxY, p[1]);
			}
			double scale = Math.min((width - 4) / Math.max(maxX - minX, 1e-9), (height - 4) / Math.max(maxY - minY, 1e-9));
			for (int i = 1; i < r.points.size(); i++) {
				double[] a = r.points.get(i - 1), b = r.points.get(i);
				g.drawLine(2 + (int) ((a[0] - minX) * scale), height - 2 - (int) ((a[1] - minY) * scale),
						2 + (int) ((b[0] - minX) * scale), height - 2 - (int) ((b[1] - minY) * scale));
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- places

	private static Map<String, Object> geocode(double lat, double lng) {
		String[] best = PLACES[0];
		for (String[] p : PLACES) {
			if (Math.hypot(lat - num(p[4], 0), lng - num(p[5], 0)) < Math.hypot(lat - num(best[4], 0), lng - num(best[5], 0))) {
				best = p;
			}
		}
		return obj("City", best[0], "State", best[1], "Zip", best[2], "CountryCode", best[3]);
	}

	// one point of interest per requested feature code, half the search distance north of the location
	private static List<Object> pois(Map<String, String> q) {
		List<Object> list = new ArrayList<Object>();
		double lat = num(q.get("lat"), 0) + num(q.get("distance"), 0) / 2 / 111320;
		for (Object t : poiTypes(q)) {
			Map<?, ?> type = (Map<?, ?>) t;
			list.add(obj("name", type.get("name") + " 1", "fcode", type.get("fcode"), "fclass", q.get("fclass"),
					"lat", lat, "lng", num(q.get("lon"), 0), "distance", num(q.get("distance"), 0) / 2));
		}
		return list;
	}

	private static List<Object> poiTypes(Map<String, String> q) {
		List<Object> list = new ArrayList<Object>();
		List<String> codes = Arrays.asList(String.valueOf(q.get("fcode")).split(","));
		for (String[] t : POI_TYPES) {
			if (q.containsKey("app_code") || codes.contains(t[0])) {
				list.add(obj("fcode", t[0], "name", t[1]));
			}
		}
		return list;
	}

	// ---- formats

	private static String defaultVersionStatus() {
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		return toJson(obj("result", obj("status", 1, "errors", new ArrayList<Object>(), "output",
				obj("version", obj("min_version", "0.0.0", "preferred_version", "0.0.0", "update_date", today)))));
	}

	private static Map<String, Object> failure(String error) {
		return obj("status", 0, "errors", Arrays.asList(error));
	}

	private static String utc(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static String toJson(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sb.length() == 0 ? "{" : ",").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
			}
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		} else if (o instanceof List) {
			for (Object e : (List<?>) o) {
				sb.append(sb.length() == 0 ? "[" : ",").append(toJson(e));
			}
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		} else if (o instanceof Number) {
			return Double.isFinite(((Number) o).doubleValue()) ? String.valueOf(o) : "0";
		} else if (o instanceof Boolean || o == null) {
			return String.valueOf(o);
		}
		for (char c : o.toString().toCharArray()) {
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return "\"" + sb + "\"";
	}

	private static double num(String s, double otherwise) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	// repeated keys (fcode) are joined with commas
	private static Map<String, String> parse(String s, boolean latin1) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				String k = URLDecoder.decode(kv[0], latin1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
				String v = kv.length > 1 ? URLDecoder.decode(kv[1], latin1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8) : "";
				m.put(k, m.containsKey(k) ? m.get(k) + "," + v : v);
			}
		}
		return m;
	}

	private static void json(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
				+ body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
