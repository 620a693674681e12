/*
 * Drives the group-run (约跑) and nearby-runner screens end to end under Robolectric, against the
 * shared server object that AppTest sets up. Each test places the user with a simulated GPS fix
 * and a geocoder answer through fix and located. It then builds each screen from the intent the
 * previous one queued, clicks through it, and checks both the views and the server's records. The
 * Gate shadow of SystemClock lets a test cap how many one-second sleeps background threads may
 * take, so a running game can be held at a chosen point. The @After hook clears that cap so it
 * does not carry into later tests.
 */
package com.callaren.ipk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.callaren.ipk.activity.DiscoverActivity;
import com.callaren.ipk.activity.IpkHomePage;
import com.callaren.ipk.activity.MainActivity;
import com.callaren.ipk.activity.RunningGameActivity;
import com.callaren.ipk.activity.RunningGameModeActivity;
import com.callaren.ipk.activity.WinActivity;
import com.callaren.ipk.activity.YuePaoActivity;
import com.callaren.ipk.server.StandInServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.LockSupport;

/** Group runs (约跑) made and joined, and nearby runners. */
@Config(shadows = GroupRunTest.Gate.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupRunTest extends AppTest {
	/**
	 * The place every test stands at. runner() puts other users north of it, and addField puts
	 * fields at or just north of it.
	 */
	static final double LAT = 23.13, LNG = 113.32;

	/** Once a gate is set, the game's one-second sleeps on background threads each take a pass or stop there. */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class Gate extends ShadowPausedSystemClock {
		/**
		 * Read by background threads and written by the test thread, hence volatile. Null means no
		 * gate, so every sleep passes.
		 */
		static volatile Semaphore passes;

		/**
		 * Only sleeps off the main looper are counted. Once the passes run out, that thread parks
		 * for good, and the loop re-parks after any spurious wake-up. With new Semaphore(5), for
		 * example, five sleeps go through and the sixth stops there.
		 */
		@Implementation
		protected static void sleep(long ms) {
			Semaphore p = passes;
			if (p != null && Looper.myLooper() != Looper.getMainLooper() && !p.tryAcquire())
				for (;;)
					LockSupport.park();
			ShadowPausedSystemClock.sleep(ms);
		}
	}

	/** A GPS fix at the place, with its address from the Geocoder or none. */
	static void fix(double lat, double lng, boolean address) {
		Address a = new Address(Locale.CHINA);
		a.setAdminArea("广东省");
		a.setLocality("广州市");
		a.setSubLocality("天河区");
		a.setAddressLine(0, "广东省广州市天河区体育西路");
		// The geocoder shadow answers every reverse lookup with this address, or with an empty
		// list when address is false.
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(address ? Arrays.asList(a) : new ArrayList<Address>());
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// Sends the fix through the LocationManager of the SDK's context, so listeners registered
		// there receive it.
		shadowOf((LocationManager) SDKInitializer.getContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** A registered user on the home screen, located at the place, once the home screen has sent it. */
	static StandInServer.User located(AppTest t, String imei, double lat, double lng, boolean address) throws Exception {
		StandInServer.User u = t.registered(imei);
		MainActivity main = t.home();
		fix(lat, lng, address);
		// Reads MainActivity's private boolean "result" by reflection. Together with a non-null
		// app location, this is the condition handed to until.
		t.until(() -> t.app.getLocation() != null && ReflectionHelpers.<Boolean>getField(main, "result"));
		return u;
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so each started screen can be opened
	 * once. The class check fails fast if a different screen was started.
	 */
	static <T extends Activity> T open(Activity from, Class<T> c) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/**
	 * Unlike assertEquals on a null, this returns null when no toast has been shown. It reads the
	 * toastTV text of the app's custom toast view.
	 */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastTV)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@After
	public void ungate() {
		// Clears the gate so no later test's sleeps are counted. Threads already parked stay
		// parked.
		Gate.passes = null;
	}

	@Before
	public void sounds() {
		// Gives every data source media info of 100 ms with no preparation delay, so sounds the
		// app plays have something to report under the MediaPlayer shadow.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void freeTileMakesAGroupRunWhoseEndUploadsForIt() throws Exception {
		StandInServer.User u = located(this, "yp1", LAT, LNG, true);
		IpkHomePage hub = Robolectric.buildActivity(IpkHomePage.class).setup().get();
		hub.findViewById(R.id.ipk_join_run_free).performClick();
		// Lets the main looper run 300 ms of posted work, such as the click's delayed start of the
		// next screen, before the intent is taken.
		later(300);
		YuePaoActivity yp = open(hub, YuePaoActivity.class);
		until(() -> text(yp, R.id.joinrun_runnersQuantity).equals("1人"));
		// Exactly one run exists at this point, so the first value is the run this screen made.
		Map<String, Object> run = server.yuepao.values().iterator().next();
		assertEquals(LAT, (Double) ((Map<?, ?>) ((List<?>) run.get("Points")).get(0)).get("Lat"), 0.01);
		assertEquals("自由跑", text(yp, R.id.joinrun_runMode));
		assertEquals(run.get("CreateTime"), text(yp, R.id.joinrun_createTime));
		// Reads the code image back as ARGB pixels and decodes it with ZXing's QR reader. The text
		// must equal scanUrl filled with "YuePao" and the run's YPID.
		Bitmap qr = ((BitmapDrawable) ((ImageView) yp.findViewById(R.id.joinrun_qrcode)).getDrawable()).getBitmap();
		int w = qr.getWidth(), h = qr.getHeight();
		int[] px = new int[w * h];
		qr.getPixels(px, 0, w, 0, 0, w, h);
		assertEquals(String.format(app.scanUrl, "YuePao", run.get("YPID")),
				new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());

		yp.findViewById(R.id.startYuePao).performClick();
		// Pauses Robolectric's choreographer before the game screen is built.
		ShadowChoreographer.setPaused(true);
		RunningGameActivity game = open(yp, RunningGameActivity.class);
		assertEquals("YuePao", app.getRun().getRunMode());
		assertEquals(15, app.getPoints().size());
		fix(LAT, LNG, true);
		// Set after the fix and just before the game begins, so background one-second sleeps get
		// five passes from here on.
		Gate.passes = new Semaphore(5);
		game.findViewById(R.id.free_game_begin).performClick();
		until(() -> game.findViewById(R.id.free_game_ready_msg).getVisibility() != View.VISIBLE);
		game.findViewById(R.id.free_game_over).performClick();
		open(game, WinActivity.class);
		// The end of the run must reach the server and change this user's Powers stat to 9.
		until(() -> (Integer) u.stat.get("Powers") == 9);
	}

	@Test
	public void theDistanceChosenForAGroupRunIsTheOneItIsMadeWith() throws Exception {
		located(this, "yp6", LAT, LNG, true);
		server.addField("体育场", "广州市", LAT, LNG, LAT + 0.001, LNG);
		IpkHomePage hub = Robolectric.buildActivity(IpkHomePage.class).setup().get();
		hub.findViewById(R.id.ipk_join_run).performClick();
		later(300);
		RunningGameModeActivity mode = open(hub, RunningGameModeActivity.class);
		mode.findViewById(R.id.distance800).performClick();
		mode.findViewById(R.id.running_mode_startGame).performClick();
		// peek leaves the intent queued, so open can still take it and check its class.
		until(() -> shadowOf(mode).peekNextStartedActivity() != null);
		open(mode, YuePaoActivity.class);
		until(() -> !server.yuepao.isEmpty());
		// The tile chosen on the mode screen (distance800) must reach the server as the run's
		// Level_Length.
		assertEquals(800, server.yuepao.values().iterator().next().get("Level_Length"));
	}

	/** Another runner's own connection to the server. */
	static HttpManager runner(AppTest t, String imei) throws Exception {
		// Uses the same root URL as the app's connection, but a token of its own, so this runner's
		// calls do not touch the app's session.
		HttpManager hm = new HttpManager();
		hm.setRootUrl(t.app.getHttpManager().getRootUrl());
		hm.setToken(new JSONObject(hm.Login("wx" + imei, imei)).getJSONObject("Data").getString("Token"));
		return hm;
	}

	/** A runner who last stood m metres north of the place. */
	StandInServer.User runner(String imei, String name, String sex, int age, double north) throws Exception {
		runner(this, imei);
		// Looks the user up by the map's size, so this relies on user ids being handed out from 1
		// in order.
		StandInServer.User u = server.users.get(server.users.size());
		u.info.putAll(Map.of("NickName", name, "Sex", sex, "OldYears", age));
		// 111320 is about the number of metres in one degree of latitude. For example, north = 50
		// gives LAT + 0.000449, about 50 m away.
		u.lat = LAT + north / 111320.0;
		u.lng = LNG;
		return u;
	}

	static List<String> names(ListView lv) {
		List<String> l = new ArrayList<String>();
		// The list carries a header and a footer, so its adapter is a HeaderViewListAdapter. Names
		// are read from the wrapped adapter, whose items are maps.
		Adapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getCount(); i++)
			l.add((String) ((Map<?, ?>) a.getItem(i)).get("NickName"));
		return l;
	}

	@Test
	public void codeOpensAFieldRunToJoinAndStart() throws Exception {
		server.addField("天河体育场", "广州市", LAT, LNG, LAT + 0.001, LNG, LAT + 0.002, LNG);
		// A second runner makes the run through its own connection. That is why this phone,
		// located afterwards, sees the run as someone else's to join.
		String ypid = new JSONObject(runner(this, "mate").createJoinRun(LAT, LNG, 3000)).getJSONObject("Data").getString("YPID");
		located(this, "yp2", LAT, LNG, true);
		// Opened straight from a YPID extra, the same extra a scanned YuePao code delivers.
		YuePaoActivity yp = Robolectric.buildActivity(YuePaoActivity.class, new Intent(app, YuePaoActivity.class).putExtra("YPID", ypid)).setup().get();
		until(() -> "1人".equals(text(yp, R.id.joinrun_runnersQuantity)));
		assertEquals("一起约跑", text(yp, R.id.joinrun_runMode));
		assertEquals("天河体育场", text(yp, R.id.joinrun_fieldName));
		assertEquals("加入约跑", text(yp, R.id.startYuePao));
		yp.findViewById(R.id.startYuePao).performClick();
		until(() -> "开始".equals(text(yp, R.id.startYuePao)));
		assertEquals("2人", text(yp, R.id.joinrun_runnersQuantity));
		// The join must be recorded on the server, not only shown on the screen.
		assertEquals(2, server.yuepao.get(ypid).get("YPCounts"));
		yp.findViewById(R.id.startYuePao).performClick();
		// Taking the intent off the queue here leaves it unbuilt; the run, points and field are
		// checked on the app object instead.
		assertEquals(RunningGameActivity.class.getName(), shadowOf(yp).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ypid, app.getRun().getYPID());
		assertEquals(2, app.getPoints().size());
		assertEquals(1, (int) app.getField().getFieldId());
	}

	static String failure() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no dialog, or a dialog without the custom message view, this returns null rather
		// than throwing.
		TextView t = d == null ? null : d.findViewById(R.id.myDialogMsg);
		return t == null ? null : t.getText().toString();
	}

	@Test
	public void aRefusedCreateOffersARetryButNotOnceTheScreenIsLeft() throws Exception {
		located(this, "yp3", LAT, LNG, true);
		runner(this, "yp3"); // signed in on another phone: this one's token is refused
		// Types 1 makes the screen create a run on open, the same extra the free tile sends.
		Intent it = new Intent(app, YuePaoActivity.class).putExtra("Types", 1);
		Robolectric.buildActivity(YuePaoActivity.class, it).setup();
		until(() -> "访问失败，请重试...".equals(failure()));
		// From here on, AsyncTasks are only collected, not run. The second screen can then be
		// destroyed before its create call has run.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Robolectric.buildActivity(YuePaoActivity.class, it).setup().pause().stop().destroy();
		// The held tasks run only after the destroy. later(500) then delivers their results to a
		// screen that is gone, and no failure dialog may appear.
		held.forEach(Runnable::run);
		later(500);
		assertNull(failure());
	}

	@Test
	public void nearbyRunnersComeByPagesAndARowOpensTheProfile() throws Exception {
		// Eleven runners at 50, 100 … 550 m. The one at 30 km must stay off the list, so the count
		// is exactly 11 after the second page.
		for (int i = 1; i <= 11; i++)
			runner("n" + i, "跑友" + i, "1", 20, i * 50);
		runner("far", "远方", "1", 20, 30000);
		located(this, "d1", LAT, LNG, true);
		DiscoverActivity d = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
		ListView lv = d.findViewById(R.id.discover_listView);
		until(() -> names(lv).size() == 10);
		// The list's private footer view, reached by reflection, loads the next page when clicked.
		ReflectionHelpers.<View>getField(lv, "footerContent").performClick();
		until(() -> names(lv).size() == 11);
		assertEquals("跑友11", names(lv).get(10));
		View row = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(0, null, lv);
		assertEquals("年龄:20", ((TextView) row.findViewById(R.id.discover_age)).getText().toString());
		// Row 0 is the nearest runner, 跑友1 at 50 m.
		assertEquals("50m", ((TextView) row.findViewById(R.id.discover_distance)).getText().toString());

		// Position 2 counts the header at 0, so it is item 1: 跑友2 at 100 m, whose user id is 2.
		lv.performItemClick(null, 2, 2);
		Bundle b = shadowOf(d).getNextStartedActivityForResult().intent.getExtras();
		assertEquals(2, b.getInt("flag"));
		assertEquals("跑友2", b.getString("NickName"));
		assertEquals(server.users.get(2).id, b.getInt("UserID"));
	}

	@Test
	public void filtersNarrowNearbyRunnersBySexAgeAndDistance() throws Exception {
		runner("g", "小红", "2", 25, 300);
		runner("b", "小明", "1", 35, 900);
		located(this, "d2", LAT, LNG, true);
		DiscoverActivity d = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
		ListView lv = d.findViewById(R.id.discover_listView);
		until(() -> names(lv).equals(List.of("小红", "小明")));
		d.findViewById(R.id.discover_filterBtn).performClick();
		later(400);
		((ViewGroup) d.findViewById(R.id.filter_sure).getParent()).getChildAt(1).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.discover_filter1).getVisibility());
		// Each pick is the sex button, the age popup row, the distance popup row, and the one name
		// the list must then hold.
		Object[][] picks = {{R.id.sex_girl, 0, 3, "小红"}, {R.id.sex_all, 4, 3, "小明"}, {R.id.sex_all, 0, 1, "小红"}};
		for (Object[] p : picks) {
			d.findViewById(R.id.discover_filterBtn).performClick();
			later(400);
			assertEquals(View.VISIBLE, d.findViewById(R.id.discover_filter).getVisibility());
			d.findViewById((Integer) p[0]).performClick();
			choose(d, R.id.discover_ageTV, (Integer) p[1]);
			choose(d, R.id.discover_distanceTV, (Integer) p[2]);
			d.findViewById(R.id.filter_sure).performClick();
			// The filter is applied after a delay, so 600 ms of main-looper time passes before the
			// list is checked.
			later(600);
			until(() -> names(lv).equals(List.of(p[3])));
		}
	}

	/**
	 * Clicking the field opens a popup list; the newest PopupWindow of the application is taken as
	 * that popup, and the row is clicked by position.
	 */
	static void choose(Activity a, int id, int item) {
		a.findViewById(id).performClick();
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) w.getContentView().findViewById(R.id.popup_listView)).performItemClick(null, item, item);
	}

	@Test
	public void searchFindsByNameOrMobileAndSaysWhenNobody() throws Exception {
		runner("s1", "阿飞", "1", 30, 5000);
		// Only this runner has a mobile number set, so the second search can find them by it
		// alone.
		runner("s2", "老王", "1", 40, 8000).info.put("Mobile", "13800138000");
		located(this, "d3", LAT, LNG, true);
		DiscoverActivity d = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
		ListView lv = d.findViewById(R.id.discover_listView);
		// Both runners are several kilometres off, and the first load ends in this empty-list
		// toast.
		until(() -> "亲！附近暂时无跑客哦\n跑完步分享下\n★汉姆运动★吧...".equals(toast()));
		lv.performItemClick(null, 0, 0); // the header of an empty list opens nobody
		String[][] finds = {{"阿飞", "阿飞"}, {"13800138000", "老王"}};
		for (String[] f : finds) {
			((EditText) d.findViewById(R.id.discover_search_nearby)).setText(f[0]);
			d.findViewById(R.id.btn_soure).performClick();
			later(300);
			until(() -> names(lv).equals(List.of(f[1])));
		}
		((EditText) d.findViewById(R.id.discover_search_nearby)).setText("无此人");
		d.findViewById(R.id.btn_soure).performClick();
		later(300);
		// A search with no match shows a toast and leaves the previous results in place.
		until(() -> "暂时没搜索到此名字的用户哦...".equals(toast()));
		assertEquals(List.of("老王"), names(lv));
	}

	@Test
	public void searchFindsANameWithASpace() throws Exception {
		// At 50 km the runner is not in the nearby list, so only the search can bring up a name
		// containing a space.
		runner("s5", "Ah Fei", "1", 30, 50000);
		located(this, "d5", LAT, LNG, true);
		DiscoverActivity d = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
		ListView lv = d.findViewById(R.id.discover_listView);
		// Waits for the first load to finish, shown by its toast, so its answer cannot overwrite
		// the search results.
		until(() -> toast() != null);
		((EditText) d.findViewById(R.id.discover_search_nearby)).setText("Ah Fei");
		d.findViewById(R.id.btn_soure).performClick();
		later(300);
		until(() -> names(lv).equals(List.of("Ah Fei")));
	}
}
