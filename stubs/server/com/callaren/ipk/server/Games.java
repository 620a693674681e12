// Stand-in for the maker's server: hunt races (QM_Games), their points, players and ranking.
package com.callaren.ipk.server;

import static com.callaren.ipk.server.StandInServer.*;

import java.util.*;

/**
 * Registers the race handlers on a StandInServer. Games live in s.games by GameId, each game's
 * ordered treasure points in s.gamePoints, and each player's entry in the shared s.joins list. out
 * adds derived figures to a copy of a game, and ranking re-sorts a game's entries and writes
 * FinalRanking into them, so any call that ranks also changes the stored entries. AddGame must
 * come first for a game, because it creates the point list that out and the point handlers read
 * without a null check.
 */
class Games {
	/**
	 * Fields that fill copies from the request on create and edit; IsLimited and PCount are stored
	 * as ints, the rest as strings.
	 */
	static final String[] KEYS = {"GameName", "GameType", "GameDate", "Intro", "IsLimited", "PCount", "Creater", "CheckCode", "Address",
			"Country", "Province", "City"};

	static void add(StandInServer s) {
		s.on("QM_Games/AddGame", r -> {
			// Station starts at 1; EditGame stops changing the game once it is above 1, and
			// SetGameStation moves it.
			Map<String, Object> g = m("GameId", s.id(), "Station", 1, "CreateUser", r.u.id);
			fill(g, r);
			s.games.put((String) g.get("GameId"), g);
			s.gamePoints.put((String) g.get("GameId"), new ArrayList<Map<String, Object>>());
			return ok(out(s, g));
		});
		s.on("QM_Games/EditGame", r -> {
			Map<String, Object> g = s.games.get(r.s("GameId"));
			// Only the creator may edit.
			if (n(g, "CreateUser") != r.u.id)
				return fail("NotCreater");
			// A game past station 1 answers ok("Began") and stays unchanged, so callers must read
			// the payload, not just success.
			if (n(g, "Station") > 1)
				return ok("Began");
			fill(g, r);
			return ok(out(s, g));
		});
		// An unknown id gives an empty map rather than a failure.
		s.on("QM_Games/GetGameInfoByGameId", r -> ok(s.games.containsKey(r.s("GameId")) ? out(s, s.games.get(r.s("GameId"))) : m()));
		s.on("QM_Games/GetMyGameStatusByGameId", r -> {
			Map<String, Object> j = join(s, r.s("GameId"), r.u.id);
			// Checked in order: the game must exist, then the user's entry, then its finish flag.
			return ok(m("Status", !s.games.containsKey(r.s("GameId")) ? "NoGame" : j == null ? "NoJoin" : n(j, "IsFinished") == 1 ? "Finished" : "Join"));
		});
		s.on("QM_Games/MyCreatedGames", r -> {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> g : s.games.values())
				if (n(g, "CreateUser") == r.u.id)
					l.add(out(s, g));
			return ok(l);
		});
		s.on("QM_Games/MyJoinedGames", r -> {
			List<Object> l = new ArrayList<Object>();
			// One copy of the game for each of the user's entries.
			for (Map<String, Object> j : s.joins)
				if (n(j, "UserId") == r.u.id)
					l.add(out(s, s.games.get(j.get("GameId"))));
			return ok(l);
		});
		s.on("QM_Games/SearchGames", r -> {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> g : s.games.values())
				if (((String) g.get("GameName")).contains(r.s("GameName")) && like(g, r, "Country") && like(g, r, "Province") && like(g, r, "City"))
					l.add(out(s, g));
			return ok(page(l, r.i("PageNum"), 10));
		});
		s.on("QM_Games/SetGameStation", r -> {
			s.games.get(r.s("GameId")).put("Station", r.i("Station"));
			return ok(1);
		});
		s.on("QM_Games/AddGamePoints", r -> {
			List<Map<String, Object>> l = s.gamePoints.get(r.s("GameId"));
			// A point with an existing OrderId replaces it, and the re-sort keeps the list in
			// OrderId order, the order out measures length along.
			l.removeIf(p -> n(p, "OrderId") == r.i("OrderId"));
			l.add(m("IIDD", s.id(), "OrderId", r.i("OrderId"), "Lat", r.d("Lat"), "Lng", r.d("Lng")));
			l.sort(Comparator.comparingInt(p -> n(p, "OrderId")));
			return ok(1);
		});
		s.on("QM_Games/GetGamePointsByGameId", r -> ok(s.gamePoints.getOrDefault(r.s("GameId"), new ArrayList<Map<String, Object>>())));
		s.on("QM_Games/DeleteGamePointsByGameId", r -> {
			s.gamePoints.get(r.s("GameId")).clear();
			return ok(1);
		});
		s.on("QM_Games/JoinGame", r -> {
			Map<String, Object> g = s.games.get(r.s("GameId")), j = join(s, r.s("GameId"), r.u.id);
			// A second join returns the existing entry before the code or capacity are checked.
			if (j != null)
				return ok(j);
			// A station of 3 is refused with the same ErrCode answer as a wrong check code.
			if (n(g, "Station") == 3 || !g.get("CheckCode").equals(r.s("CheckCode")))
				return fail("ErrCode");
			// PCount 0 means no limit; with PCount 5 and five entries, BCount is 5 and the join
			// fails with Full.
			if (n(g, "PCount") > 0 && n(out(s, g), "BCount") >= n(g, "PCount"))
				return fail("Full");
			j = m("IIDD", s.id(), "GameId", g.get("GameId"), "UserId", r.u.id, "Scores", 0, "Lengths", 0, "Times", 0, "JoinTime", now(),
					"StartTime", "", "EndTime", "", "FinalRanking", 0, "LastPoint", 0, "IsFinished", 0);
			s.joins.add(j);
			return ok(j);
		});
		s.on("QM_Games/StartGame", r -> {
			mine(s, r).put("StartTime", now());
			return ok(1);
		});
		s.on("QM_Games/UpdateLastPoint", r -> {
			Map<String, Object> j = mine(s, r);
			j.putAll(m("Lengths", r.i("Lengths"), "Times", r.i("Times"), "LastPoint", r.i("LastPoint")));
			// ranking rewrites every entry of the game, so the answer is the caller's current
			// place.
			ranking(s, (String) j.get("GameId"));
			return ok(j.get("FinalRanking"));
		});
		s.on("QM_Games/FinishGame", r -> {
			Map<String, Object> j = mine(s, r);
			j.putAll(m("StartTime", r.s("StartTime"), "EndTime", r.s("EndTime"), "Lengths", r.i("Lengths"), "Scores", r.i("Scores"),
					"Times", r.i("Times"), "LastPoint", r.i("LastPoint"), "IsFinished", 1));
			ranking(s, (String) j.get("GameId"));
			return ok("1");
		});
		s.on("QM_Games/GetGameRankingByGameId", r -> {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> j : ranking(s, r.s("GameId"))) {
				Map<String, Object> x = new LinkedHashMap<String, Object>(j);
				// NickName goes on a copy, so the stored entry never carries it.
				x.put("NickName", s.users.get(n(j, "UserId")).info.get("NickName"));
				l.add(x);
			}
			return ok(l);
		});
	}

	static void fill(Map<String, Object> g, Req r) {
		for (String k : KEYS)
			g.put(k, k.equals("IsLimited") || k.equals("PCount") ? (Object) r.i(k) : r.s(k));
	}

	static boolean like(Map<String, Object> g, Req r, String k) {
		return r.s(k).isEmpty() || r.s(k).equals(g.get(k));
	}

	/**
	 * Length is the sum of dist over consecutive points in OrderId order, rounded: three points
	 * 200 apart give 400. BCount is the number of entries, taken from ranking, which also rewrites
	 * FinalRanking.
	 */
	static Map<String, Object> out(StandInServer s, Map<String, Object> g) {
		List<Map<String, Object>> pts = s.gamePoints.get(g.get("GameId"));
		double len = 0;
		for (int i = 1; i < pts.size(); i++)
			len += dist((Double) pts.get(i - 1).get("Lat"), (Double) pts.get(i - 1).get("Lng"), (Double) pts.get(i).get("Lat"), (Double) pts.get(i).get("Lng"));
		Map<String, Object> o = new LinkedHashMap<String, Object>(g);
		o.putAll(m("BCount", ranking(s, (String) g.get("GameId")).size(), "Lengths", (int) Math.round(len), "PointCount", pts.size()));
		return o;
	}

	static Map<String, Object> join(StandInServer s, String gameId, int userId) {
		for (Map<String, Object> j : s.joins)
			if (j.get("GameId").equals(gameId) && n(j, "UserId") == userId)
				return j;
		return null;
	}

	/**
	 * Finds the entry by IIDD only when it belongs to the caller, otherwise null.
	 */
	static Map<String, Object> mine(StandInServer s, Req r) {
		for (Map<String, Object> j : s.joins)
			if (j.get("IIDD").equals(r.s("IIDD")) && n(j, "UserId") == r.u.id)
				return j;
		return null;
	}

	// finished first, then more points reached, then less time
	static List<Map<String, Object>> ranking(StandInServer s, String gameId) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> j : s.joins)
			if (j.get("GameId").equals(gameId))
				l.add(j);
		// Negated keys sort descending. Example: A finished at point 3 in 900, B finished at point
		// 3 in 800, C unfinished at point 5, giving B 1, A 2, C 3.
		l.sort(Comparator.comparingInt((Map<String, Object> j) -> -n(j, "IsFinished")).thenComparingInt(j -> -n(j, "LastPoint"))
				.thenComparingInt(j -> n(j, "Times")));
		// Places start at 1 and are written into the shared entries.
		for (int i = 0; i < l.size(); i++)
			l.get(i).put("FinalRanking", i + 1);
		return l;
	}
}
