// Stand-in for the maker's server: runs, fields and their points, group runs (YuePao).
package com.callaren.ipk.server;

import static com.callaren.ipk.server.StandInServer.*;

import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Registers the handlers for solo runs, field (school) runs and group runs. Runs are kept in
 * s.runs, group runs in s.yuepao and fields in s.fields. start takes one power from the user's
 * stats and stores the run; end decodes the scores a client sends and adds them to those stats.
 * near and route choose the points a run follows: a field's points when one is close, otherwise a
 * straight line north.
 */
class Runs {
	static void add(StandInServer s) {
		s.on("QM_User_Field/SetLastLatLngByField", r -> {
			// The user's last position and time are what Social's GetUserByLatLng filters and
			// shows.
			r.u.lat = r.d("Lat");
			r.u.lng = r.d("Lng");
			r.u.lastTime = now();
			return ok(1);
		});
		s.on("QM_Fields/GetFieldsByLngLat", r -> {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : s.fields) {
				double d = dist(r.d("Lat"), r.d("Lng"), (Double) f.get("Lat"), (Double) f.get("Lng"));
				// A field is listed when within 10000 or in the same City; Points are dropped from
				// the copy, and the list is sorted nearest first.
				if (d < 10000 || f.get("City").equals(r.s("City"))) {
					Map<String, Object> c = new LinkedHashMap<String, Object>(f);
					c.remove("Points");
					c.put("Distance2LonLat", (int) Math.round(d));
					l.add(c);
				}
			}
			l.sort(Comparator.comparingInt(c -> n(c, "Distance2LonLat")));
			return ok(l);
		});
		// FieldId is a 1-based index into s.fields.
		s.on("QM_Points/Get", r -> ok(s.fields.get(r.i("FieldId") - 1).get("Points")));
		// Without Lat, the run starts with no points.
		s.on("QM_Runs/StartRun", r -> start(s, r, r.q.containsKey("Lat") ? route(r.d("Lat"), r.d("Lng"), r.i("Level_Length")) : new ArrayList<Object>()));
		s.on("QM_Runs/StartRunForSchool", r -> {
			Map<String, Object> f = near(s, r.d("Lat"), r.d("Lng"));
			// With no field within reach, no run is stored and no power is spent; RunId is empty.
			if (f == null)
				return ok(m("RunId", "", "StartTime", now(), "Routes", "", "Points", new ArrayList<Object>()));
			return start(s, r, (List<?>) f.get("Points"));
		});
		// S1 carries the RunId; EndRun and EndRunForSchool behave alike.
		s.on("QM_Runs/EndRun", r -> end(r, s.runs.get(r.s("S1")), false));
		s.on("QM_Runs/EndRunForSchool", r -> end(r, s.runs.get(r.s("S1")), false));
		// Group runs skip the owner and already-ended checks in end.
		s.on("QM_Runs/EndRunForYuePao", r -> end(r, s.yuepao.get(r.s("S1")), true));
		s.on("QM_Runs/UploadPhoto", r -> {
			byte[] b = r.body;
			int k = r.type == null ? -1 : r.type.indexOf("boundary=");
			if (k >= 0) {
				// ISO-8859-1 maps each byte to one char, so text offsets equal byte offsets. The
				// photo runs from after the blank line following the first boundary to just before
				// CRLF and the next boundary; a body without a boundary is stored whole.
				String t = new String(b, StandardCharsets.ISO_8859_1), bd = "--" + r.type.substring(k + 9);
				int a = t.indexOf("\r\n\r\n", t.indexOf(bd)) + 4;
				b = Arrays.copyOfRange(b, a, t.indexOf("\r\n" + bd, a));
			}
			s.photos.put(r.s("RunId"), b);
			return ok(1);
		});
		s.on("QM_YuePao/AddYuePaoByPoints", r -> {
			Map<String, Object> f = near(s, r.d("Lat"), r.d("Lng"));
			// Types is 1 with a generated route when no field is near, 2 with the field's points;
			// the creator is the first member.
			Map<String, Object> y = m("YPID", s.id(), "NickName", r.u.info.get("NickName"), "CreateTime", now(), "Types", f == null ? 1 : 2,
					"FieldId", f == null ? 0 : f.get("FieldId"), "FieldName", f == null ? "" : f.get("FieldName"), "YPCounts", 1,
					"Points", f == null ? route(r.d("Lat"), r.d("Lng"), r.i("Lengths")) : f.get("Points"),
					"Level_Length", r.i("Lengths"), "Members", new ArrayList<Integer>(List.of(r.u.id)));
			s.yuepao.put((String) y.get("YPID"), y);
			return ok(y);
		});
		s.on("QM_YuePao/GetYuePaoByYPID", r -> s.yuepao.containsKey(r.s("YPID")) ? ok(s.yuepao.get(r.s("YPID"))) : fail("NoYuePao"));
		s.on("QM_YuePao/JoinYuePao", r -> {
			Map<String, Object> y = s.yuepao.get(r.s("YPID"));
			@SuppressWarnings("unchecked")
			List<Integer> l = (List<Integer>) y.get("Members");
			// Joining again adds no duplicate, and YPCounts is recounted from the members.
			if (!l.contains(r.u.id))
				l.add(r.u.id);
			y.put("YPCounts", l.size());
			return ok(1);
		});
	}

	/**
	 * Nearest field within 1000, or null; with <=, a later field at an equal distance wins.
	 */
	static Map<String, Object> near(StandInServer s, double lat, double lng) {
		Map<String, Object> best = null;
		double bd = 1000;
		for (Map<String, Object> f : s.fields) {
			double d = dist(lat, lng, (Double) f.get("Lat"), (Double) f.get("Lng"));
			if (d <= bd) {
				best = f;
				bd = d;
			}
		}
		return best;
	}

	// treasure points every 200 m due north of the start, as far as the run's length
	static List<Object> route(double lat, double lng, int length) {
		List<Object> l = new ArrayList<Object>();
		// At least one point; length 450 gives 2 points, at 200 and 400, and length 100 gives 1
		// point, at 200. 111320 is about the metres per degree of latitude.
		for (int i = 1; i <= Math.max(1, length / 200); i++)
			l.add(m("Lat", lat + i * 200 / 111320.0, "Lng", lng, "PointNo", "" + i));
		return l;
	}

	/**
	 * Fails with NoPower below one power. Routes is "lat,lng;lat,lng" over the points, and the
	 * reply copy adds the user's last life and length values and the lowered Powers.
	 */
	static Object start(StandInServer s, Req r, List<?> pts) {
		Map<String, Object> st = r.u.stat;
		if (n(st, "Powers") < 1)
			return fail("NoPower");
		StringBuilder routes = new StringBuilder();
		for (Object p : pts)
			routes.append(routes.length() == 0 ? "" : ";").append(((Map<?, ?>) p).get("Lat")).append(',').append(((Map<?, ?>) p).get("Lng"));
		Map<String, Object> run = m("RunId", s.id(), "UserId", r.u.id, "StartTime", now(), "Level_Length",
				r.q.containsKey("Level_Length") ? r.i("Level_Length") : 0, "FUserId", r.q.containsKey("FUserId") ? r.i("FUserId") : 0,
				"Routes", routes.toString(), "Points", pts);
		s.runs.put((String) run.get("RunId"), run);
		Map<String, Object> d = new LinkedHashMap<String, Object>(run);
		d.putAll(m("LifeValue", st.get("LastPersonLifeValue"), "LenValue", st.get("LastPersonLenValue"), "Powers", inc(st, "Powers", -1)));
		return ok(d);
	}

	static Object end(Req r, Map<String, Object> run, boolean yp) {
		// Fails when the run is missing; a solo run also fails if it has already ended or belongs
		// to someone else.
		if (run == null || !yp && (run.containsKey("EndTime") || n(run, "UserId") != r.u.id))
			return fail("NoRun");
		String k = r.s("S8");
		int[] v = new int[11];
		// Each character of S2–S10, except S7, is a digit equal to its index in the key S8: with
		// key "abcdefghij", S2 "cb" gives 21. A character missing from the key adds -1.
		for (int i = 2; i <= 10; i++)
			for (char c : (i == 7 ? "" : r.s("S" + i)).toCharArray())
				v[i] = v[i] * 10 + k.indexOf(c);
		// Group runs record nothing on the run itself.
		if (!yp)
			run.putAll(m("Scores", v[2], "GoldCoins", v[3], "Times", v[4], "Lengths", v[5], "IsFinished", r.i("S7"), "Diamonds", v[9],
					"DiamondTreasures", v[10], "EndTime", now()));
		Map<String, Object> st = r.u.stat;
		inc(st, "GoldCoins", v[3]);
		inc(st, "Diamonds", v[9]);
		inc(st, "TotalScores", v[2]);
		inc(st, "TotalSeconds", v[4]);
		inc(st, "TotalLengths", v[5]);
		st.put("MaxScores", Math.max(n(st, "MaxScores"), v[2]));
		st.put("MaxSeconds", Math.max(n(st, "MaxSeconds"), v[4]));
		st.put("MaxLengths", Math.max(n(st, "MaxLengths"), v[5]));
		// A group run costs its power here, at the end, and never goes below 0.
		if (yp)
			st.put("Powers", Math.max(0, n(st, "Powers") - 1));
		// Only a finished plain EndRun raises the user's Level_Lengh, and only when the run's
		// level is higher.
		if (r.path.endsWith("/EndRun") && r.i("S7") == 1 && n(run, "Level_Length") > n(r.u.info, "Level_Lengh"))
			r.u.info.put("Level_Lengh", run.get("Level_Length"));
		return ok(m("GoldCoins", st.get("GoldCoins"), "Diamonds", st.get("Diamonds")));
	}
}
