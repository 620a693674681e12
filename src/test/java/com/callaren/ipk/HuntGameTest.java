package com.callaren.ipk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.callaren.ipk.activity.CreateHuntGameNew;
import com.callaren.ipk.activity.CreateHuntRouteActivity;
import com.callaren.ipk.activity.GameSelectLevelActivity;
import com.callaren.ipk.activity.GameRaceActivity;
import com.callaren.ipk.activity.HuntGameActivity;
import com.callaren.ipk.activity.WinActivity;
import com.callaren.ipk.activity.MyGameActivity;
import com.callaren.ipk.server.StandInServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class HuntGameTest extends AppTest {
	static final double LAT = 31.3, LNG = 120.6;

	/** Logs in, opens the home screen and gives it a GPS fix in 苏州 (the hunt screens read the address from it). */
	StandInServer.User located(StandInServer.User u) throws Exception {
		Address a = new Address(Locale.CHINA);
		a.setAdminArea("江苏省");
		a.setLocality("苏州");
		a.setAddressLine(0, "江苏省苏州市姑苏区人民路1号");
		long t0 = System.currentTimeMillis();
		home();
		System.err.println("T home " + (System.currentTimeMillis() - t0));
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(a));
		fix(LAT, LNG);
		until(() -> app.getLocation() != null);
		return u;
	}

	void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T next(Class<T> c) throws Exception {
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTV)).getText().toString();
	}

	static String decode(Bitmap b) throws Exception {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	/** MyGame's create button, a bronze race (300 diamonds), then the form with the time and city wheels. */
	@Test
	public void createRace() throws Exception {
		long t0 = System.currentTimeMillis();
		StandInServer.User u = registered("creator");
		u.stat.put("Diamonds", 500);
		located(u);
		System.err.println("T located " + (System.currentTimeMillis() - t0));
		MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		my.findViewById(R.id.create_hunt_game_button).performClick();
		GameSelectLevelActivity level = next(GameSelectLevelActivity.class);
		ListView lv = (ListView) level.findViewById(R.id.game_race_level_listView);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.create_game_true).performClick();
		CreateHuntGameNew create = next(CreateHuntGameNew.class);
		assertEquals("铜赛", text(create, R.id.create_game_level));
		assertEquals("姑苏区人民路1号", text(create, R.id.create_game_address));

		type(create, R.id.create_game_name, "环湖赛");
		type(create, R.id.create_game_group, "男子组");
		type(create, R.id.create_game_checkcode, "1234");
		type(create, R.id.create_game_creater, "跑团");
		type(create, R.id.create_game_introduction, "绕湖一圈");
		create.findViewById(R.id.create_game_no).performClick();
		// the time wheel: two days on, 09:30
		create.findViewById(R.id.create_game_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 2);
		wheel(d, R.id.year).setCurrentItem(c.get(Calendar.YEAR) - 1990);
		wheel(d, R.id.month).setCurrentItem(c.get(Calendar.MONTH));
		wheel(d, R.id.day).setCurrentItem(c.get(Calendar.DATE) - 1);
		wheel(d, R.id.hour).setCurrentItem(9);
		wheel(d, R.id.min).setCurrentItem(30);
		System.err.println("T wheel " + (System.currentTimeMillis() - t0) + " " + wheelTime(d));
		ok(d);
		System.err.println("T toast " + toast());
		String date = String.format("%tF 09:30", c);
		assertEquals(date, text(create, R.id.create_game_date));
		// the city wheel: 江苏省, 苏州
		create.findViewById(R.id.create_game_ProvinceAndCity).performClick();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		((com.callaren.ipk.citywheel.WheelView) d.findViewById(R.id.province)).setCurrentItem(6);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		((com.callaren.ipk.citywheel.WheelView) d.findViewById(R.id.city)).setCurrentItem(1);
		ok(d);
		assertEquals("江苏省-苏州", text(create, R.id.create_game_ProvinceAndCity));

		System.err.println("T city " + (System.currentTimeMillis() - t0));
		create.findViewById(R.id.create_game_sure).performClick();
		until(() -> "创建成功".equals(toast()));
		System.err.println("T created " + (System.currentTimeMillis() - t0));
		Map<String, Object> g = server.games.values().iterator().next();
		assertEquals(Arrays.asList("环湖赛", "男子组", date, 1, 30, "1234", "江苏省", "苏州", u.id),
				Arrays.asList(g.get("GameName"), g.get("GameType"), g.get("GameDate"), g.get("IsLimited"), g.get("PCount"), g.get("CheckCode"),
						g.get("Province"), g.get("City"), g.get("CreateUser")));
		Cursor cur = new DBHuntGameHelper(app).getReadableDatabase().rawQuery("select GameName,PCount from HuntGame where GameId=?",
				new String[] {(String) g.get("GameId")});
		assertTrue(cur.moveToFirst());
		assertEquals("环湖赛 30", cur.getString(0) + " " + cur.getInt(1));
		assertEquals(View.VISIBLE, create.findViewById(R.id.create_game_rewrite).getVisibility());
	}

	com.callaren.ipk.timeselector.WheelView wheel(AlertDialog d, int id) {
		return (com.callaren.ipk.timeselector.WheelView) d.findViewById(id);
	}
	void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String wheelTime(AlertDialog d) {
		return wheel(d, R.id.year).getCurrentItem() + "/" + wheel(d, R.id.month).getCurrentItem() + "/" + wheel(d, R.id.day).getCurrentItem() + " " + wheel(d, R.id.hour).getCurrentItem();
	}
	/** A race made on the server by its creator through the app's HttpManager (before the app runs), with its route points. */
	String game(StandInServer.User creator, String name, String code, int pCount, double... pts) throws Exception {
		HttpManager hm = app.getHttpManager();
		String tok = hm.getToken();
		hm.setToken(creator.token);
		String id = new JSONObject(hm.createHuntGame(name, "男子组", "2030-01-01 09:00", "绕湖", 0, pCount, "跑团", code, "人民路", "中国", "江苏省", "苏州"))
				.getJSONObject("Data").getString("GameId");
		for (int i = 0; i < pts.length; i += 2)
			hm.addGamePoint(id, i / 2, pts[i], pts[i + 1]);
		hm.setToken(tok);
		return id;
	}

	/** A finger tap on the map, dx/dy pixels from its centre (at zoom 16 a pixel is 4 m). */
	void tap(View map, float dx, float dy) {
		float x = map.getWidth() / 2f + dx, y = map.getHeight() / 2f + dy;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	int metres(Activity a) {
		return Integer.parseInt(text(a, R.id.hunt_route_distance).replace("m", ""));
	}

	/** The creator's race without a route: map taps 80-300 m apart, a marker tap removes one, then the upload; an edit re-uploads. */
	@Test
	public void setRoute() throws Exception {
		StandInServer.User u = registered("router");
		final String id = game(u, "环湖赛", "", 0);
		located(u);
		ActivityController<CreateHuntGameNew> ctl = Robolectric.buildActivity(CreateHuntGameNew.class,
				new Intent(app, CreateHuntGameNew.class).putExtra("GameId", id)).setup();
		until(() -> "环湖赛".equals(text(ctl.get(), R.id.create_game_name)));
		ctl.get().findViewById(R.id.set_top_btn).performClick();
		CreateHuntRouteActivity route = next(CreateHuntRouteActivity.class);
		ctl.pause().stop();
		until(() -> toast() != null && toast().startsWith("本次比赛并无点标"));
		View map = route.findViewById(R.id.createHuntRouteMap);
		tap(map, -60, 40);
		tap(map, -20, 40);
		tap(map, 30, 40);
		assertEquals(360, metres(route), 5);
		tap(map, 140, 40);
		assertEquals("新建跑点必须间于\n两红圈之间的位置!", toast());
		assertEquals(360, metres(route), 5);
		tap(map, 30, 40);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您确定要删除'3'号跑点?", ((TextView) d.findViewById(R.id.myDialogMsg)).getText().toString());
		d.findViewById(R.id.confirm).performClick();
		assertEquals(160, metres(route), 5);
		tap(map, 40, 40);
		assertEquals(400, metres(route), 5);
		route.findViewById(R.id.createRouteOrNext1).performClick();
		until(() -> "已上传:3".equals(text(route, R.id.hunt_route_uploadAmount)) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, route.findViewById(R.id.editRouteLayout).getVisibility());
		assertEquals(3, server.gamePoints.get(id).size());

		((ViewGroup) route.findViewById(R.id.editRouteLayout)).getChildAt(0).performClick();
		tap(map, 50, -60); // the map now centres between the first and last point, 10 px left of and 40 px below the old centre
		route.findViewById(R.id.createRouteOrNext1).performClick();
		until(() -> "已上传:4".equals(text(route, R.id.hunt_route_uploadAmount)) && !ShadowDialog.getLatestDialog().isShowing());
		List<Map<String, Object>> pts = server.gamePoints.get(id);
		double len = 0;
		for (int i = 0; i < 4; i++) {
			assertEquals(i, pts.get(i).get("OrderId"));
			if (i > 0)
				len += dist(pts.get(i - 1), pts.get(i));
		}
		assertEquals(640, len, 10);
		assertEquals(-100 * 4 / 111320.0 / Math.cos(Math.toRadians(LAT)), (Double) pts.get(0).get("Lng") - (Double) pts.get(3).get("Lng"), 1e-5);
		route.findViewById(R.id.createRouteOrNext1).performClick();
		assertTrue(route.isFinishing());
		ctl.restart().start().resume();
		until(() -> "4".equals(text(ctl.get(), R.id.all_point_txt)));
		assertEquals(metres(route) + "m", text(ctl.get(), R.id.all_way_txt));
	}

	static double dist(Map<String, Object> a, Map<String, Object> b) {
		float[] r = new float[1];
		Location.distanceBetween((Double) a.get("Lat"), (Double) a.get("Lng"), (Double) b.get("Lat"), (Double) b.get("Lng"), r);
		return r[0];
	}
	/** MyGame's created tab opens the race: edit it, open it for play (to its page), then end it from the manage panel. */
	@Test
	public void manageRace() throws Exception {
		StandInServer.User u = registered("manager");
		final String id = game(u, "环湖赛", "1234", 30, LAT, LNG, LAT + 0.001, LNG);
		located(u);
		MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		my.findViewById(R.id.btnCreatedGame).performClick();
		ListView lv = (ListView) my.findViewById(R.id.hunt_check_list);
		until(() -> rows(lv) == 1);
		shadowOf(lv).performItemClick(1);
		final CreateHuntGameNew edit = next(CreateHuntGameNew.class);
		until(() -> "环湖赛".equals(text(edit, R.id.create_game_name)));
		assertEquals("铜赛", text(edit, R.id.create_game_level));
		type(edit, R.id.create_game_name, "环湖夜跑");
		edit.findViewById(R.id.create_game_rewrite).performClick();
		until(() -> "修改成功".equals(toast()));
		Map<String, Object> g = server.games.get(id);
		assertEquals(Arrays.asList("环湖夜跑", 30, "江苏省", "苏州"), Arrays.asList(g.get("GameName"), g.get("PCount"), g.get("Province"), g.get("City")));

		edit.findViewById(R.id.manage_top_btn).performClick();
		until(() -> "环湖夜跑".equals(text(edit, R.id.manage_game_name)));
		assertEquals("30", text(edit, R.id.manage_game_PCount));
		ImageView qr = (ImageView) edit.findViewById(R.id.create_game_qrcode);
		assertEquals(String.format(app.scanUrl, "Game", id), decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
		edit.findViewById(R.id.set_start).performClick();
		assertEquals(id, next(HuntGameActivity.class).getIntent().getStringExtra("GameId"));
		assertEquals(2, g.get("Station"));
		assertTrue(edit.isFinishing());

		final CreateHuntGameNew again = Robolectric.buildActivity(CreateHuntGameNew.class,
				new Intent(app, CreateHuntGameNew.class).putExtra("GameId", id)).setup().get();
		until(() -> "创建比赛已经完成，请按设置进行开始".equals(toast()));
		again.findViewById(R.id.manage_top_btn).performClick();
		until(() -> again.findViewById(R.id.game_manage_linear).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.set_start).performClick();
		until(() -> g.get("Station").equals(3));
		until(() -> "比赛结束".equals(text(again, R.id.set_start)));
		assertEquals(false, again.findViewById(R.id.set_start).isEnabled());
	}
	static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}
	/** MyGame's search tab finds another runner's race; its page shows details and status; the code joins it; the joined tab lists it. */
	@Test
	public void findAndJoin() throws Exception {
		final String id = game(registered("host"), "环湖赛", "2468", 0, LAT, LNG, LAT + 0.001, LNG);
		StandInServer.User u = registered("joiner");
		located(u);
		MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		until(() -> "您暂时未加入任何比赛哦...".equals(toast()));
		my.findViewById(R.id.btnSearchGame).performClick();
		type(my, R.id.searchEditText, "环湖");
		my.findViewById(R.id.searchConfirm).performClick();
		final ListView lv = (ListView) my.findViewById(R.id.hunt_check_list);
		until(() -> rows(lv) == 1);
		shadowOf(lv).performItemClick(1);
		final HuntGameActivity hunt = next(HuntGameActivity.class);
		until(() -> "当前可参加此比赛...".equals(toast()));
		assertEquals(Arrays.asList("环湖赛", "无限制", "跑团"), Arrays.asList(text(hunt, R.id.game_name), text(hunt, R.id.game_PCount), text(hunt, R.id.game_creater)));
		assertEquals(View.VISIBLE, hunt.findViewById(R.id.game_key).getVisibility());
		type(hunt, R.id.game_key, "2468");
		hunt.findViewById(R.id.game_start).performClick();
		until(() -> "您已经加入此比赛!".equals(toast()));
		assertEquals(1, server.joins.size());
		Map<String, Object> j = server.joins.get(0);
		assertEquals(Arrays.asList(id, u.id), Arrays.asList(j.get("GameId"), j.get("UserId")));
		Cursor cur = new DBHuntGameHelper(app).getReadableDatabase().rawQuery("select IIDD from JoinHuntGame where GameId=?", new String[] {id});
		assertTrue(cur.moveToFirst());
		assertEquals(j.get("IIDD"), cur.getString(0));

		my.findViewById(R.id.btnAddedGame).performClick();
		until(() -> rows(lv) == 1);
		assertEquals("比赛名称:环湖赛", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.list_item_joinedGameName)).getText().toString());
	}

	/** Background threads' SystemClock.sleep waits for the test to move the clock on (Robolectric's returns at once). */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class WaitingClock extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
				return;
			}
			long end = SystemClock.uptimeMillis() + ms;
			while (SystemClock.uptimeMillis() < end)
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
		}
	}

	/** Lets n seconds pass on the clock, the race timer ticking with it. */
	void seconds(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The race page (as a QR scan opens it) joins, then starts the race; GPS fixes reach the points in order; the win page reports it. */
	@Test
	@Config(shadows = WaitingClock.class)
	public void runRace() throws Exception {
		final String id = game(registered("host"), "环湖赛", "", 0, LAT, LNG, LAT + 0.0009, LNG);
		StandInServer.User u = registered("racer");
		located(u);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowChoreographer.setPaused(true); // the start button's animation restarts on every fix: frames only as the clock moves
		int powers = (Integer) u.stat.get("Powers");
		final HuntGameActivity hunt = Robolectric.buildActivity(HuntGameActivity.class,
				new Intent(app, HuntGameActivity.class).putExtra("GameId", id)).setup().get();
		try { until(() -> "当前可参加此比赛...".equals(toast())); } finally { System.err.println("T toast " + toast() + " " + text(hunt, R.id.game_name)); }
		hunt.findViewById(R.id.game_start).performClick();
		until(() -> "您已经加入此比赛!".equals(toast()));
		hunt.findViewById(R.id.game_start).performClick();
		GameRaceActivity race = next(GameRaceActivity.class);
		assertEquals("环湖赛", text(race, R.id.game_race_name));
		fix(LAT, LNG);
		shadowOf(Looper.getMainLooper()).idle();
		race.findViewById(R.id.game_race_begin).performClick();
		final Map<String, Object> j = server.joins.get(0);
		until(() -> race.findViewById(R.id.game_race_begin).getVisibility() == View.INVISIBLE);
		assertTrue(((String) j.get("StartTime")).length() > 0);
		seconds(8); // the start point reached: Ready, 3, 2, 1, GO
		assertEquals("1", text(race, R.id.game_race_nextPointTV));
		for (int k = 1; k <= 9 && !race.isFinishing(); k++) {
			fix(LAT + k * 0.00009, LNG);
			seconds(3);
		}
		System.err.println("T race " + j);
		WinActivity win = next(WinActivity.class);
		until(() -> text(win, R.id.win_myRanking).equals("第 1 名"));
		System.err.println("T race " + j);
	}
}
