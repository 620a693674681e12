/*
 * Drives the hunt-race screens end to end under Robolectric against a local test server, and
 * checks both what the screens show and what the server and the app's HuntGame database hold
 * afterwards. Races are seeded straight through the app's HttpManager by game(). A test then opens
 * the home screen with a GPS fix (located) and builds screens in one of two ways: directly with a
 * GameId extra (open), or by taking the activity the previous screen started (next). It waits on
 * asynchronous work with until, or with later where the clock must move. Map taps are turned into
 * metres at 4 m per pixel, and GPS fixes reach the app through the shadow LocationManager.
 * WaitingClock is enabled only in runRace and is switched off after every test by clockBack.
 */
package com.callaren.ipk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.AsyncTask;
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
import com.callaren.ipk.activity.GameRaceActivity;
import com.callaren.ipk.activity.GameRankingActivity;
import com.callaren.ipk.activity.GameSelectLevelActivity;
import com.callaren.ipk.activity.HuntGameActivity;
import com.callaren.ipk.activity.MyGameActivity;
import com.callaren.ipk.activity.WinActivity;
import com.callaren.ipk.server.StandInServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/** Hunt races (定向赛): create, route, manage, find and join, run, ranking. */
public class HuntGameTest extends AppTest {
	/**
	 * The fix every located() call reports; the route points that game() seeds are offsets from
	 * it, so the first route point sits exactly at the runner's starting fix.
	 */
	static final double LAT = 31.3, LNG = 120.6;

