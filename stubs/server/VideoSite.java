// Replacement for the video site's API (api.videosite.example, api.gamesite.example), its HLS service
// (usher.videosite.example) and its image host (static.videosite.example), for local runs and tests.
// It answers from the data in data/*.tsv beside it and keeps sign-ups and follows in memory.
// Run: java stubs/server/VideoSite.java PORT; in tests: VideoSite.start(0), port(), setOnline(..), stop().
// The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT; /admin/offline/NAME and
// /admin/online/NAME (any host) switch a channel at run time.
package videosite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class VideoSite implements HttpHandler {
	static final String SECRET = "videosite-replacement";
	// The chat server (stubs/ngircd.conf's Password) admits only those the site hands this to at login.
	static final String CHAT_PASSWORD = "acme-chat";
	static final int SEGMENT_MILLIS = 2000, WINDOW = 5, KEPT_SEGMENTS = 30, TOKEN_SECONDS = 1200, PACKETS = 10;
	// id, bandwidth, resolution of each variant the HLS service offers
	static final String[][] VARIANTS = { { "240p", "300000", "426x240" }, { "360p", "600000", "640x360" },
			{ "480p", "1200000", "854x480" }, { "720p", "2500000", "1280x720" } };
	static final String[][] THUMBS = { { "small", "80x45" }, { "medium", "160x90" }, { "large", "320x180" },
			{ "huge", "640x360" } };

	static class Category {
		String keyword, name, shortName, parent;
		int order;
	}

	static class Channel {
		long id;
		String login, title, category, subcategory, language;
		int viewers;
		boolean featured, online;
	}

	record Reply(int status, String type, byte[] body) {
	}

	record Json(String text) {
		public String toString() {
			return text;
		}
	}

	private final List<Category> categories = new ArrayList<>();
	private final Map<String, Channel> channels = new LinkedHashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Set<String>> follows = new HashMap<>();
	private HttpServer server;
	private ExecutorService executor;

	public static void main(String[] args) throws IOException {
		VideoSite site = start(Integer.parseInt(args[0]));
		System.out.println("Video site replacement listening on 127.0.0.1:" + site.port());
	}

	/** Starts a server with fresh state from the data folder; port 0 picks a free port. */
	public static VideoSite start(int port) throws IOException {
		return start(port, dataDir());
	}

	public static VideoSite start(int port, Path data) throws IOException {
		VideoSite site = new VideoSite();
		site.load(data);
		site.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		site.server.createContext("/", site);
		site.executor = Executors.newCachedThreadPool();
		site.server.setExecutor(site.executor);
		site.server.start();
		return site;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Switches a channel on or off the air; returns false for an unknown channel. */
	public synchronized boolean setOnline(String login, boolean online) {
		Channel c = channels.get(login);
		if (c != null) {
			c.online = online;
		}
		return c != null;
	}

	static Path dataDir() {
		String p = System.getProperty("videosite.data");
		if (p != null) {
			return Paths.get(p);
		}
		for (String s : new String[] { "stubs/server/data", "data" }) {
			if (Files.isDirectory(Paths.get(s))) {
				return Paths.get(s);
			}
		}
		throw new IllegalStateException("data folder not found: run from the project folder or set -Dvideosite.data");
	}

	private static List<String[]> rows(Path file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	private static String orNull(String s) {
		return "-".equals(s) ? null : s;
	}

	private void load(Path data) throws IOException {
		for (String[] r : rows(data.resolve("categories.tsv"))) {
			Category c = new Category();
			int slash = r[0].indexOf('/');
			c.parent = slash < 0 ? null : r[0].substring(0, slash);
			c.keyword = r[0].substring(slash + 1);
			c.order = Integer.parseInt(r[1]);
			c.name = r[2];
			c.shortName = r.length > 3 ? r[3] : r[2];
			categories.add(c);
		}
		for (String[] r : rows(data.resolve("channels.tsv"))) {
			Channel c = new Channel();
			c.id = Long.parseLong(r[0]);
			c.login = r[1];
			c.title = r[2];
			c.viewers = Integer.parseInt(r[3]);
			c.category = r[4];
			c.subcategory = orNull(r[5]);
			c.language = r[6];
			c.featured = "yes".equals(r[7]);
			c.online = "yes".equals(r[8]);
			channels.put(c.login, c);
		}
		for (String[] r : rows(data.resolve("users.tsv"))) {
			passwords.put(r[0], r[1]);
			Set<String> f = new LinkedHashSet<>();
			if (orNull(r[2]) != null) {
				f.addAll(Arrays.asList(r[2].split(",")));
			}
			follows.put(r[0], f);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
			Map<String, String> query = form(uri.getRawQuery());
			Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean post = "POST".equals(ex.getRequestMethod());
			synchronized (this) {
				reply = route(host, uri.getPath(), query, body, post);
			}
		} catch (IllegalArgumentException e) {
			reply = json(400, obj("error", "Bad request: " + e.getMessage()));
		} catch (Exception e) {
			reply = json(500, obj("error", String.valueOf(e)));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body());
		}
	}

	private Reply route(String host, String path, Map<String, String> q, Map<String, String> form, boolean post)
			throws IOException {
		Matcher m;
		if ((m = match("/admin/(offline|online)/([^/]+)", path)) != null) {
			boolean known = setOnline(m.group(2), m.group(1).equals("online"));
			return text(known ? 200 : 404, m.group(2) + (known ? " is " + m.group(1) : " is not a channel"));
		}
		switch (host) {
		case "api.videosite.example":
			return api(path.startsWith("/api/") ? path.substring(5) : path, q, form, post);
		case "api.gamesite.example":
			if ((m = match("/api/channels/([^/]+)/access_token", path)) != null) {
				return accessToken(m.group(1));
			}
			break;
		case "usher.videosite.example":
			if ((m = match("/api/channel/hls/([^/]+)\\.m3u8", path)) != null) {
				return masterPlaylist(m.group(1), q.get("sig"), q.get("token"));
			}
			if ((m = match("/hls/([^/]+)/([^/]+)/index\\.m3u8", path)) != null) {
				return mediaPlaylist(m.group(1), m.group(2));
			}
			if ((m = match("/hls/([^/]+)/([^/]+)/(\\d+)\\.ts", path)) != null) {
				return segment(m.group(1), m.group(2), Long.parseLong(m.group(3)));
			}
			break;
		case "static.videosite.example":
			if ((m = match("/previews/([^/]+)-(\\d+)x(\\d+)\\.png", path)) != null) {
				return thumbnail(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			}
			break;
		}
		return notFound();
	}

	private Reply api(String path, Map<String, String> q, Map<String, String> form, boolean post) {
		Matcher m;
		if (path.equals("category/list.json")) {
			return json(200, categoryList());
		} else if (path.equals("user/login.json")) {
			return post ? login(form.get("username"), form.get("password")) : json(405, obj("error", "POST required"));
		} else if (path.equals("user/create.json")) {
			return post ? signup(form) : json(405, obj("error", "POST required"));
		} else if ((m = match("fan/(create|destroy)/([^/]+)\\.json", path)) != null) {
			return post ? fan(m.group(1).equals("create"), m.group(2), form.get("username"),
					form.get("iphone_device_token")) : json(405, obj("error", "POST required"));
		} else if (path.equals("stream/list.json")) {
			return json(200, streams(q, null));
		} else if ((m = match("stream/search/(.+)\\.json", path)) != null) {
			return json(200, streams(q, m.group(1).toLowerCase(Locale.ROOT)));
		} else if ((m = match("user/favorites/([^/]+)\\.json", path)) != null) {
			return favorites(m.group(1), q);
		}
		return notFound();
	}

	private Json categoryList() {
		Map<String, Object> list = new LinkedHashMap<>();
		for (Category c : categories) {
			if (c.parent != null) {
				continue;
			}
			Map<String, Object> subs = new LinkedHashMap<>();
			for (Category s : categories) {
				if (c.keyword.equals(s.parent)) {
					subs.put(s.keyword, obj("name", s.name, "short_name", s.shortName, "order", s.order));
				}
			}
			int count = 0, viewers = 0;
			for (Channel ch : channels.values()) {
				if (ch.online && ch.category.equals(c.keyword)) {
					count++;
					viewers += ch.viewers;
				}
			}
			list.put(c.keyword, obj("name", c.name, "order", c.order, "channel_count", count, "viewers_count", viewers,
					"subcategories", obj(subs)));
		}
		return obj(list);
	}

	private Reply login(String user, String password) {
		if (user == null || password == null) {
			return json(400, obj("error", "username and password are required"));
		}
		if (!password.equals(passwords.get(user))) {
			return json(401, obj("error", "Invalid username or password"));
		}
		return json(200, obj("message", "Logged in as " + user, "user", user, "password_hash",
				CHAT_PASSWORD, "iphone_device_token", userToken(user), "session_key",
				UUID.randomUUID().toString()));
	}

	private Reply signup(Map<String, String> form) {
		for (String field : new String[] { "username", "password", "email", "birthday" }) {
			if (form.get(field) == null || form.get(field).isEmpty()) {
				return json(400, obj("error", field + " is required"));
			}
		}
		String user = form.get("username");
		for (String taken : passwords.keySet()) {
			if (taken.equalsIgnoreCase(user)) {
				return json(400, obj("error", "The username " + user + " is already taken"));
			}
		}
		passwords.put(user, form.get("password"));
		follows.put(user, new LinkedHashSet<>());
		return json(201, obj("login", user));
	}

	private Reply fan(boolean create, String login, String user, String token) {
		if (!validToken(user, token)) {
			return json(401, obj("error", "Invalid token"));
		}
		Channel c = channels.get(login);
		if (c == null) {
			return json(404, obj("error", "Channel not found"));
		}
		Set<String> followed = follows.get(user);
		if (create && !followed.add(c.login)) {
			return json(200, obj("error", "You are already following " + c.login));
		}
		if (!create && !followed.remove(c.login)) {
			return json(200, obj("error", "Couldn't destroy fan relationship"));
		}
		return json(200, obj("id", c.id, "login", c.login));
	}

	private Json streams(Map<String, String> q, String search) {
		List<Channel> found = new ArrayList<>();
		String category = q.get("category");
		for (Channel c : channels.values()) {
			if (!c.online
					|| category != null && (category.startsWith("!") ? category.substring(1).equals(c.category)
							: !category.equals(c.category))
					|| q.containsKey("subcategory") && !q.get("subcategory").equals(c.subcategory)
					|| q.containsKey("language") && !q.get("language").equals(c.language)
					|| "true".equals(q.get("featured")) && !c.featured
					|| search != null && !searchText(c).contains(search)) {
				continue;
			}
			found.add(c);
		}
		found.sort((a, b) -> b.viewers != a.viewers ? b.viewers - a.viewers : Long.compare(a.id, b.id));
		List<Json> items = new ArrayList<>();
		for (Channel c : page(found, q)) {
			items.add(obj("id", c.id, "title", c.title, "stream_type", "live", "channel_count", c.viewers,
					"channel_subscription", false, "channel", channelJson(c)));
		}
		return array(items);
	}

	private String searchText(Channel c) {
		StringBuilder s = new StringBuilder(c.title).append('\n').append(c.login);
		for (Category cat : categories) {
			if (cat.keyword.equals(cat.parent == null ? c.category : c.subcategory)
					&& (cat.parent == null || cat.parent.equals(c.category))) {
				s.append('\n').append(cat.name);
			}
		}
		return s.toString().toLowerCase(Locale.ROOT);
	}

	private Reply favorites(String user, Map<String, String> q) {
		if (!passwords.containsKey(user)) {
			return json(404, obj("error", "User not found"));
		}
		if (!validToken(user, q.get("iphone_access_token"))) {
			return json(401, obj("error", "Invalid token"));
		}
		List<Channel> found = new ArrayList<>();
		for (String login : follows.get(user)) {
			Channel c = channels.get(login);
			if (c != null && (c.online || !"true".equals(q.get("live")))) {
				found.add(c);
			}
		}
		List<Json> items = new ArrayList<>();
		for (Channel c : page(found, q)) {
			items.add(channelJson(c));
		}
		return json(200, array(items));
	}

	private static <T> List<T> page(List<T> list, Map<String, String> q) {
		int limit = Integer.parseInt(q.getOrDefault("limit", "20")), offset = Integer.parseInt(q.getOrDefault("offset", "0"));
		if (limit < 0 || offset < 0) {
			throw new IllegalArgumentException("negative limit or offset");
		}
		return list.subList(Math.min(offset, list.size()), (int) Math.min((long) offset + limit, list.size()));
	}

	private Json channelJson(Channel c) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", c.id);
		m.put("login", c.login);
		m.put("title", c.title);
		m.put("viewer_count", c.online ? c.viewers : 0);
		m.put("category", c.category);
		m.put("subcategory", c.subcategory);
		m.put("language", c.language);
		for (String[] t : THUMBS) {
			m.put("screen_cap_url_" + t[0], "http://static.videosite.example/previews/" + c.login + "-" + t[1] + ".png");
		}
		return obj(m);
	}

	private boolean validToken(String user, String token) {
		return user != null && passwords.containsKey(user) && userToken(user).equals(token);
	}

	private static String userToken(String user) {
		return sign("token:" + user).substring(0, 32);
	}

	private Reply accessToken(String login) {
		Channel c = channels.get(login);
		if (c == null || !c.online) {
			return json(404, obj("error", c == null ? "Channel not found" : "Channel is offline"));
		}
		String token = obj("channel", c.login, "expires", now() / 1000 + TOKEN_SECONDS).text();
		return json(200, obj("token", token, "sig", sign(token)));
	}

	private Reply masterPlaylist(String login, String sig, String token) {
		Channel c = channels.get(login);
		if (c == null || !c.online) {
			return text(404, "Channel is offline");
		}
		Matcher m = token == null ? null : Pattern.compile("\\{\"channel\":\"([^\"]*)\",\"expires\":(\\d+)\\}").matcher(token);
		if (m == null || !m.matches() || !sign(token).equals(sig) || !m.group(1).equals(c.login)
				|| Long.parseLong(m.group(2)) < now() / 1000) {
			return text(403, "Invalid or expired token");
		}
		StringBuilder s = new StringBuilder("#EXTM3U\n");
		for (String[] v : VARIANTS) {
			s.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(v[1]).append(",RESOLUTION=").append(v[2])
					.append(",VIDEO=\"").append(v[0]).append("\"\nhttp://usher.videosite.example/hls/").append(c.login)
					.append('/').append(v[0]).append("/index.m3u8\n");
		}
		return new Reply(200, "application/vnd.apple.mpegurl", s.toString().getBytes(StandardCharsets.UTF_8));
	}

	private int variantIndex(String id) {
		for (int i = 0; i < VARIANTS.length; i++) {
			if (VARIANTS[i][0].equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** The newest segment's sequence number: one more every SEGMENT_MILLIS. */
	static long liveSequence() {
		return now() / SEGMENT_MILLIS;
	}

	/** Wall-clock time; not System.currentTimeMillis, which Robolectric's sandbox may replace by its paused clock. */
	static long now() {
		return java.time.Instant.now().toEpochMilli();
	}

	private Reply mediaPlaylist(String login, String variant) {
		Channel c = channels.get(login);
		if (c == null || !c.online || variantIndex(variant) < 0) {
			return text(404, "No such live variant");
		}
		long last = liveSequence(), first = last - WINDOW + 1;
		StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
				.append(SEGMENT_MILLIS / 1000).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
		for (long seq = first; seq <= last; seq++) {
			s.append(String.format(Locale.US, "#EXTINF:%.3f,\n%d.ts\n", SEGMENT_MILLIS / 1000f, seq));
		}
		return new Reply(200, "application/vnd.apple.mpegurl", s.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A few MPEG-TS packets (PAT, PMT, then video PID) whose bytes follow from channel, variant and sequence. */
	private Reply segment(String login, String variant, long seq) {
		Channel c = channels.get(login);
		int v = variantIndex(variant);
		long last = liveSequence();
		if (c == null || !c.online || v < 0 || seq > last || seq < last - KEPT_SEGMENTS) {
			return text(404, "No such segment");
		}
		// Unlike a real HLS service, which serves encoded media, each segment here is only PACKETS
		// packets of 188 bytes. The headers follow the MPEG-TS layout: sync byte 0x47, PID, and a
		// continuity counter that runs on across segments. The payloads are filler bytes derived
		// from the channel id, variant, sequence and position, not PAT, PMT or video data.
		byte[] b = new byte[188 * PACKETS];
		for (int p = 0; p < PACKETS; p++) {
			int o = p * 188, pid = p == 0 ? 0 : p == 1 ? 0x1000 : 0x100;
			b[o] = 0x47;
			b[o + 1] = (byte) ((p < 3 ? 0x40 : 0) | pid >> 8);
			b[o + 2] = (byte) pid;
			b[o + 3] = (byte) (0x10 | (p < 2 ? seq : seq * (PACKETS - 2) + p - 2) & 0xF);
			for (int i = 4; i < 188; i++) {
				b[o + i] = (byte) (c.id * 7 + v * 31 + seq * 13 + p * 5 + i);
			}
		}
		return new Reply(200, "video/mp2t", b);
	}

	private Reply thumbnail(String login, int w, int h) throws IOException {
		Channel c = channels.get(login);
		if (c == null || w < 1 || h < 1 || w > 1280 || h > 720) {
			return notFound();
		}
		// Unlike a real preview image, this is one flat colour taken from the login's hash, drawn
		// at whatever size up to 1280x720 the path names, not a frame of the stream.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, java.awt.Color.HSBtoRGB((c.login.hashCode() & 0xff) / 255f, 0.6f, 0.85f));
		img.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	// --- helpers: signing, forms, JSON ---

	static String sign(String s) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return HexFormat.of().formatHex(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static Matcher match(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.matches() ? m : null;
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	static Json obj(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return obj(m);
	}

	static Json obj(Map<String, Object> m) {
		StringJoiner j = new StringJoiner(",", "{", "}");
		m.forEach((k, v) -> j.add(quote(k) + ":" + (v instanceof String ? quote((String) v) : String.valueOf(v))));
		return new Json(j.toString());
	}

	static Json array(List<Json> items) {
		StringJoiner j = new StringJoiner(",", "[", "]");
		items.forEach(i -> j.add(i.text()));
		return new Json(j.toString());
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.append('"').toString();
	}

	static Reply json(int status, Json body) {
		return new Reply(status, "application/json; charset=utf-8", body.text().getBytes(StandardCharsets.UTF_8));
	}

	static Reply text(int status, String body) {
		return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static Reply notFound() {
		return json(404, obj("error", "Not found"));
	}
}
