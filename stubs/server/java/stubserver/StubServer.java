/*
 * StubServer: the replacement of the app's servers for local runs and tests, answering the requests
 * that the app's code makes as its servers would. It listens on 127.0.0.1, ports 80 and 5984, answers
 * by path whatever the host, and works from its data files in stubs/server/data: channels.json,
 * pois.json, categories.json, users.json, update.json and the static files under www/. Plain JDK only
 * (com.sun.net.httpserver, javax.imageio). System property stubserver.tokenLifetime, read at start,
 * sets how many seconds a login token lives (default one day).
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The app's servers in one process. Users registered, tokens issued, purchases and events live in
 * memory until the process ends; the data files are read once at start.
 *
 * How the channel filter parameters of /PhoneGetPOIs map onto the POI data: a POI's server-only
 * "filterData" object holds its value under the parameter's own name.
 * SEARCHBOX, SEARCHBOX_n: the text is looked for (any case) in title, line2, line3 and line4.
 * RADIOLIST*: the POI's value must equal the selected option id ("" selects all).
 * CUSTOM_SLIDER, CUSTOM_SLIDER_n: the POI's number must be at most the slider value.
 * CHECKBOXLIST (",id1,id2"): the POI's list must hold every ticked id.
 * radius (a fixed RANGE_SLIDER): POIs farther than that many metres are left out; with no radius
 * (flexible channels) the server uses DEFAULT_RADIUS and says so in the reply.
 */
public class StubServer {

	private static final int CHANNEL_PAGE = 4;
	private static final int POI_PAGE = 5;
	private static final int SPOTLIGHT_PAGE = 5;
	private static final int DEFAULT_RADIUS = 3000;
	private static final Set<String> SERVER_KEYS = new HashSet<String>(Arrays.asList(
			"categoryId", "featured", "popularity", "developer", "filterData", "tags", "password", "purchases"));

	/** A login: its user, phone and end of life; displaced once the user logs in on another phone. */
	private static class Session {
		Map<String, Object> user;
		String phoneId;
		long expires;
		boolean displaced;
	}

	/** One answer: status, type and body, and any extra headers. */
	private static class Reply {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final File mData;
	private final List<Map<String, Object>> mChannels;
	private final Map<String, Object> mPois;
	private final List<Map<String, Object>> mCategories;
	private final List<Map<String, Object>> mUsers;
	private final Map<String, Session> mSessions = new LinkedHashMap<String, Session>();
	private final Set<String> mWebLogins = new HashSet<String>();
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	private final List<HttpServer> mServers = new ArrayList<HttpServer>();
	private final long mTokenLifetime = Long.getLong("stubserver.tokenLifetime", 24 * 3600) * 1000;
	private ExecutorService mExecutor;

	@SuppressWarnings("unchecked")
	private StubServer(File data) throws IOException {
		mData = data;
		mChannels = (List<Map<String, Object>>) Json.parse(read("channels.json"));
		mPois = (Map<String, Object>) Json.parse(read("pois.json"));
		mCategories = (List<Map<String, Object>>) Json.parse(read("categories.json"));
		mUsers = (List<Map<String, Object>>) Json.parse(read("users.json"));
	}

