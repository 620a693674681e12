// Stand-in for the maker's server: users, login, profile, wallet, persons, rewards, feedback.
package com.callaren.ipk.server;

import static com.callaren.ipk.server.StandInServer.*;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.*;

class Users {
	static final int[] PRICE = {0, 468, 358, 688}, PAY = {0, 2, 2, 1}; // PAY: bought with gold (1) or diamonds (2)
	static final int MAX_LEVEL = 5;
	static final Map<Integer, Integer> GOLD = Map.of(1000, 10, 2000, 18, 5000, 45, 10000, 88, 50000, 430, 100000, 830);

	static void add(StandInServer s) {
		s.on("QM_Users/Login", r -> {
			User u = null;
			for (User x : s.users.values())
				if (r.q.containsKey("wxCode") ? r.s("IMEI").equals(x.imei) : r.s("IMEICode").equals(x.imeiCode))
					u = x;
			if (u == null && !r.q.containsKey("wxCode"))
				return fail("NoUser");
			if (u == null)
				u = create(s, r.s("IMEI"));
			u.token = UUID.randomUUID().toString().replace("-", "");
			return ok(m("Token", u.token, "UserId", u.id, "IMEICode", u.imeiCode, "SingleReward", signDay(u),
					"RewardMsgCount", u.rewards.size(), "AndroidVer", s.androidVer));
		});
		s.on("QM_Users/GetLoginInfoByUserId", r -> {
			User u = r.u;
			u.info.put("IsSchoolMode", u.school == null ? 0 : 1);
			Map<String, Object> d = m("User", u.info, "UserStatic", u.stat, "FriendInfos", Social.friends(s, u));
			if (u.school != null) {
				u.school.put("UserId", u.id);
				u.school.put("Sex", u.info.get("Sex"));
				d.put("SchoolRun", u.school);
			}
			return ok(d);
		});
		s.on("QM_Users/UpdateUserInfo", r -> {
			r.u.info.putAll(m("Weights", r.i("Weights"), "Heights", r.i("Heights"), "Birthday", r.s("BirthDay"), "OldYears", r.i("OldYears")));
			return ok("1");
		});
		s.on("QM_Users/GetMobileVerify", r -> {
			s.smsCodes.put(r.s("Mobile"), String.valueOf(100000 + s.random.nextInt(900000)));
			return ok("1");
		});
		s.on("QM_Users/UpdateMobile", r -> {
			if (!r.s("VerifyCode").equals(s.smsCodes.get(r.s("Mobile"))))
				return m("Success", false, "Data", "ErrCode");
			s.smsCodes.remove(r.s("Mobile"));
			r.u.info.putAll(m("Mobile", r.s("Mobile"), "Verifyvode", r.i("VerifyCode")));
			return ok("1");
		});
		s.on("QM_Users/GetSignReward", r -> {
			int d = signDay(r.u);
			if (d == 0)
				return fail("Signed");
			if (d % 3 == 0)
				inc(r.u.stat, "Diamonds", 10 + 10 * (d / 3));
			else
				inc(r.u.stat, "GoldCoins", 500 * (d - d / 3));
			r.u.signDay = d;
			r.u.lastSign = LocalDate.now().toString();
			return wallet(r.u);
		});
		s.on("QM_Users/GetRewardMsgLists", r -> ok(page(r.u.rewards, r.i("PageNum"), 10)));
		s.on("QM_Users/GetTheReward", r -> {
			for (Map<String, Object> w : r.u.rewards)
				if (w.get("IIDD").equals(r.s("IIDD"))) {
					r.u.rewards.remove(w);
					inc(r.u.stat, (String) w.get("ReWardType"), n(w, "RewardValues"));
					return wallet(r.u);
				}
			return fail("NoReward");
		});
		s.on("QM_User_Static/GetUserStaticByUserId", r -> {
			User u = s.users.get(r.i("UserId"));
			return ok(m("NickName", u.info.get("NickName"), "Sex", Integer.parseInt((String) u.info.get("Sex")),
					"HeadImgUrl", u.info.get("HeadImgUrl"), "Data", u.stat));
		});
		s.on("QM_User_Static/BuyGold", r -> {
			Integer cost = GOLD.get(r.i("Gold"));
			if (cost == null || n(r.u.stat, "Diamonds") < cost)
				return fail("NoDiamond");
			return ok(m("Gold", inc(r.u.stat, "GoldCoins", r.i("Gold")), "Diamond", inc(r.u.stat, "Diamonds", -cost)));
		});
		s.on("QM_User_Static/BuyDiamond", r -> {
			if (!r.u.paid.remove((Integer) r.i("Diamond")))
				return fail("NotPaid");
			return ok(m("Diamond", inc(r.u.stat, "Diamonds", r.i("Diamond"))));
		});
		s.on("QM_User_Static/ReduceDiamonds", r -> {
			int v = r.i("Diamonds");
			if (v > 0 || n(r.u.stat, "Diamonds") + v < 0)
				return fail("NoDiamond");
			return ok(inc(r.u.stat, "Diamonds", v));
		});
		s.on("QM_User_Static/BuyPower", r -> {
			int cost = 2 * r.i("Power");
			if (n(r.u.stat, "Diamonds") < cost)
				return fail("NoDiamond");
			return ok(m("Power", inc(r.u.stat, "Powers", r.i("Power")), "Diamond", inc(r.u.stat, "Diamonds", -cost)));
		});
		s.on("QM_User_Person/GetUserPersonByUserId", r -> ok(person(s.users.get(r.i("userid")), r.i("PersonId"))));
		s.on("QM_User_Person/ShowPersonList", r -> {
			List<Object> l = new ArrayList<Object>();
			for (int p = 1; p <= 4; p++)
				l.add(person(r.u, p));
			return ok(l);
		});
		s.on("QM_User_Person/BuyPerson", r -> {
			int p = r.i("PersonId");
			String key = PAY[p - 1] == 1 ? "GoldCoins" : "Diamonds";
			if (r.u.persons[p - 1] > 0 || n(r.u.stat, key) < PRICE[p - 1])
				return fail("NoMoney");
			inc(r.u.stat, key, -PRICE[p - 1]);
			r.u.persons[p - 1] = 1;
			return personWallet(r.u, p);
		});
		s.on("QM_User_Person/UpgradePerson", r -> {
			int p = r.i("PersonId");
			Map<String, Object> x = person(r.u, p);
			String key = n(x, "UpType") == 1 ? "GoldCoins" : "Diamonds";
			if (r.u.persons[p - 1] == 0 || n(x, "UpType") == 0 || n(r.u.stat, key) < n(x, "UpMoney"))
				return fail("NoMoney");
			inc(r.u.stat, key, -n(x, "UpMoney"));
			r.u.persons[p - 1]++;
			return personWallet(r.u, p);
		});
		s.on("QM_User_Person/SelectPerson", r -> {
			if (r.u.persons[r.i("PersonId") - 1] == 0)
				return fail("NotOwned");
			r.u.stat.put("LastPersonId", r.i("PersonId"));
			sync(r.u);
			return ok(1);
		});
		s.on("QM_Advices/GiveAdvice", r -> {
			Map<String, String> f = new HashMap<String, String>();
			f.put("UserId", "" + r.u.id);
			for (String kv : new String(r.body, StandardCharsets.UTF_8).split("&"))
				f.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
			s.feedback.add(f);
			return ok(1);
		});
	}

