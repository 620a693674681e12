// Stand-in for the maker's server: routing, JSON envelope, state and the calls tests make.
package com.callaren.ipk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class StandInServer {
	public static class User {
		public final int id;
		public final Map<String, Object> info = new LinkedHashMap<String, Object>(), stat = new LinkedHashMap<String, Object>();
		public Map<String, Object> school;
		public String token, imei, imeiCode, lastTime = "", lastSign = "";
		public double lat, lng;
		public int signDay;
		public final int[] persons = {1, 0, 0, 0};
		public final Set<Integer> friends = new TreeSet<Integer>();
		public final List<Integer> paid = new ArrayList<Integer>();
		public final List<Map<String, Object>> rewards = new ArrayList<Map<String, Object>>();

		User(int id) {
			this.id = id;
		}
	}

	interface Handler {
		Object run(Req r) throws Exception;
	}

	static class Req {
		User u;
		String path, type;
		Map<String, String> q = new HashMap<String, String>();
		byte[] body;

		String s(String k) {
			String v = q.get(k);
			return v == null ? "" : v;
		}

		int i(String k) {
			return Integer.parseInt(s(k));
		}

		double d(String k) {
			return Double.parseDouble(s(k));
		}
	}

	public String androidVer = "1.0";
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, String> smsCodes = new HashMap<String, String>();
	public final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	public final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	public final List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>(), jijie = new ArrayList<Map<String, Object>>(),
			joins = new ArrayList<Map<String, Object>>();
	public final Map<String, Map<String, Object>> runs = new HashMap<String, Map<String, Object>>(), yuepao = new HashMap<String, Map<String, Object>>(),
			games = new LinkedHashMap<String, Map<String, Object>>();
	public final Map<String, List<Map<String, Object>>> gamePoints = new HashMap<String, List<Map<String, Object>>>();
	final Map<String, Handler> routes = new HashMap<String, Handler>();
	final Random random = new Random();
	int seq = 1000;
	private HttpServer http;

	public StandInServer() {
		Users.add(this);
		Runs.add(this);
		Games.add(this);
		Social.add(this);
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public User user(int id) {
		return users.get(id);
	}

	public void markPaid(int userId, int diamonds) {
		users.get(userId).paid.add(diamonds);
	}

	public String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	public String addReward(int userId, String type, int value, String msg) {
		String id = id();
		users.get(userId).rewards.add(m("IIDD", id, "FromUserId", 0, "NickName", "系统", "HeadImgUrl", "", "ReWardType", type,
				"RewardValues", value, "Msg", msg, "AddDate", now()));
		return id;
	}

	public int addField(String name, String city, double lat, double lng, double... pointLatLngs) {
		int id = fields.size() + 1;
		List<Map<String, Object>> pts = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < pointLatLngs.length; i += 2)
			pts.add(m("PointId", id * 100 + i / 2 + 1, "PointNo", "" + (i / 2 + 1), "PointName", name + (i / 2 + 1), "FieldId", id,
					"Lat", pointLatLngs[i], "Lng", pointLatLngs[i + 1], "IsValue", "true"));
		fields.add(m("FieldId", id, "FieldName", name, "Lat", lat, "Lng", lng, "City", city, "FieldVersion", "1", "Points", pts));
		return id;
	}

	public void setSchool(int userId, String schoolId, double minSpeed, double maxSpeed, int lengths, int needPhoto) {
		users.get(userId).school = m("SchoolId", schoolId, "MinSpeed", minSpeed, "MaxSpeed", maxSpeed, "Lengths", lengths, "IsNeedPhoto", needPhoto);
	}

	void on(String path, Handler h) {
		routes.put(path, h);
	}

	String id() {
		return String.valueOf(++seq);
	}

	private void serve(HttpExchange x) throws IOException {
		String[] p = x.getRequestURI().getRawPath().split("/");
		Handler h = p.length > 3 ? routes.get(p[2] + "/" + p[3]) : null;
		byte[] out = null;
		if (h != null) {
			Req r = new Req();
			r.path = p[2] + "/" + p[3];
			r.body = x.getRequestBody().readAllBytes();
			r.type = x.getRequestHeaders().getFirst("Content-Type");
			String tok = dec(p[1]), raw = x.getRequestURI().getRawQuery();
			for (User u : users.values())
				if (tok.equals(u.token))
					r.u = u;
			if (raw != null)
				for (String kv : raw.split("&")) {
					int e = kv.indexOf('=');
					if (e > 0)
						r.q.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
				}
			Object res;
			synchronized (this) {
				try {
					res = r.u == null && !r.path.equals("QM_Users/Login") ? fail("NotLogin") : h.run(r);
				} catch (Exception e) {
					res = fail(e.toString());
				}
			}
			out = json(res).getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		if (out != null)
			x.getResponseBody().write(out);
		x.close();
	}

	static String dec(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	static Map<String, Object> ok(Object data) {
		return m("Success", true, "Data", data);
	}

	static Map<String, Object> fail(String err) {
		return m("Success", false, "Data", 0, "ErrMsg", err);
	}

	static int n(Map<String, Object> map, String k) {
		return ((Number) map.get(k)).intValue();
	}

	static int inc(Map<String, Object> map, String k, int v) {
		map.put(k, n(map, k) + v);
		return n(map, k);
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	static <T> List<T> page(List<T> l, int p, int size) {
		return l.subList(Math.min(l.size(), (p - 1) * size), Math.min(l.size(), p * size));
	}

	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof Collection) {
			for (Object e : (Collection<?>) o)
				b.append(b.length() == 0 ? "[" : ",").append(json(e));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (!(o instanceof String))
			return String.valueOf(o);
		b.append('"');
		for (char c : ((String) o).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