	/** Loads the data and listens on 127.0.0.1 ports 80 and 5984. */
	public static StubServer start() {
		try {
			StubServer server = new StubServer(new File("stubs/server/data"));
			server.mExecutor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			});
			for (int port : new int[] { 80, 5984 }) {
				HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
				http.createContext("/", server::handle);
				http.setExecutor(server.mExecutor);
				http.start();
				server.mServers.add(http);
			}
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("Could not start the server replacement", e);
		}
	}

	/** Stops listening on both ports. */
	public void stop() {
		for (HttpServer http : mServers) {
			http.stop(0);
		}
		mServers.clear();
		mExecutor.shutdownNow();
	}

	/** Marks a premium channel bought by a user: the only way to make one purchased. */
	@SuppressWarnings("unchecked")
	public synchronized void markPurchased(String username, String channelName) {
		Map<String, Object> user = user(username);
		if (user == null || channel(channelName) == null) {
			throw new IllegalArgumentException("No user " + username + " or channel " + channelName);
		}
		List<Object> purchases = (List<Object>) user.get("purchases");
		if (!purchases.contains(channelName)) {
			purchases.add(channelName);
		}
	}

	/** The bodies of the event posts received so far. */
	public List<String> events() {
		return new ArrayList<String>(mEvents);
	}

	// ------------------------------------------------------------------ transport

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				for (Map.Entry<String, String> e : params(new String(body, StandardCharsets.ISO_8859_1),
						StandardCharsets.ISO_8859_1).entrySet()) {
					p.putIfAbsent(e.getKey(), e.getValue());
				}
			}
			synchronized (this) {
				reply = route(ex.getRequestMethod(), path, p, body, ex.getRequestHeaders());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = text(500, "text/plain", "Server error: " + e);
		}
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			ex.getResponseHeaders().add(h.getKey(), h.getValue());
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		ex.getResponseBody().write(reply.body);
		ex.close();
	}

	private static Map<String, String> params(String raw, java.nio.charset.Charset charset) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			map.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return map;
	}

	private Reply route(String method, String path, Map<String, String> p, byte[] body, Headers headers)
			throws IOException {
		Matcher m;
		if ((m = match("/terms/([^/]+)/terms0\\.9\\.html", path)) != null) {
			File terms = new File(mData, "www/terms/" + m.group(1) + "/terms0.9.html");
			return file(terms.isFile() ? terms : new File(mData, "www/terms/EN/terms0.9.html"));
		}
		switch (path) {
			case "/phone/user/login": return login(p);
			case "/phone/user/register": return register(p, new String(body, StandardCharsets.ISO_8859_1));
			case "/phone/user/logout": return logout(p);
			case "/phone/user/resetpassword":
				return envelope(userByEmail(p.get("email")) != null ? 0 : 41);
			case "/user/api/verify_account/": return verify(p);
			case "/update/android/": return text(200, "application/json; charset=utf-8", read("update.json"));
			case "/channeldetails": return channelDetails(p);
			case "/PhoneGetPOIs": return pois(p, headers.getFirst("Cookie"));
			case "/PhoneGetIndex": return spotlight(p);
			case "/stream/api/events/":
				mEvents.add(new String(body, StandardCharsets.UTF_8));
				return envelope(0);
			default:
		}
		if ((m = match("/category/api/all/([^/]+)", path)) != null) {
			return categories(m.group(1));
		}
		if ((m = match("/channel/api/list/([^/]+)/([^/]+)/([^/]+)/?", path)) != null) {
			return channelList(m.group(2), m.group(3), p);
		}
		if ((m = match("/auth/([^/]+)", path)) != null) {
			return webLogin(method, m.group(1), p);
		}
		if ((m = match("/open/([^/]+)", path)) != null) {
			Map<String, Object> c = channel(m.group(1));
			return c == null ? notFound() : text(200, "text/html; charset=utf-8", "<html><body><h1>"
					+ c.get("title") + "</h1><p><a href=\"norvatix://" + c.get("name") + "\">Open in the app</a></p></body></html>");
		}
		if (path.endsWith(".png")) {
			return image(path);
		}
		if (path.endsWith(".wav")) {
			return new Reply(200, "audio/wav", wav());
		}
		if (path.endsWith(".mp4")) {
			// An empty MP4 "ftyp" box: the right type, nothing to play.
			byte[] box = { 0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0 };
			return new Reply(200, "video/mp4", box);
		}
		File file = new File(mData, "www" + path);
		if (!path.contains("..") && file.isFile()) {
			return file(file);
		}
		return notFound();
	}

	// ------------------------------------------------------------------ users

	@SuppressWarnings("unchecked")
	private Reply login(Map<String, String> p) {
		Map<String, Object> user = user(p.get("username"));
		if (user == null || !user.get("password").equals(p.get("password"))) {
			return envelope(41);
		}
		if (Boolean.TRUE.equals(user.get("suspended"))) {
			return envelope(44);
		}
		String phoneId = p.getOrDefault("phoneId", "");
		String bound = (String) user.get("phoneId");
		if (!bound.isEmpty() && !bound.equals(phoneId) && !"true".equals(p.get("force"))) {
			return envelope(42);
		}
		for (Session s : mSessions.values()) {
			if (s.user == user && !s.phoneId.equals(phoneId)) {
				s.displaced = true;
			}
		}
		user.put("phoneId", phoneId);
		user.put("last_login", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		Session session = new Session();
		session.user = user;
		session.phoneId = phoneId;
		session.expires = System.currentTimeMillis() + mTokenLifetime;
		String token = "t-" + UUID.randomUUID().toString().replace("-", "");
		mSessions.put(token, session);
		Map<String, Object> reply = obj("responseCode", 0, "token", token);
		reply.put("user", strip(user));
		return json(reply);
	}

	@SuppressWarnings("unchecked")
	private Reply register(Map<String, String> p, String body) {
		Map<String, Object> in = (Map<String, Object>) Json.parse(body);
		String username = (String) in.get("username");
		String email = (String) in.get("email");
		String password = (String) in.get("password");
		if (username == null || email == null || password == null || username.isEmpty()) {
			return envelope(1);
		}
		if (user(username) != null) {
			return envelope(40);
		}
		if (userByEmail(email) != null) {
			return envelope(47);
		}
		Map<String, Object> user = obj("username", username, "password", password, "email", email,
				"userState", "not_activated", "countryCode", p.getOrDefault("countryCode", ""), "phoneId", "");
		user.putAll(obj("first_name", "", "last_name", "", "keep_notified", Boolean.TRUE.equals(in.get("keep_notified")),
				"suspended", false, "dev_settings", false));
		user.put("date_joined", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		user.put("purchases", new ArrayList<Object>());
		mUsers.add(user);
		return envelope(0);
	}

	private Reply logout(Map<String, String> p) {
		Session session = mSessions.get(p.get("token"));
		if (session == null || session.displaced || session.expires < System.currentTimeMillis()) {
			return envelope(43);
		}
		mSessions.remove(p.get("token"));
		session.user.put("phoneId", "");
		return envelope(0);
	}

	private Reply verify(Map<String, String> p) {
		Session session = mSessions.get(p.get("token"));
		Map<String, Object> user = session != null ? session.user : userByEmail(p.get("email"));
		return envelope(user != null ? 0 : 41);
	}

	/** 0 for a live token, 43 none given, 42 displaced by a login on another phone, 45 unknown or expired. */
	private int tokenState(String token) {
		if (token == null || token.isEmpty()) {
			return 43;
		}
		Session session = mSessions.get(token);
		if (session == null || session.expires < System.currentTimeMillis()) {
			return 45;
		}
		return session.displaced ? 42 : 0;
	}

	private Map<String, Object> tokenUser(String token) {
		return tokenState(token) == 0 ? mSessions.get(token).user : null;
	}

	private Map<String, Object> user(String username) {
		for (Map<String, Object> user : mUsers) {
			if (((String) user.get("username")).equalsIgnoreCase(String.valueOf(username))) {
				return user;
			}
		}
		return null;
	}

	private Map<String, Object> userByEmail(String email) {
		for (Map<String, Object> user : mUsers) {
			if (((String) user.get("email")).equalsIgnoreCase(String.valueOf(email))) {
				return user;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ categories and channels

	@SuppressWarnings("unchecked")
	private Reply categories(String lang) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> category : mCategories) {
			Map<String, Object> names = (Map<String, Object>) category.get("name");
			Object name = names.containsKey(lang) ? names.get(lang) : names.get("EN");
			int count = 0;
			for (Map<String, Object> c : mChannels) {
				if (!deleted(c) && category.get("id").equals(c.get("categoryId"))) {
					count++;
				}
			}
			list.add(obj("id", category.get("id"), "name", name, "count", count));
		}
		Map<String, Object> reply = obj("responseCode", 0, "lang", lang,
				"baseUrl", "http://m.service.example/category_icons/icons/");
		reply.put("categories", list);
		return json(reply);
	}

	/** The channel lists: featured, popular, search (and bookmark refresh), category and my. */
	private Reply channelList(String list, String sub, Map<String, String> p) {
		String token = p.get("token");
		int state = tokenState(token);
		// The "my" lists need a live token; the others refuse only a displaced or expired one.
		if (state != 0 && (list.equals("my") || state != 43)) {
			return json(obj("responseCode", state, "channels", new ArrayList<Object>()));
		}
		Map<String, Object> user = tokenUser(token);
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		String ids = p.get("channelIds");
		if (list.equals("search") && ids != null) {
			// Bookmark refresh: the named channels whose modified stamp differs from the app's copy
			List<String> dates = Arrays.asList(p.getOrDefault("modifiedDates", "").split(","));
			List<String> names = Arrays.asList(ids.split(","));
			for (int i = 0; i < names.size(); i++) {
				Map<String, Object> c = channel(names.get(i));
				if (c != null && !(i < dates.size() && dates.get(i).equals(String.valueOf(c.get("modified"))))) {
					found.add(c);
				}
			}
		} else {
			for (Map<String, Object> c : mChannels) {
				if (!deleted(c) && inSection(c, sub) && inList(c, list, sub, p, user)) {
					found.add(c);
				}
			}
		}
		if (list.equals("popular")) {
			found.sort(Comparator.comparingLong(c -> -((Long) c.get("popularity"))));
		} else if (p.containsKey("lat") && p.containsKey("lon") && !list.equals("featured")) {
			final double lat = Double.parseDouble(p.get("lat"));
			final double lon = Double.parseDouble(p.get("lon"));
			found.sort(Comparator.comparingDouble(c -> nearest(c, lat, lon)));
		}
		int from = pageStart(p, found.size());
		int to = Math.min(from + CHANNEL_PAGE, found.size());
		List<Object> page = new ArrayList<Object>();
		for (Map<String, Object> c : found.subList(from, to)) {
			page.add(channelJson(c, user));
		}
		return json(obj("responseCode", 0, "morePages", to < found.size(),
				"nextPageKey", to < found.size() ? String.valueOf(to) : "", "channels", page));
	}

	@SuppressWarnings("unchecked")
	private boolean inList(Map<String, Object> c, String list, String sub, Map<String, String> p, Map<String, Object> user) {
		switch (list) {
			case "featured": return Boolean.TRUE.equals(c.get("featured"));
			case "popular": return ((Long) c.get("popularity")) > 0;
			case "category": return String.valueOf(c.get("categoryId")).equals(p.get("categoryId"));
			case "search": return matchesAll(p.get("searchTerms"), c.get("title"), c.get("shortDescription"),
					c.get("detailDescription"), c.get("publisher"));
			case "my":
				if (sub.equals("purchased")) {
					return ((List<Object>) user.get("purchases")).contains(c.get("name"));
				}
				return sub.equals("dev") && Boolean.TRUE.equals(user.get("dev_settings"))
						&& user.get("username").equals(c.get("developer"));
			default: return false;
		}
	}

	private static boolean inSection(Map<String, Object> c, String sub) {
		return sub.equals("free") ? c.get("premium") == null : !sub.equals("paid") || c.get("premium") != null;
	}

	private Reply channelDetails(Map<String, String> p) {
		Map<String, Object> c = channel(p.get("key"));
		if (c == null) {
			return notFound();
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("channel", channelJson(c, tokenUser(p.get("token"))));
		return json(reply);
	}

	/** The channel as the app gets it: no server-only keys, premium.purchased for this user. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> channelJson(Map<String, Object> c, Map<String, Object> user) {
		Map<String, Object> out = strip(c);
		if (c.get("premium") != null) {
			Map<String, Object> premium = new LinkedHashMap<String, Object>((Map<String, Object>) c.get("premium"));
			premium.put("purchased", purchased(c, user));
			out.put("premium", premium);
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static boolean purchased(Map<String, Object> c, Map<String, Object> user) {
		return user != null && ((List<Object>) user.get("purchases")).contains(c.get("name"));
	}

	private Map<String, Object> channel(String name) {
		for (Map<String, Object> c : mChannels) {
			if (c.get("name").equals(name)) {
				return c;
			}
		}
		return null;
	}

	private static boolean deleted(Map<String, Object> c) {
		long status = (Long) c.get("status");
		return status == 2 || status == 3;
	}

	/** Distance in metres from a point to the channel's nearest POI (far away when it has none). */
	@SuppressWarnings("unchecked")
	private double nearest(Map<String, Object> c, double lat, double lon) {
		double best = Double.MAX_VALUE;
		for (Object poi : (List<Object>) mPois.getOrDefault(c.get("name"), new ArrayList<Object>())) {
			best = Math.min(best, distance((Map<String, Object>) poi, lat, lon));
		}
		return best;
	}

	// ------------------------------------------------------------------ POIs

	@SuppressWarnings("unchecked")
	private Reply pois(Map<String, String> p, String cookie) {
		Map<String, Object> c = channel(p.get("channel"));
		if (c == null || deleted(c)) {
			return notFound();
		}
		if (c.get("premium") != null && !purchased(c, tokenUser(p.get("token")))) {
			return poiError(11, "Channel not purchased");
		}
		if (c.containsKey("authURL") && !webLoggedIn(cookie, (String) c.get("name"))) {
			return poiError(30, "Login required");
		}
		boolean located = p.containsKey("lat") && p.containsKey("lon");
		double lat = located ? Double.parseDouble(p.get("lat")) : 0;
		double lon = located ? Double.parseDouble(p.get("lon")) : 0;
		int radius = p.containsKey("radius") ? Integer.parseInt(p.get("radius")) : DEFAULT_RADIUS;
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		Map<String, Object> requested = null;
		for (Object o : (List<Object>) mPois.getOrDefault(c.get("name"), new ArrayList<Object>())) {
			Map<String, Object> poi = (Map<String, Object>) o;
			if (poi.get("id").equals(p.get("requestedPoiId"))) {
				requested = poi;
			} else if ((!located || distance(poi, lat, lon) <= radius) && passesFilters(poi, p)) {
				found.add(poi);
			}
		}
		if (located) {
			found.sort(Comparator.comparingDouble(poi -> distance(poi, lat, lon)));
		}
		if (requested != null) {
			found.add(0, requested);
		}
		int from = pageStart(p, found.size());
		int to = Math.min(from + POI_PAGE, found.size());
		List<Object> page = new ArrayList<Object>();
		for (Map<String, Object> poi : found.subList(from, to)) {
			Map<String, Object> out = strip(poi);
			out.put("inFocus", poi == requested);
			page.add(out);
		}
		return json(obj("pois", page, "morePages", to < found.size(),
				"nextPageKey", to < found.size() ? String.valueOf(to) : "", "radius", radius));
	}

	/** An error reply: the app reads errorCode only when morePages is true. */
	private static Reply poiError(int code, String message) {
		return json(obj("pois", new ArrayList<Object>(), "morePages", true, "nextPageKey", "",
				"errorCode", code, "errorString", message));
	}

	@SuppressWarnings("unchecked")
	private static boolean passesFilters(Map<String, Object> poi, Map<String, String> p) {
		Map<String, Object> data = (Map<String, Object>) poi.getOrDefault("filterData", new LinkedHashMap<String, Object>());
		for (Map.Entry<String, String> e : p.entrySet()) {
			String key = e.getKey().replaceFirst("_1$", "");
			String value = e.getValue();
			if (value.isEmpty()) {
				continue;
			}
			if (key.startsWith("SEARCHBOX")) {
				if (!matchesAll(value, poi.get("title"), poi.get("line2"), poi.get("line3"), poi.get("line4"))) {
					return false;
				}
			} else if (key.startsWith("RADIOLIST")) {
				if (!value.equals(data.get(key))) {
					return false;
				}
			} else if (key.startsWith("CUSTOM_SLIDER")) {
				Object n = data.get(key);
				if (n != null && ((Number) n).doubleValue() > Double.parseDouble(value)) {
					return false;
				}
			} else if (key.equals("CHECKBOXLIST")) {
				List<Object> has = (List<Object>) data.getOrDefault(key, new ArrayList<Object>());
				for (String id : value.split(",")) {
					if (!id.isEmpty() && !has.contains(id)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ channel web login

	/** GET shows the sign-in form; POST checks it, sets the channel's cookie and goes back to the app. */
	private Reply webLogin(String method, String channelName, Map<String, String> p) {
		if (channel(channelName) == null) {
			return notFound();
		}
		String note = "";
		if (method.equals("POST")) {
			Map<String, Object> user = user(p.get("username"));
			if (user != null && user.get("password").equals(p.get("password"))
					&& !Boolean.TRUE.equals(user.get("suspended"))) {
				String session = channelName + "-" + UUID.randomUUID();
				mWebLogins.add(session);
				Reply reply = new Reply(302, "text/plain", new byte[0]);
				reply.headers.put("Set-Cookie", "stubauth=" + session + "; Path=/");
				reply.headers.put("Location", "http://m.channelhost.example/media/getbacktoapp.html");
				return reply;
			}
			note = "<p>Wrong user name or password.</p>";
		}
		return text(200, "text/html; charset=utf-8", "<html><body><h1>Sign in</h1>" + note
				+ "<form method=\"post\" action=\"/auth/" + channelName + "\">"
				+ "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
				+ "<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
	}

	private boolean webLoggedIn(String cookie, String channelName) {
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("stubauth") && kv[1].startsWith(channelName + "-")
						&& mWebLogins.contains(kv[1])) {
					return true;
				}
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ spotlight

	/** The cross-channel POI index around a place, built from the POIs of the live channels. */
	@SuppressWarnings("unchecked")
	private Reply spotlight(Map<String, String> p) {
		int state = tokenState(p.get("token"));
		// Open to all; a displaced or expired token is refused.
		if (state == 42 || state == 45) {
			return envelope(state);
		}
		if (!p.containsKey("lat") || !p.containsKey("lon")) {
			return envelope(1);
		}
		double lat = Double.parseDouble(p.get("lat"));
		double lon = Double.parseDouble(p.get("lon"));
		int radius = p.containsKey("radius") ? Integer.parseInt(p.get("radius")) : DEFAULT_RADIUS;
		List<String> categories = csv(p.get("categories"));
		List<String> excluded = csv(p.get("excludeChannels"));
		List<String> wantedTags = csv(p.get("tag"));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : mChannels) {
			boolean priced = c.get("premium") != null;
			if (deleted(c) || excluded.contains(c.get("name")) || (priced && "0".equals(p.get("showPriced")))
					|| (!categories.isEmpty() && !categories.contains(String.valueOf(c.get("categoryId"))))) {
				continue;
			}
			for (Object o : (List<Object>) mPois.getOrDefault(c.get("name"), new ArrayList<Object>())) {
				Map<String, Object> poi = (Map<String, Object>) o;
				List<Object> tags = (List<Object>) poi.getOrDefault("tags", new ArrayList<Object>());
				if (distance(poi, lat, lon) <= radius
						&& matchesAll(p.get("q"), poi.get("title"), poi.get("line2"), poi.get("line3"),
								poi.get("line4"), c.get("title"), String.join(" ", (List<String>) (List<?>) tags))
						&& (wantedTags.isEmpty() || !Collections.disjoint(wantedTags, tags))) {
					found.add(spotlightItem(poi, c, tags));
				}
			}
		}
		found.sort(Comparator.comparingDouble(item -> distance(item, lat, lon)));
		int from = pageStart(p, found.size());
		int to = Math.min(from + SPOTLIGHT_PAGE, found.size());
		return json(obj("responseCode", 0, "morePages", to < found.size(),
				"nextPageKey", to < found.size() ? String.valueOf(to) : "", "radius", radius,
				"numFound", found.size(), "pois", new ArrayList<Object>(found.subList(from, to))));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> spotlightItem(Map<String, Object> poi, Map<String, Object> c, List<Object> tags) {
		Map<String, Object> item = obj("poiId", poi.get("id"), "title", poi.get("title"), "lat", poi.get("lat"),
				"lon", poi.get("lon"), "layerName", c.get("name"), "layerTitle", c.get("title"));
		item.putAll(obj("type", c.get("categoryId"), "priced", c.get("premium") != null, "displayFull", true));
		for (String key : new String[] { "imageURL", "attribution", "line2", "line3", "line4", "alt" }) {
			if (poi.containsKey(key)) {
				item.put(key, poi.get(key));
			}
		}
		List<Object> features = new ArrayList<Object>();
		for (Object a : (List<Object>) poi.get("actions")) {
			String uri = (String) ((Map<String, Object>) a).get("uri");
			for (String kind : new String[] { "audio", "video" }) {
				if (uri.startsWith(kind + "://") && !features.contains(kind)) {
					features.add(kind);
				}
			}
		}
		if (poi.containsKey("object")) {
			features.add("3d");
		}
		if (poi.containsKey("imageURL")) {
			features.add("image");
		}
		item.put("tags", tags);
		item.put("features", features);
		return item;
	}

	// ------------------------------------------------------------------ images and media

	/** A solid placeholder PNG, coloured and sized by what the path names; 404 for unknown owners. */
	private Reply image(String path) throws IOException {
		Matcher m;
		int color;
		int w;
		int h;
		if ((m = match("/uploadfiles/channelimages/([^/]+)/(.+)\\.png", path)) != null) {
			if (channel(m.group(1)) == null) {
				return notFound();
			}
			String file = m.group(2);
			boolean banner = file.equals("banner_icon");
			color = banner ? 0xFF9900 : file.startsWith("ciw/") ? 0xCC00CC : 0x3366CC;
			w = banner ? 320 : file.startsWith("ciw/") ? 32 : 48;
			h = banner ? 48 : w;
		} else if ((m = match("/category_icons/icons/icon_(\\d+)_(24|36|48|60|72|90)\\.png", path)) != null) {
			boolean known = false;
			for (Map<String, Object> category : mCategories) {
				known |= String.valueOf(category.get("id")).equals(m.group(1));
			}
			if (!known) {
				return notFound();
			}
			color = 0x33AA33;
			w = h = Integer.parseInt(m.group(2));
		} else if (path.startsWith("/media/screens/")) {
			color = 0x444444;
			w = 240;
			h = 160;
		} else if (path.startsWith("/models/")) {
			color = 0xCC3333;
			w = h = 32;
		} else if (path.startsWith("/media/")) {
			color = 0x999999;
			w = 120;
			h = 90;
		} else {
			return notFound();
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, color);
		img.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	/** A tenth of a second of silence as a WAV file (8 kHz, 8 bit, mono). */
	private static byte[] wav() {
		int samples = 800;
		byte[] b = new byte[44 + samples];
		String head = "RIFF....WAVEfmt ";
		for (int i = 0; i < head.length(); i++) {
			b[i] = (byte) head.charAt(i);
		}
		le(b, 4, 36 + samples);
		le(b, 16, 16);
		b[20] = 1;
		b[22] = 1;
		le(b, 24, 8000);
		le(b, 28, 8000);
		b[32] = 1;
		b[34] = 8;
		System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, b, 36, 4);
		le(b, 40, samples);
		Arrays.fill(b, 44, b.length, (byte) 128);
		return b;
	}

	private static void le(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}

	// ------------------------------------------------------------------ helpers

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(mData, name).toPath()), StandardCharsets.UTF_8);
	}

	private static Reply file(File file) throws IOException {
		String name = file.getName();
		String type = name.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
		return new Reply(200, type, Files.readAllBytes(file.toPath()));
	}

	private static Reply json(Map<String, Object> value) {
		return text(200, "application/json; charset=utf-8", Json.write(value));
	}

	private static Reply envelope(int code) {
		return json(obj("responseCode", code, "responseMessage", code == 0 ? "OK" : "Error " + code));
	}

	private static Reply text(int status, String type, String body) {
		return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply notFound() {
		return text(404, "text/plain", "Not found");
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	/** A map of the given key, value pairs, in order. */
	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	/** A copy without the server-only keys. */
	private static Map<String, Object> strip(Map<String, Object> map) {
		Map<String, Object> out = new LinkedHashMap<String, Object>(map);
		out.keySet().removeAll(SERVER_KEYS);
		return out;
	}

	private static int pageStart(Map<String, String> p, int size) {
		try {
			return Math.max(0, Math.min(size, Integer.parseInt(p.getOrDefault("pageKey", "0"))));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static List<String> csv(String value) {
		List<String> list = new ArrayList<String>();
		for (String s : value == null ? new String[0] : value.split(",")) {
			if (!s.trim().isEmpty()) {
				list.add(s.trim());
			}
		}
		return list;
	}

	/** True when every word of the query occurs (any case) in one of the texts; true for no query. */
	private static boolean matchesAll(String query, Object... texts) {
		if (query == null) {
			return true;
		}
		StringBuilder all = new StringBuilder();
		for (Object t : texts) {
			all.append(' ').append(t == null ? "" : t);
		}
		String haystack = all.toString().toLowerCase(Locale.ROOT);
		for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
			if (!haystack.contains(word)) {
				return false;
			}
		}
		return true;
	}

	/** Haversine distance in metres between a POI (or spotlight item) and a point. */
	private static double distance(Map<String, Object> poi, double lat, double lon) {
		double lat1 = Math.toRadians(((Number) poi.get("lat")).doubleValue());
		double lat2 = Math.toRadians(lat);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(lon - ((Number) poi.get("lon")).doubleValue());
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