	static User create(StandInServer s, String imei) {
		User u = new User(s.users.size() + 1);
		u.imei = imei;
		u.imeiCode = UUID.randomUUID().toString();
		u.info.putAll(m("UserID", u.id, "City", "", "Country", "", "Province", "", "HeadImgUrl", "", "NickName", "跑客" + u.id, "Sex", "1",
				"Level_Lengh", 0, "IsBgMusic", 1, "IsSchoolMode", 0, "Weights", 0, "Heights", 0, "Birthday", null, "OldYears", 0,
				"Mobile", "", "Verifyvode", 0));
		for (String k : new String[] {"Diamonds", "GoldCoins", "FieldCount", "MaxLengths", "MaxScores", "MaxSeconds",
				"The1Nums", "The2Nums", "The3Nums", "TotalLengths", "TotalSeconds", "TotalScores"})
			u.stat.put(k, 0);
		u.stat.putAll(m("ScoreLevel", 1, "Powers", 10, "UserId", u.id, "LastPersonId", 1));
		sync(u);
		s.users.put(u.id, u);
		return u;
	}

	static int signDay(User u) {
		LocalDate t = LocalDate.now();
		return t.toString().equals(u.lastSign) ? 0 : t.minusDays(1).toString().equals(u.lastSign) ? u.signDay % 15 + 1 : 1;
	}

	static Map<String, Object> person(User u, int p) {
		int l = u.persons[p - 1], v = Math.max(l, 1);
		return m("PersonId", p, "Levels", l, "LifeValue", 1000 + 100 * (p - 1) + 100 * (v - 1), "LenValue", 1 + 0.5 * (v - 1),
				"PlusLife", (p - 1) / 20.0, "PlusCoin", (p - 1) / 20.0, "PlusScore", (p - 1) / 20.0,
				"UpType", l == 0 ? PAY[p - 1] : l == MAX_LEVEL ? 0 : l < 3 ? 1 : 2, "UpMoney", l == 0 ? PRICE[p - 1] : l == MAX_LEVEL ? 0 : l < 3 ? 1000 * l : 50 * l);
	}

	static void sync(User u) {
		Map<String, Object> p = person(u, n(u.stat, "LastPersonId"));
		int owned = 0;
		for (int l : u.persons)
			owned += l > 0 ? 1 : 0;
		u.stat.putAll(m("PersonCount", owned, "LastPersonLevels", p.get("Levels"), "LastPersonLifeValue", p.get("LifeValue"),
				"LastPersonLenValue", p.get("LenValue"), "Lifes", p.get("LifeValue")));
	}

	static Map<String, Object> wallet(User u) {
		return ok(m("GoldCoins", u.stat.get("GoldCoins"), "Diamonds", u.stat.get("Diamonds")));
	}

	static Map<String, Object> personWallet(User u, int p) {
		sync(u);
		Map<String, Object> d = person(u, p);
		d.putAll(m("GoldCoins", u.stat.get("GoldCoins"), "Diamonds", u.stat.get("Diamonds")));
		return ok(d);
	}
}