	/** Opens the home screen as u and gives it a GPS fix in 苏州 (the hunt screens read the address from it). */
	void located(StandInServer.User u) throws Exception {
		Address a = new Address(Locale.CHINA);
		a.setAdminArea("江苏省");
		a.setLocality("苏州");
		a.setAddressLine(0, "江苏省苏州市姑苏区人民路1号");
		home();
		// The geocoder must answer with the address before the fix arrives; the create screen then
		// shows the address line with province and city stripped (姑苏区人民路1号).
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(a));
		fix(LAT, LNG);
		until(() -> app.getLocation() != null);
	}

	/**
	 * Builds a GPS fix with 5 m accuracy and the current time, and hands it to the shadow
	 * LocationManager, which passes it to the app's registered listeners. Each call is one
	 * position step in runRace.
	 */
	void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** A race made on the server by its creator through the app's HttpManager (before the app runs), with its route points. */
	String game(StandInServer.User creator, String name, String code, int pCount, double... pts) throws Exception {
		// The creator's token is set first so the server records that user as CreateUser; the
		// token stays set after the method returns.
		HttpManager hm = app.getHttpManager();
		hm.setToken(creator.token);
		String id = new JSONObject(hm.createHuntGame(name, "男子组", "2030-01-01 09:00", "绕湖", 0, pCount, "跑团", code, "人民路", "中国", "江苏省", "苏州"))
				.getJSONObject("Data").getString("GameId");
		// pts is read as lat,lng pairs, and pair n becomes route point n. For example, (LAT, LNG,
		// LAT + 0.001, LNG) gives points 0 and 1, with the second about 111 m north.
		for (int i = 0; i < pts.length; i += 2)
			hm.addGamePoint(id, i / 2, pts[i], pts[i + 1]);
		return id;
	}

	<T extends Activity> T next(Class<T> c) throws Exception {
		// getNextStartedActivity removes the intent, so each started screen is consumed once, and
		// a later peek returns null unless something else was started.
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		// setup() runs the activity through create, start and resume with the intent the app
		// itself built, so extras such as GameId arrive as the app sent them.
		return Robolectric.buildActivity(c, it).setup().get();
	}

	<T extends Activity> T open(Class<T> c, String gameId) {
		// Used for screens reached from outside the test's UI path, such as a QR scan or a direct
		// edit link; only the GameId extra is supplied.
		return Robolectric.buildActivity(c, new Intent(app, c).putExtra("GameId", gameId)).setup().get();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * The app's toasts carry a custom view, so the message is read from its toastTV text rather
	 * than from the toast's own text; the result is null while no toast has been shown.
	 */
	String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTV)).getText().toString();
	}

	/**
	 * Counts only the data rows: header and footer views take adapter positions too, which is why
	 * the tests click and inflate position 1 for the first row.
	 */
	static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The text of the first QR code image under v. */
	static String qr(View v) throws Exception {
		// The search stops at the first ImageView whose drawable is a bitmap: its ARGB pixels are
		// copied into an int array, converted to luminance, binarized and given to the zxing QR
		// reader.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
			int[] px = new int[b.getWidth() * b.getHeight()];
			b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
		}
		// Depth-first, in child order; a view that is neither a bitmap ImageView nor a ViewGroup
		// yields null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String s = qr(((ViewGroup) v).getChildAt(i));
			if (s != null)
				return s;
		}
		return null;
	}

	com.callaren.ipk.timeselector.WheelView wheel(AlertDialog d, int id) {
		return (com.callaren.ipk.timeselector.WheelView) d.findViewById(id);
	}

	/**
	 * The positive button's handler may post work to the main looper, so the looper is idled
	 * before the test reads the updated field.
	 */
	void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MyGame's create button, a bronze race (300 diamonds), then the form with the time and city wheels; the QR code shows the race. */
	@Test
	public void createRace() throws Exception {
		StandInServer.User u = registered("creator");
		// 500 diamonds covers the bronze level's 300; refusals() uses 100 to get the refusal.
		u.stat.put("Diamonds", 500);
		located(u);
		MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		my.findViewById(R.id.create_hunt_game_button).performClick();
		GameSelectLevelActivity level = next(GameSelectLevelActivity.class);
		ListView lv = (ListView) level.findViewById(R.id.game_race_level_listView);
		// Level row 1 is the bronze race (铜赛), as the next screen's level text confirms; row 0 is
		// the friendly race.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.create_game_true).performClick();
		CreateHuntGameNew create = next(CreateHuntGameNew.class);
		assertEquals("铜赛", text(create, R.id.create_game_level));
		assertEquals("姑苏区人民路1号", text(create, R.id.create_game_address));
		Calendar week = Calendar.getInstance();
		week.add(Calendar.DATE, 7);
		// Only the first 13 characters (yyyy-MM-dd HH) are compared, so the minutes of the default
		// time do not matter.
		assertEquals(String.format("%tF %<tH", week), text(create, R.id.create_game_date).substring(0, 13)); // a week on, 24-hour clock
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
		// The wheel indexes are offsets: years count from 1990, months from 0 as Calendar's MONTH
		// already does, and days from 1, hence the -1. The hour and minute items are used as they
		// are.
		wheel(d, R.id.year).setCurrentItem(c.get(Calendar.YEAR) - 1990);
		wheel(d, R.id.month).setCurrentItem(c.get(Calendar.MONTH));
		wheel(d, R.id.day).setCurrentItem(c.get(Calendar.DATE) - 1);
		wheel(d, R.id.hour).setCurrentItem(9);
		wheel(d, R.id.min).setCurrentItem(30);
		ok(d);
		String date = String.format("%tF 09:30", c);
		assertEquals(date, text(create, R.id.create_game_date));
		// the city wheel: 江苏省, then its second city
		create.findViewById(R.id.create_game_ProvinceAndCity).performClick();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		((com.callaren.ipk.citywheel.WheelView) d.findViewById(R.id.province)).setCurrentItem(6);
		// Picking a province reloads the city wheel; the clock is moved a second so that reload
		// finishes before the city is chosen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((com.callaren.ipk.citywheel.WheelView) d.findViewById(R.id.city)).setCurrentItem(1);
		ok(d);
		assertEquals("江苏省-苏州", text(create, R.id.create_game_ProvinceAndCity));

		create.findViewById(R.id.create_game_sure).performClick();
		until(() -> "创建成功".equals(toast()));
		// The server held no game before this one, so the first value is the race just created.
		Map<String, Object> g = server.games.values().iterator().next();
		// IsLimited 1 with PCount 30 shows that the form's size field reached the server along
		// with the wheel-chosen date, province and city.
		assertEquals(Arrays.asList("环湖赛", "男子组", date, 1, 30, "1234", "江苏省", "苏州", u.id),
				Arrays.asList(g.get("GameName"), g.get("GameType"), g.get("GameDate"), g.get("IsLimited"), g.get("PCount"), g.get("CheckCode"),
						g.get("Province"), g.get("City"), g.get("CreateUser")));
		// The create screen also writes the race to the local HuntGame table, keyed by the GameId
		// that the server assigned.
		Cursor cur = new DBHuntGameHelper(app).getReadableDatabase().rawQuery("select GameName,PCount from HuntGame where GameId=?",
				new String[] {(String) g.get("GameId")});
		assertTrue(cur.moveToFirst());
		assertEquals("环湖赛 30", cur.getString(0) + " " + cur.getInt(1));
		// After a successful create, the rewrite (edit) button is shown.
		assertEquals(View.VISIBLE, create.findViewById(R.id.create_game_rewrite).getVisibility());
		create.findViewById(R.id.create_game_qrcode).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The QR dialog encodes scanUrl filled with the kind "Game" and the race id; the 200 ms
		// idle lets the dialog draw its image first.
		assertEquals(String.format(app.scanUrl, "Game", g.get("GameId")), qr(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	/** A finger tap on the map, dx/dy pixels from its centre (at zoom 16 a pixel is 4 m). */
	void tap(View map, float dx, float dy) {
		// Offsets are measured from the map's centre in pixels. For example, dx -60 and dx -20 are
		// 40 px apart, which is 160 m at 4 m per pixel.
		float x = map.getWidth() / 2f + dx, y = map.getHeight() / 2f + dy;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Reads the route length label, which has the form <number>m, as a whole number of metres.
	 */
	int metres(Activity a) {
		return Integer.parseInt(text(a, R.id.hunt_route_distance).replace("m", ""));
	}

	/** The creator's race without a route: map taps 80-300 m apart, a marker tap removes one, the upload; an edit re-uploads all. */
	@Test
	public void setRoute() throws Exception {
		StandInServer.User u = registered("router");
		// An empty race code and size 0, with no route points, so the route screen starts empty.
		final String id = game(u, "环湖赛", "", 0);
		located(u);
		ActivityController<CreateHuntGameNew> ctl = Robolectric.buildActivity(CreateHuntGameNew.class,
				new Intent(app, CreateHuntGameNew.class).putExtra("GameId", id)).setup();
		until(() -> "环湖赛".equals(text(ctl.get(), R.id.create_game_name)));
		ctl.get().findViewById(R.id.set_top_btn).performClick();
		CreateHuntRouteActivity route = next(CreateHuntRouteActivity.class);
		// The create screen is paused and stopped while the route screen is in front, as Android
		// would do; it is restarted at the end to check what it reloads.
		ctl.pause().stop();
		until(() -> toast() != null && toast().startsWith("本次比赛并无点标"));
		View map = route.findViewById(R.id.createHuntRouteMap);
		tap(map, -60, 40);
		tap(map, -20, 40);
		tap(map, 30, 40);
		// Two gaps of 40 and 50 px give 160 + 200 = 360 m, within the 5 m tolerance.
		assertEquals(360, metres(route), 5);
		// The tap is 110 px (440 m) past the last point, beyond the allowed 300 m, so the point is
		// refused and the length stays at 360.
		tap(map, 140, 40);
		assertEquals("新建跑点必须间于\n两红圈之间的位置!", toast());
		assertEquals(360, metres(route), 5);
		// Tapping the third point's own marker asks to delete it instead of adding a point.
		tap(map, 30, 40);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您确定要删除'3'号跑点?", ((TextView) d.findViewById(R.id.myDialogMsg)).getText().toString());
		d.findViewById(R.id.confirm).performClick();
		assertEquals(160, metres(route), 5);
		// After deleting point 3, the last point is at -20, so 60 px (240 m) more gives 160 + 240
		// = 400 m.
		tap(map, 40, 40);
		assertEquals(400, metres(route), 5);
		route.findViewById(R.id.createRouteOrNext1).performClick();
		until(() -> "已上传:3".equals(text(route, R.id.hunt_route_uploadAmount)) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, route.findViewById(R.id.editRouteLayout).getVisibility());
		assertEquals(3, server.gamePoints.get(id).size());

		((ViewGroup) route.findViewById(R.id.editRouteLayout)).getChildAt(0).performClick();
		tap(map, 50, -60); // the map now centres between the first and last point, 10 px left of and 40 px below the old centre
		// the network drops once the server holds two of the new points; the retry sends the whole route again
		ShadowPausedAsyncTask.overrideExecutor(r -> AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			if (server.gamePoints.get(id).size() == 2)
				server.stop();
			r.run();
		}));
		route.findViewById(R.id.createRouteOrNext1).performClick();
		until(() -> "上传中断，请重试...".equals(toast()));
		// The default executor is restored before the server comes back, so the retry runs
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The server is restarted on port 18723, the same one the app's root URL points at.
		server.start(18723);
		route.findViewById(R.id.createRouteOrNext1).performClick();
		until(() -> "已上传:4".equals(text(route, R.id.hunt_route_uploadAmount)) && !ShadowDialog.getLatestDialog().isShowing());
		List<Map<String, Object>> pts = server.gamePoints.get(id);
		double len = 0;
		for (int i = 0; i < 4; i++) {
			assertEquals(i, pts.get(i).get("OrderId"));
			if (i > 0)
				len += dist(pts.get(i - 1), pts.get(i));
		}
		// Before the edit, the route was 400 m. The new point lies at (40, -20) in the old
		// screen's pixels, 60 px (240 m) from the last point at (40, 40), so the route is 640 m.
		assertEquals(640, len, 10);
		// The first point is at x -60 and the new last point at x 40, 100 px or 400 m apart east
		// to west. That is converted to degrees of longitude at 111320 m per degree, scaled by
		// cos(latitude).
		assertEquals(-100 * 4 / 111320.0 / Math.cos(Math.toRadians(LAT)), (Double) pts.get(0).get("Lng") - (Double) pts.get(3).get("Lng"), 1e-5);
		// Once the route is uploaded, the same button leaves the route screen.
		route.findViewById(R.id.createRouteOrNext1).performClick();
		assertTrue(route.isFinishing());
		// On resuming, the create screen reloads the race's points and shows the same count and
		// length as the route screen.
		ctl.restart().start().resume();
		until(() -> "4".equals(text(ctl.get(), R.id.all_point_txt)));
		assertEquals(metres(route) + "m", text(ctl.get(), R.id.all_way_txt));
	}

	static double dist(Map<String, Object> a, Map<String, Object> b) {
		float[] r = new float[1];
		Location.distanceBetween((Double) a.get("Lat"), (Double) a.get("Lng"), (Double) b.get("Lat"), (Double) b.get("Lng"), r);
		return r[0];
	}

	/** MyGame's created tab opens the race: edit it, its QR code, open it for play (to its page), end it, see its ranking. */
	@Test
	public void manageRace() throws Exception {
		StandInServer.User u = registered("manager");
		// Size 30 and code 1234, with two points about 111 m apart; the runner joins with that
		// code before the app starts.
		final String id = game(u, "环湖赛", "1234", 30, LAT, LNG, LAT + 0.001, LNG);
		StandInServer.User r = registered("runner");
		app.getHttpManager().setToken(r.token);
		app.getHttpManager().joinHuntGame(id, "1234");
		app.getSharedPreferences("loginIMEICode", Context.MODE_PRIVATE).edit().putString("IMEICode", u.imeiCode).commit();
		located(u);
		MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		my.findViewById(R.id.btnCreatedGame).performClick();
		ShadowDialog.getLatestDialog().cancel(); // the user leaves the loading for the search tab, where the created list lands
		my.findViewById(R.id.btnSearchGame).performClick();
		final ListView lv = (ListView) my.findViewById(R.id.hunt_check_list);
		// Because of the cancelled load, the created races land in the search tab's list, so the
		// row is visible there.
		until(() -> rows(lv) == 1);
		shadowOf(lv).performItemClick(1); // no search yet: nothing to open
		assertNull(shadowOf(app).peekNextStartedActivity());
		my.findViewById(R.id.btnCreatedGame).performClick();
		shadowOf(lv).performItemClick(1);
		// The same list row opens the edit screen once the created tab is selected.
		final CreateHuntGameNew edit = next(CreateHuntGameNew.class);
		until(() -> "环湖赛".equals(text(edit, R.id.create_game_name)));
		assertEquals("铜赛", text(edit, R.id.create_game_level));
		type(edit, R.id.create_game_name, "环湖夜跑");
		edit.findViewById(R.id.create_game_rewrite).performClick();
		until(() -> "修改成功".equals(toast()));
		final Map<String, Object> g = server.games.get(id);
		assertEquals(Arrays.asList("环湖夜跑", 30, "江苏省", "苏州"), Arrays.asList(g.get("GameName"), g.get("PCount"), g.get("Province"), g.get("City")));

		edit.findViewById(R.id.manage_top_btn).performClick();
		until(() -> "环湖夜跑".equals(text(edit, R.id.manage_game_name)));
		assertEquals("30", text(edit, R.id.manage_game_PCount));
		assertEquals(String.format(app.scanUrl, "Game", id), qr(edit.findViewById(R.id.create_game_qrcode)));
		edit.findViewById(R.id.set_start).performClick();
		assertEquals(id, next(HuntGameActivity.class).getIntent().getStringExtra("GameId"));
		// Opening the race for play moves its Station to 2, and ending it below moves it to 3.
		assertEquals(2, g.get("Station"));
		assertTrue(edit.isFinishing());

		// A fresh edit screen for a race that has already started warns on load and refuses edits.
		final CreateHuntGameNew again = open(CreateHuntGameNew.class, id);
		until(() -> "创建比赛已经完成，请按设置进行开始".equals(toast()));
		again.findViewById(R.id.create_game_rewrite).performClick();
		until(() -> "比赛已经开始，不能修改".equals(toast()));
		again.findViewById(R.id.manage_top_btn).performClick();
		until(() -> again.findViewById(R.id.game_manage_linear).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.set_start).performClick();
		until(() -> "比赛结束".equals(text(again, R.id.set_start)));
		assertEquals(3, g.get("Station"));
		// After the race ends, the start button reads 比赛结束 and is disabled, so it cannot be
		// pressed again.
		assertFalse(again.findViewById(R.id.set_start).isEnabled());
		again.findViewById(R.id.game_info_btn).performClick();
		GameRankingActivity ranking = next(GameRankingActivity.class);
		// The one runner who joined but never ran is ranked first and shown as not finished.
		assertEquals(Arrays.asList("1 " + r.info.get("NickName") + " 未完成"), rankingRows(ranking));
	}

	/** MyGame's search tab finds another runner's race; its page shows details and status; the code joins it; the joined tab lists it. */
	@Test
	public void findAndJoin() throws Exception {
		// The race belongs to another user and needs code 2468; size 0 is shown as 无限制 on the race
		// page.
		final String id = game(registered("host"), "环湖赛", "2468", 0, LAT, LNG, LAT + 0.001, LNG);
		StandInServer.User u = registered("joiner");
		located(u);
		MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		// A user who has joined nothing gets this toast as soon as MyGame loads.
		until(() -> "您暂时未加入任何比赛哦...".equals(toast()));
		my.findViewById(R.id.btnSearchGame).performClick();
		type(my, R.id.searchEditText, "环湖");
		my.findViewById(R.id.searchConfirm).performClick();
		ShadowDialog.getLatestDialog().cancel(); // the user leaves the loading for the joined tab, where the search result lands
		my.findViewById(R.id.btnAddedGame).performClick();
		final ListView lv = (ListView) my.findViewById(R.id.hunt_check_list);
		until(() -> rows(lv) == 1);
		shadowOf(lv).performItemClick(1); // nothing joined: nothing to open
		assertNull(shadowOf(app).peekNextStartedActivity());
		my.findViewById(R.id.btnSearchGame).performClick();
		shadowOf(lv).performItemClick(1);
		final HuntGameActivity hunt = next(HuntGameActivity.class);
		until(() -> "当前可参加此比赛...".equals(toast()));
		assertEquals(Arrays.asList("环湖赛", "无限制", "跑团"), Arrays.asList(text(hunt, R.id.game_name), text(hunt, R.id.game_PCount), text(hunt, R.id.game_creater)));
		// The code field is shown because the race has a code; the join button then checks it.
		assertEquals(View.VISIBLE, hunt.findViewById(R.id.game_key).getVisibility());
		type(hunt, R.id.game_key, "2468");
		hunt.findViewById(R.id.game_start).performClick();
		until(() -> "您已经加入此比赛!".equals(toast()));
		assertEquals(1, server.joins.size());
		Map<String, Object> j = server.joins.get(0);
		assertEquals(Arrays.asList(id, u.id), Arrays.asList(j.get("GameId"), j.get("UserId")));
		// The join is also stored locally in JoinHuntGame under the server's IIDD, so later
		// updates can address it.
		Cursor cur = new DBHuntGameHelper(app).getReadableDatabase().rawQuery("select IIDD from JoinHuntGame where GameId=?", new String[] {id});
		assertTrue(cur.moveToFirst());
		assertEquals(j.get("IIDD"), cur.getString(0));

		my.findViewById(R.id.btnAddedGame).performClick();
		until(() -> rows(lv) == 1);
		assertEquals("比赛名称:环湖赛", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.list_item_joinedGameName)).getText().toString());
		my.findViewById(R.id.btnSearchGame).performClick();
		type(my, R.id.searchEditText, "夜跑");
		my.findViewById(R.id.searchConfirm).performClick();
		// A search with no match shows a toast and empties the list.
		until(() -> "暂时您搜索的相关比赛...".equals(toast()));
		assertEquals(0, rows(lv));
	}

	/** When on, background threads' SystemClock.sleep waits for the test to move the clock on (Robolectric's returns at once). */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class WaitingClock extends ShadowPausedSystemClock {
		/**
		 * Volatile because it is set by the test thread and read by the background threads that
		 * call sleep.
		 */
		static volatile boolean on;

		@Implementation
		protected static void sleep(long ms) {
			// The main looper must never block, because the test drives it, so main-thread sleeps
			// and sleeps made while switched off just advance the clock.
			if (!on || Looper.myLooper() == Looper.getMainLooper()) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
				return;
			}
			// A background sleep returns only once the test has moved uptime past the end, through
			// idleFor in later(); it polls every real millisecond.
			long end = SystemClock.uptimeMillis() + ms;
			while (SystemClock.uptimeMillis() < end)
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, so a thread that is shut down is not left
					// polling.
					return;
				}
		}
	}

	/**
	 * The flag is static and would otherwise carry over into later tests in the same JVM.
	 */
	@After
	public void clockBack() {
		WaitingClock.on = false;
	}

	/** Lets the clock run in 100 ms steps (frames, the race timer, GPS ticks) until the condition holds, at most a minute. */
	void later(Callable<Boolean> c) throws Exception {
		// 600 steps of 100 ms cap the wait at one simulated minute; the condition is checked
		// before each step, so nothing is advanced if it already holds.
		for (int i = 0; i < 600 && !c.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// A few real milliseconds let background threads, which WaitingClock keeps polling,
			// see the new uptime and run before the next check.
			Thread.sleep(3);
		}
		// Fails the test if the minute runs out before the condition holds.
		assertTrue(c.call());
	}

	/** The race page (as a QR scan opens it) joins, then starts the race; GPS fixes reach the points in order; the win page reports it. */
	@Test
	@Config(shadows = WaitingClock.class)
	public void runRace() throws Exception {
		// Points at LAT, LAT + 0.0004 and LAT + 0.00085 lie about 0, 44.5 and 94.6 m north of the
		// start.
		final String id = game(registered("host"), "环湖赛", "", 0, LAT, LNG, LAT + 0.0004, LNG, LAT + 0.00085, LNG);
		StandInServer.User u = registered("racer");
		located(u);
		// Every media file the race plays is given a 100 ms duration, so sounds end as the clock
		// moves.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		int powers = (Integer) u.stat.get("Powers");
		HuntGameActivity hunt = open(HuntGameActivity.class, id);
		until(() -> "当前可参加此比赛...".equals(toast()));
		hunt.findViewById(R.id.game_start).performClick();
		until(() -> "您已经加入此比赛!".equals(toast()));
		// The same button first joins the race and, once joined, starts it.
		hunt.findViewById(R.id.game_start).performClick();
		final GameRaceActivity race = next(GameRaceActivity.class);
		// From here, background sleeps such as the countdown wait for later() to move the clock.
		WaitingClock.on = true;
		ShadowChoreographer.setPaused(true); // the start button's animation restarts on every fix: frames only as the clock moves
		assertEquals("环湖赛", text(race, R.id.game_race_name));
		fix(LAT, LNG);
		later(() -> !ShadowDialog.getLatestDialog().isShowing()); // the first fix ends the loading
		race.findViewById(R.id.game_race_begin).performClick();
		later(() -> race.findViewById(R.id.game_race_begin).getVisibility() == View.INVISIBLE);
		final Map<String, Object> j = server.joins.get(0), run = server.runs.values().iterator().next();
		assertTrue(((String) j.get("StartTime")).length() > 0);
		// Starting the run uses one Power.
		assertEquals(Arrays.asList(u.id, powers - 1), Arrays.asList(run.get("UserId"), u.stat.get("Powers")));
		later(() -> "GO!".equals(text(race, R.id.game_race_ready_msg))); // at the start point: Ready, 3, 2, 1, GO!
		int[] at = {1, 2, 3, 4, 5, 6, 5, 6, 7, 8, 9, 10}; // 10 m every 3 s, north but once back: the run passes the route's length before the end
		for (int i = 0; i < at.length && !race.isFinishing(); i++) {
			int k = at[i];
			// 0.00009 degrees of latitude is about 10 m. Steps 0 to 6, back to 5, then up to 9 add
			// 60 + 10 + 10 + 30 = 110 m, matching the Lengths asserted below.
			fix(LAT + k * 0.00009, LNG);
			// Each fix is held for 3 s of clock, so the race timer and GPS polling run between
			// steps.
			final long t = SystemClock.uptimeMillis() + 3000;
			later(() -> SystemClock.uptimeMillis() >= t);
			if (k == 4) { // 4.5 m from the second point
				// The first point reached is stored as LastPoint 1, and the page then shows 2 as
				// the next point.
				later(() -> j.get("LastPoint").equals(1) && "第 1 名".equals(text(race, R.id.game_race_myRanking)));
				assertEquals("2", text(race, R.id.game_race_nextPointTV));
			}
		}
		final WinActivity win = next(WinActivity.class);
		later(() -> text(win, R.id.win_myRanking).equals("第 1 名"));
		assertEquals(Arrays.asList(1, 2), Arrays.asList(j.get("IsFinished"), j.get("LastPoint")));
		assertEquals(110, (Integer) j.get("Lengths"), 10);
		assertTrue((Integer) j.get("Times") > 0);
		// The run record and the join record must hold the same length and time.
		assertEquals(Arrays.asList(j.get("Lengths"), j.get("Times")), Arrays.asList(run.get("Lengths"), run.get("Times")));
		assertEquals(j.get("Lengths") + "m", text(win, R.id.win_runDistance));
		// the second point's award (500 score, 150 coins) stays in the final score and out of the coins
		assertTrue((Integer) run.get("Scores") - 3 * (Integer) j.get("Lengths") > 400);
		assertTrue((Integer) run.get("GoldCoins") - (Integer) j.get("Lengths") < 200);
	}

	List<String> rankingRows(GameRankingActivity a) {
		ListView lv = (ListView) a.findViewById(R.id.game_ranking_listView);
		String[] l = new String[rows(lv)];
		for (int i = 0; i < l.length; i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			l[i] = ((TextView) v.findViewById(R.id.game_ranking)).getText() + " " + ((TextView) v.findViewById(R.id.game_nickName)).getText() + " "
					+ ((TextView) v.findViewById(R.id.game_isFinished)).getText();
		}
		return Arrays.asList(l);
	}

	/** A runner's race page: 比赛详情 lists the runners by result (finished first, then fewer seconds); refresh reads it again. */
	@Test
	public void ranking() throws Exception {
		// No code and no size limit, so both runners join with an empty code.
		final String id = game(registered("host"), "环湖赛", "", 0, LAT, LNG, LAT + 0.001, LNG);
		StandInServer.User a = registered("fast"), b = registered("slow");
		HttpManager hm = app.getHttpManager();
		hm.setToken(a.token);
		String ia = new JSONObject(hm.joinHuntGame(id, "")).getJSONObject("Data").getString("IIDD");
		hm.FinishGameRace(ia, "2030-01-01 09:00:00", "2030-01-01 09:05:00", 110, 900, 300, 1);
		hm.setToken(b.token);
		String ib = new JSONObject(hm.joinHuntGame(id, "")).getJSONObject("Data").getString("IIDD");
		// Runner b has only reached a point, so b ranks behind the finished runner a.
		hm.UpdateLastPoint(ib, 50, 200, 0);
		located(b);
		HuntGameActivity hunt = open(HuntGameActivity.class, id);
		until(() -> "当前已经参加此比赛...".equals(toast()));
		hunt.findViewById(R.id.gamed_infomation).performClick();
		final GameRankingActivity ranking = next(GameRankingActivity.class);
		String na = (String) a.info.get("NickName"), nb = (String) b.info.get("NickName");
		assertEquals(Arrays.asList("1 " + na + " 完成", "2 " + nb + " 未完成"), rankingRows(ranking));

		server.joins.get(1).putAll(Map.of("IsFinished", 1, "LastPoint", 1, "Times", 240)); // b finishes, faster
		ranking.findViewById(R.id.game_ranking_refresh).performClick();
		// The refresh reloads on a delay, so the clock is moved before polling for the new order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		until(() -> rankingRows(ranking).get(0).startsWith("1 " + nb));
		assertEquals(Arrays.asList("1 " + nb + " 完成", "2 " + na + " 完成"), rankingRows(ranking));
	}

	/** Refused: a size the diamonds do not cover, a race without a name, a wrong race code. */
	@Test
	public void refusals() throws Exception {
		final String id = game(registered("host"), "环湖赛", "2468", 0, LAT, LNG, LAT + 0.001, LNG);
		StandInServer.User u = registered("poor");
		u.stat.put("Diamonds", 100);
		located(u);
		Robolectric.buildActivity(MyGameActivity.class).setup().get().findViewById(R.id.create_hunt_game_button).performClick();
		GameSelectLevelActivity level = next(GameSelectLevelActivity.class);
		ListView lv = (ListView) level.findViewById(R.id.game_race_level_listView);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.create_game_true).performClick();
		// 100 diamonds does not cover the bronze level, so no screen is started.
		assertEquals("您的钻石不足...", toast());
		assertNull(shadowOf(app).peekNextStartedActivity());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.create_game_true).performClick();
		CreateHuntGameNew create = next(CreateHuntGameNew.class);
		assertEquals("友谊赛", text(create, R.id.create_game_level));
		type(create, R.id.create_game_group, "男子组");
		type(create, R.id.create_game_creater, "跑团");
		type(create, R.id.create_game_introduction, "绕湖一圈");
		create.findViewById(R.id.create_game_sure).performClick();
		// The name check happens before any request, so the toast is there at once.
		assertEquals("比赛名称不能为空", toast());
		// Any queued work is run first, so the count shows that nothing reached the server; the
		// one game is the host's.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, server.games.size());

		HuntGameActivity hunt = open(HuntGameActivity.class, id);
		until(() -> "当前可参加此比赛...".equals(toast()));
		type(hunt, R.id.game_key, "1111");
		hunt.findViewById(R.id.game_start).performClick();
		// A wrong code is refused on the spot, and no join reaches the server.
		assertEquals("您输入的密码不正确，\n无法加入比赛...", toast());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.joins.isEmpty());
	}

	@Test
	public void editKeepsTheSpacesOfTheIntro() throws Exception {
		StandInServer.User u = registered("intro");
		final String id = game(u, "环湖赛", "", 0);
		located(u);
		final CreateHuntGameNew edit = open(CreateHuntGameNew.class, id);
		until(() -> "环湖赛".equals(text(edit, R.id.create_game_name)));
		type(edit, R.id.create_game_introduction, "绕湖 一圈");
		edit.findViewById(R.id.create_game_rewrite).performClick();
		until(() -> "修改成功".equals(toast()));
		// The introduction with its inner space comes back unchanged from the server after the
		// edit.
		assertEquals("绕湖 一圈", server.games.get(id).get("Intro"));
	}
}
