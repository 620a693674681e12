/*
 * Checks start-up login, the home screen and its navigation against the shared server object,
 * under Robolectric. Tests register or create users on the server, then build GuardActivity or
 * call home(). Each screen a click opens is read from the activity's queue of started intents, and
 * a screen that must be exercised is rebuilt from that intent. Location is fed through the
 * LocationManager shadow, and main-looper time is advanced by hand with later. The scanner test
 * writes a QR code into a camera preview frame, so CaptureActivity decodes it as if it came from
 * the camera.
 */
package com.callaren.ipk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.callaren.ipk.activity.*;
import com.callaren.ipk.server.StandInServer;
import com.callaren.ipk.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** Log in, the home screen, the daily sign-in, home navigation, the group hub, scanning a code. */
public class HomeTest extends AppTest {

	/**
	 * Runs everything posted to the main looper within the next ms of its clock. Real background
	 * threads are not waited for.
	 */
	private void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Assumes a toast was shown; with none, getLatestToast returns null and this throws.
	 */
	private String toast() {
		return text(ShadowToast.getLatestToast().getView().findViewById(R.id.toastTV));
	}

	/**
	 * Returns null when no dialog has been shown or it lacks the app's message view.
	 */
	private String dialogMsg() {
		View v = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.myDialogMsg);
		return v == null ? null : text(v);
	}

	/** The activity the click started, by class; its intent is taken off the queue. */
	private Intent opened(Activity from, View v, Class<?> c) {
		v.performClick();
		later(300);
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return it;
	}

	/**
	 * Gives the fix the current wall-clock time, so location code that compares fix times treats
	 * it as fresh.
	 */
	private void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
	}

	/** Another runner, made by a WeChat login on the server; a friend of me when me is given. */
	private StandInServer.User runner(String imei, StandInServer.User me, int maxScores) throws Exception {
		// Logging in with "wx" plus imei creates the user on the server. The UserId in the reply
		// picks the record to edit.
		StandInServer.User f = server.user(new JSONObject(app.getHttpManager().Login("wx" + imei, imei)).getJSONObject("Data").getInt("UserId"));
		// MaxScores orders the friend table and the ranking, so a higher value puts this runner
		// above the user.
		f.stat.put("MaxScores", maxScores);
		if (me != null) {
			// Friendship is recorded on both users, as the friend list of either may be read.
			f.friends.add(me.id);
			me.friends.add(f.id);
		}
		return f;
	}

	@Test
	public void launchLogsInWithTheSavedDeviceCodeAndSavesTheFriends() throws Exception {
		StandInServer.User me = registered("launch");
		StandInServer.User f = runner("friend", me, 900);
		server.addReward(me.id, "GoldCoins", 100, "hi");
		MainActivity main = home();
		// One reward added on the server must arrive as both extras on the home intent.
		assertEquals(1, main.getIntent().getIntExtra("SingleReward", 0));
		assertEquals(1, main.getIntent().getIntExtra("RewardMsgCount", 0));
		assertEquals(me.info.get("NickName"), app.getCurrentUser().getNickName());
		// Two rows are expected, and the friend with 900 MaxScores comes first by Scores.
		Cursor c = new DBFriendMsgHelper(app).getReadableDatabase().rawQuery("select UserID, NickName from FriendsMsg order by Scores desc", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(f.info.get("NickName"), c.getString(1));
		c.close();
	}

	@Test
	public void aDeviceCodeTheServerNoLongerKnowsShowsTheWeChatButton() throws Exception {
		registered("gone");
		// The device code saved by registered no longer matches any user on the server.
		server.users.clear();
		guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
		until(() -> guard.findViewById(R.id.login).getVisibility() == View.VISIBLE);
		// The dead code is removed from the preferences, so the next launch does not try it again.
		assertNull(app.getSharedPreferences("loginIMEICode", Context.MODE_PRIVATE).getString("IMEICode", null));
		assertNull(shadowOf(guard).getNextStartedActivity());
	}

	@Test
	public void firstLoginThroughWeChatSavesTheDeviceCodeAndOpensHome() throws Exception {
		// Without a device id, the WeChat login stops at a toast; see
		// weChatLoginWithoutADeviceIdShowsTheToast.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		ActivityController<GuardActivity> gc = Robolectric.buildActivity(GuardActivity.class).setup();
		guard = gc.get();
		guard.findViewById(R.id.login).performClick();
		Intent wx = shadowOf(guard).getNextStartedActivity();
		// The guard screen is paused and stopped while WeChat's entry screen is up, as on a
		// device.
		gc.pause().stop();
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get();
		assertTrue(entry.isFinishing());
		// Resuming the guard is what makes it carry on with the login the entry screen completed.
		gc.restart().resume();
		until(() -> shadowOf(guard).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(guard).getNextStartedActivity().getComponent().getClassName());
		StandInServer.User u = server.users.values().iterator().next();
		assertEquals("860000000000001", u.imei);
		// The device code the server gave this user must be the one saved for the next launch.
		assertEquals(u.imeiCode, app.getSharedPreferences("loginIMEICode", Context.MODE_PRIVATE).getString("IMEICode", null));
		assertEquals(u.info.get("NickName"), app.getCurrentUser().getNickName());
	}

	@Test
	public void weChatLoginWithoutADeviceIdShowsTheToast() throws Exception {
		guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
		guard.findViewById(R.id.login).performClick();
		assertEquals("未能读取您手机IMEI码，请开启系统相关权限再登陆!", toast());
		assertNull(shadowOf(guard).getNextStartedActivity());
	}

	@Test
	public void aNewerMinimumVersionShowsTheUpdateDialog() throws Exception {
		registered("old");
		// The server's minimum version is set above the app's, so the login is stopped at the
		// update dialog.
		server.androidVer = "1.1";
		guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
		until(() -> dialogMsg() != null);
		assertEquals("当前有新版本需要更新，请跳到下载地址更新后才可以继续使用!", dialogMsg());
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		Intent it = shadowOf(guard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		// Confirming opens the download address in a browser intent, and no user is logged in.
		assertEquals(app.apkUrl, it.getDataString());
		assertNull(app.getCurrentUser());
	}

	@Test
	public void aFailedLoginInfoShowsTheWeChatButtonInsteadOfLoggingInOverAndOver() throws Exception {
		StandInServer.User me = registered("info");
		me.friends.add(99); // a friend whose account is gone: the server fails the login info
		guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
		until(() -> guard.findViewById(R.id.login).getVisibility() == View.VISIBLE);
		// Any dialog shown during the attempt must be closed, so the user is left at the WeChat
		// button.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(guard).getNextStartedActivity());
		assertNull(app.getCurrentUser());
	}

	@Test
	public void homeRebuiltWithoutTheLoggedInUserGoesBackToTheLauncher() throws Exception {
		// Built with the reward extras but no login, the home screen must finish and return to
		// GuardActivity.
		Intent it = new Intent(app, MainActivity.class).putExtra("SingleReward", 1).putExtra("RewardMsgCount", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, it).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(GuardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeOpensWithoutExtrasAsTheWinScreenStartsIt() throws Exception {
		registered("back");
		home();
		// Rebuilt with a bare intent after a login, home must stay open.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		assertFalse(main.isFinishing());
	}

	@Test
	public void noNetworkOffersTheNetworkSettings() throws Exception {
		registered("offline");
		// With no active network, the guard asks before doing anything else, and confirming opens
		// the wireless settings.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
		assertEquals("当前网络未连接，是否进入网络设置界面", dialogMsg());
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(guard).getNextStartedActivity().getAction());
	}

	@Test
	public void homeShowsRankingWalletPowerCharacterAndSendsTheFirstFix() throws Exception {
		StandInServer.User me = registered("home");
		StandInServer.User f = runner("best", me, 900);
		// LastPersonId 2 selects drawable p2 for the character button.
		me.stat.putAll(Map.of("GoldCoins", 1200, "Diamonds", 34, "Powers", 7, "LastPersonId", 2));
		MainActivity main = home();
		ListView rank = (ListView) main.findViewById(R.id.lvRank);
		assertEquals(2, rank.getAdapter().getCount());
		assertEquals(f.info.get("NickName"), ((Map<?, ?>) rank.getAdapter().getItem(0)).get("NickName"));
		assertEquals("1200", text(main.findViewById(R.id.textGold)));
		assertEquals("34", text(main.findViewById(R.id.textDiamond)));
		assertEquals("7", text(main.findViewById(R.id.textPower)));
		assertEquals(R.drawable.p2, shadowOf(((ImageView) main.findViewById(R.id.btnOpenPetInfo)).getDrawable()).getCreatedFromResId());
		fix(30.25, 120.15);
		// The first fix must reach the server as this user's position.
		until(() -> me.lat == 30.25 && me.lng == 120.15);
		assertEquals(120.15, app.getLatLng().longitude, 0);

		// With the local friend table emptied, a rebuilt home must fill the ranking from the
		// server and store both rows again.
		new DBFriendMsgHelper(app).getWritableDatabase().execSQL("delete from FriendsMsg");
		main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		ListView rank2 = (ListView) main.findViewById(R.id.lvRank);
		until(() -> rank2.getAdapter().getCount() == 2);
		Cursor c = new DBFriendMsgHelper(app).getReadableDatabase().rawQuery("select * from FriendsMsg", null);
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void aRejectedFixIsSentAgainSecondsLaterNotAtOnce() throws Exception {
		StandInServer.User me = registered("retry");
		MainActivity main = home();
		String token = me.token;
		// With no token on the server, the upload is refused, and the home handler queues message
		// 0 to try again.
		me.token = null; // the server refuses the upload
		fix(30.25, 120.15);
		Handler h = ReflectionHelpers.getField(main, "handler");
		until(() -> h.hasMessages(0));
		me.token = token;
		// Real time passes for background threads, but later(0) runs only messages already due.
		// The retry must still be waiting, so the position stays 0.
		Thread.sleep(500);
		later(0);
		Thread.sleep(500);
		assertEquals(0, me.lat, 0);
		// Each round advances the main looper one second, until the retried upload lands.
		until(() -> {
			later(1000);
			return me.lat == 30.25;
		});
	}

	@Test
	public void homeLeavesOtherKeysToTheSystemAndStopsLocatingWhenDestroyed() throws Exception {
		registered("keys");
		MainActivity main = home();
		// Volume keys are left to the system (false). Back is consumed and shows the exit toast.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出游戏！", toast());
		LocationManager lm = app.getSystemService(LocationManager.class);
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Destroying home must remove every location listener it registered.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void dailySignInGetsTheRewardAndCountsTheGoldUp() throws Exception {
		StandInServer.User me = registered("sign");
		MainActivity main = home();
		// The sign-in popup appears after a delay, so 800 ms of main-looper time passes before it
		// is read.
		later(800);
		PopupWindow pw = shadowOf(app).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		View sign = pw.getContentView();
		// The sign-in grid holds 15 cells.
		assertEquals(15, ((GridView) sign.findViewById(R.id.loginGridView)).getAdapter().getCount());
		sign.findViewById(R.id.receiveLoginAward).performClick();
		// The popup closes only after posted work runs, so the main looper is advanced 100 ms per
		// round.
		until(() -> {
			later(100);
			return !pw.isShowing();
		});
		assertEquals(500, me.stat.get("GoldCoins"));
		// The gold text counts up after the claim, so the test waits for it to read 500.
		until(() -> text(main.findViewById(R.id.textGold)).equals("500"));
		assertEquals(500, app.getUserStatic().getGoldCoins().intValue());
	}

	@Test
	public void everyHomeButtonAndHubTileOpensItsScreen() throws Exception {
		StandInServer.User me = registered("nav");
		server.addReward(me.id, "Diamonds", 5, "gift");
		MainActivity main = home();
		// A fix is in place before the clicks, so any tile that reads the location has one.
		fix(30.25, 120.15);
		until(() -> app.getLocation() != null);
		ViewGroup pets = (ViewGroup) main.findViewById(R.id.btnSwitchPet).getParent();
		opened(main, main.findViewById(R.id.people), UseredinforActivity.class);
		opened(main, main.findViewById(R.id.btnQrScan), CaptureActivity.class);
		opened(main, main.findViewById(R.id.btnReward), RewardActivity.class);
		opened(main, main.findViewById(R.id.btnOpenPetInfo), PetListActivity.class);
		opened(main, pets.findViewById(R.id.btnSwitchPet), PetListActivity.class);
		// The children at indexes 2 and 3 of the row holding btnSwitchPet both open
		// PersonListActivity.
		opened(main, pets.getChildAt(2), PersonListActivity.class);
		opened(main, pets.getChildAt(3), PersonListActivity.class);
		assertEquals(1, opened(main, main.findViewById(R.id.btnAddPower), PowerActivity.class).getIntExtra("add", 0));
		opened(main, main.findViewById(R.id.btnOpenEvent), EventListActivity.class);
		opened(main, main.findViewById(R.id.btnOpenTask), TaskListActivity.class);
		opened(main, main.findViewById(R.id.btnConfig), ConfigActivity.class);
		opened(main, main.findViewById(R.id.btnFriends), DiscoverActivity.class);
		opened(main, main.findViewById(R.id.btnStartFreeGame), RunningGameModeActivity.class);

		IpkHomePage hub = Robolectric.buildActivity(IpkHomePage.class, opened(main, main.findViewById(R.id.btnIpkGroup), IpkHomePage.class)).setup().get();
		opened(hub, hub.findViewById(R.id.ipk_search_runners), DiscoverActivity.class);
		opened(hub, hub.findViewById(R.id.ipk_assemble), AssembleHomeActivity.class);
		// Joining a run from the hub opens the mode screen with YuePao set.
		assertTrue(opened(hub, hub.findViewById(R.id.ipk_join_run), RunningGameModeActivity.class).getBooleanExtra("YuePao", false));
		opened(hub, hub.findViewById(R.id.ipk_hunt_race), MyGameActivity.class);
		hub.findViewById(R.id.ipk_pk_race).performClick();
		later(300);
		assertEquals("敬请期待...", toast());
		Intent fields = opened(hub, hub.findViewById(R.id.ipk_join_run_hunt), FieldListActivity.class);
		assertTrue(fields.getIntExtra("Types", 0) == 2 && fields.getBooleanExtra("YP", false));
		// The free tile is hidden on this hub. The hub is opened again below, and its free tile
		// must send Types 1.
		assertEquals(View.INVISIBLE, hub.findViewById(R.id.ipk_join_run_free).getVisibility());
		hub.findViewById(R.id.ipk_back).performClick();
		assertTrue(hub.isFinishing());
		hub = Robolectric.buildActivity(IpkHomePage.class, opened(main, main.findViewById(R.id.btnIpkGroup), IpkHomePage.class)).setup().get();
		assertEquals(1, opened(hub, hub.findViewById(R.id.ipk_join_run_free), YuePaoActivity.class).getIntExtra("Types", 0));
	}

	/** Opens the scanner from home, lets the camera start on its surface and shows it one preview frame holding the code. */
	private Intent scan(MainActivity main, String code) throws Exception {
		// Built from the intent home queued, so the scanner starts exactly as the button starts
		// it.
		CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, opened(main, main.findViewById(R.id.btnQrScan), CaptureActivity.class)).setup().get();
		SurfaceView sv = (SurfaceView) cap.findViewById(R.id.preview_view);
		// Calling surfaceCreated on every registered callback is what makes the screen open its
		// camera.
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(sv.getHolder());
		Camera camera = ReflectionHelpers.getField(cap, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		Bitmap qr = MakeQrCode.createQRCode(code, Math.min(size.width, size.height));
		// Preview frames are YUV 4:2:0, so a frame needs width × height × 1.5 bytes. Filling with
		// 255 makes the whole frame white.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// The code is drawn into the luminance plane's top-left corner, black as 0 and white as
		// 255. For example, with a 640-wide preview, pixel (3, 2) goes to index 2 × 640 + 3 =
		// 1283.
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				frame[y * size.width + x] = (byte) (qr.getPixel(x, y) == Color.BLACK ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		// A decoded code ends the scanner, and the screen it chose is the next started intent.
		assertTrue(cap.isFinishing());
		return shadowOf(cap).getNextStartedActivity();
	}

	@Test
	public void scanningACodeOpensTheFriendTheGroupRunOrTheRace() throws Exception {
		registered("scan");
		StandInServer.User f = runner("other", null, 0);
		MainActivity main = home();
		Intent it = scan(main, String.format(app.scanUrl, "addFriend", "" + f.id));
		assertEquals(f.id, it.getIntExtra("UserID", 0));
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, it).setup().get();
		until(() -> text(info.findViewById(R.id.user_info_name)).equals(f.info.get("NickName")));
		// runner was given no me, so the scanned user is not a friend and the add button shows.
		assertEquals(View.VISIBLE, info.findViewById(R.id.user_info_addFriend).getVisibility());

		it = scan(main, String.format(app.scanUrl, "YuePao", "1234"));
		assertEquals(YuePaoActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("1234", it.getStringExtra("YPID"));
		it = scan(main, String.format(app.scanUrl, "Game", "G7"));
		assertEquals(HuntGameActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("G7", it.getStringExtra("GameId"));
	}

	@Test
	public void eventAndTaskListsOpenAndGoBack() throws Exception {
		registered("lists");
		MainActivity main = home();
		EventListActivity events = Robolectric.buildActivity(EventListActivity.class, opened(main, main.findViewById(R.id.btnOpenEvent), EventListActivity.class)).setup().get();
		ListView lv = (ListView) events.findViewById(R.id.lvEvent);
		// Five events are expected, and item 1 opens the event titled 活动 1.
		until(() -> lv.getAdapter().getCount() == 5);
		shadowOf(lv).performItemClick(1);
		Intent it = shadowOf(events).getNextStartedActivity();
		EventActivity event = Robolectric.buildActivity(EventActivity.class, it).setup().get();
		assertEquals("活动 1", text(event.findViewById(R.id.textTitle)));
		assertEquals("活动1内容", text(event.findViewById(R.id.textContent)));
		((ViewGroup) event.findViewById(R.id.textTitle).getParent()).getChildAt(0).performClick();
		assertTrue(event.isFinishing());
		((ViewGroup) events.findViewById(R.id.lvEvent).getParent()).getChildAt(0).performClick();
		assertTrue(events.isFinishing());

		TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class, opened(main, main.findViewById(R.id.btnOpenTask), TaskListActivity.class)).setup().get();
		// With no tasks, the list's empty view shows.
		assertEquals(View.VISIBLE, tasks.findViewById(android.R.id.empty).getVisibility());
		((ViewGroup) tasks.findViewById(R.id.lvTask).getParent()).getChildAt(0).performClick();
		assertTrue(tasks.isFinishing());
	}
}
