// Stand-in for the maker's server: friends, nearby runners, meet-ups (JiJie).
package com.callaren.ipk.server;

import static com.callaren.ipk.server.StandInServer.*;

import java.util.*;

/**
 * Registers handlers for friends, runner search and meet-ups (JiJie). Friendship is recorded on
 * both users. The nearby search reads the positions Runs stores on each user. Meet-ups are kept in
 * s.jijie and found either by a lat/lng box or by province, city and district.
 */
class Social {
	static void add(StandInServer s) {
		s.on("QM_User_Friends/GetFriendInfos", r -> ok(friends(s, r.u)));
		s.on("QM_User_Friends/AddFriend", r -> {
			User to = s.users.get(r.i("ToUserId"));
			// An unknown id, or the caller's own id, fails with notuser.
			if (to == null || to == r.u)
				return fail("notuser");
			to.friends.add(r.u.id);
			r.u.friends.add(to.id);
			return ok(1);
		});
		s.on("QM_User_Friends/GetUsrerByCondition", r -> {
			List<Object> l = new ArrayList<Object>();
			for (User u : s.users.values())
				if (!r.s("NickName").isEmpty() && ((String) u.info.get("NickName")).contains(r.s("NickName"))
						|| !r.s("Mobile").isEmpty() && r.s("Mobile").equals(u.info.get("Mobile")))
					l.add(runner(u));
			return ok(l);
		});
		s.on("QM_User_Friends/GetUserByLatLng", r -> {
			List<Object> l = new ArrayList<Object>();
			for (User u : s.users.values()) {
				int age = n(u.info, "OldYears");
				if (u != r.u && u.lat >= r.d("minLat") && u.lat <= r.d("maxLat") && u.lng >= r.d("minLng") && u.lng <= r.d("maxLng")
						&& (r.s("Sex").isEmpty() || r.s("Sex").equals(u.info.get("Sex")))
						&& (r.s("OldYears").isEmpty() || r.i("OldYears") == Math.min(6, (age - 1) / 10 + 1)))
					l.add(runner(u));
			}
			Map<String, Object> res = ok(page(l, r.i("PageIndex"), 10));
			// PageCount rounds up: 21 runners give 3 pages and none give 0.
			res.putAll(m("PageIndex", r.i("PageIndex"), "PageCount", (l.size() + 9) / 10));
			return res;
		});
		s.on("QM_JiJie/AddJiJie", r -> {
			String t = r.s("JJDateTime");
			Map<String, Object> j = m("IIDD", s.id(), "UserId", r.u.id, "Title", r.s("Title"), "ADRLat", r.d("ADRLat"), "ADRLng", r.d("ADRLng"),
					"ADRText", r.s("ADRText"), "JJDateTime", t.length() == 16 ? t + ":00" : t);
			for (String k : new String[] {"ADR_Province", "ADR_City", "ADR_District", "Types", "Limit_Sex", "Limit_Old_From", "Limit_Old_To"})
				j.put(k, r.s(k));
			s.jijie.add(j);
			return ok(1);
		});
		s.on("QM_JiJie/GetJiJieByLatLng", r -> {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> j : s.jijie) {
				double la = (Double) j.get("ADRLat"), ln = (Double) j.get("ADRLng");
				if (la >= r.d("minLat") && la <= r.d("maxLat") && ln >= r.d("minLng") && ln <= r.d("maxLng"))
					l.add(j);
			}
			return ok(page(l, r.i("PageNo"), 10));
		});
		s.on("QM_JiJie/GetJiJieByShengShiQu", r -> {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> j : s.jijie) {
				boolean in = true;
				for (String k : new String[] {"Province", "City", "District"})
					in &= r.s(k).isEmpty() || r.s(k).equals(j.get("ADR_" + k));
				if (in)
					l.add(j);
			}
			return ok(page(l, r.i("PageNo"), 10));
		});
	}

	// the user and the friends, best score first
	static List<Map<String, Object>> friends(StandInServer s, User me) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		List<Integer> ids = new ArrayList<Integer>(me.friends);
		// The user goes first, and the stable sort keeps the user ahead of friends with an equal
		// score.
		ids.add(0, me.id);
		for (int id : ids) {
			User u = s.users.get(id);
			// Sex is stored as a string and parsed to an int; a non-numeric value throws.
			l.add(m("UserID", u.id, "NickName", u.info.get("NickName"), "Sex", Integer.parseInt((String) u.info.get("Sex")),
					"Lengths", u.stat.get("MaxLengths"), "Times", u.stat.get("MaxSeconds"), "PersonId", u.stat.get("LastPersonId"),
					"Scores", u.stat.get("MaxScores"), "HeadImgUrl", u.info.get("HeadImgUrl"), "PersonLevel", u.stat.get("LastPersonLevels"),
					"Lifes", u.stat.get("Lifes")));
		}
		l.sort(Comparator.comparingInt(f -> -n(f, "Scores")));
		return l;
	}

	/**
	 * The public view of a runner used by both searches, with position and last report time.
	 */
	static Map<String, Object> runner(User u) {
		return m("UserID", u.id, "NickName", u.info.get("NickName"), "Sex", Integer.parseInt((String) u.info.get("Sex")), "Lat", u.lat,
				"Lng", u.lng, "OldYears", u.info.get("OldYears"), "LastTime", u.lastTime, "HeadImgUrl", u.info.get("HeadImgUrl"));
	}
}
