/*
 * Robolectric tests of the free run, whose one-second timer is driven by the test through a
 * shadowed SystemClock.sleep. GameClock blocks every sleep made from an inner class of
 * RunningGameActivity on a shared semaphore. tick() hands out one permit at a time and waits until
 * the timer thread is waiting again, and go() moves the paused main looper on 20 ms per poll so
 * that the paused choreographer still lays out and draws. gps() simulates fixes north of a fixed
 * start. Tests chain modes(), open(), begin() and runNorth(), then check the screens, the server's
 * run records and the local databases.
 */
package com.callaren.ipk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callaren.ipk.activity.GuardActivity;
import com.callaren.ipk.activity.JoinActivity;
import com.callaren.ipk.activity.MainActivity;
import com.callaren.ipk.activity.RunningGameActivity;
import com.callaren.ipk.activity.RunningGameModeActivity;
import com.callaren.ipk.activity.WinActivity;
import com.callaren.ipk.model.Run;
import com.callaren.ipk.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.LockSupport;

/** The free run: distance, friend, the run on GPS fixes, its result and upload, resume from the home screen. */
@Config(shadows = RunTest.GameClock.class)
public class RunTest extends AppTest {
	/**
	 * The start point of every simulated fix; gps() moves only the latitude.
	 */
	static final double LAT = 30.0, LNG = 120.0;
	TimeZone zone = TimeZone.getDefault();

	/** The free run's one-second sleeps wait for the test's tick(); a cancelled run's timer stays parked. */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class GameClock extends ShadowPausedSystemClock {
		static volatile Semaphore ticks = new Semaphore(0);
		/**
		 * Counts interrupted timer threads; tick() compares it to a snapshot to notice that the
		 * run's timer has ended.
		 */
		static volatile int parked;

		@Implementation
		protected static void sleep(long ms) {
			// The "$" suffix matches only inner classes such as the timer's runnables, not the
			// activity itself, so only the game's sleeps are held.
			boolean game = false;
			for (StackTraceElement e : new Throwable().getStackTrace())
				game |= e.getClassName().startsWith(RunningGameActivity.class.getName() + "$");
			if (game)
				try {
					ticks.acquire();
				} catch (InterruptedException e) {
					// A cancelled timer is counted and then parked for good; the loop repeats
					// park() because park can return without an unpark.
					parked++;
					for (;;)
						LockSupport.park();
				}
			// After a permit arrives, the paused clock's own sleep still runs for ms.
			ShadowPausedSystemClock.sleep(ms);
		}
	}

	@Before
	public void device() {
		GameClock.ticks = new Semaphore(0);
		// With the choreographer paused, frames happen only when the clock is moved on, as go()
		// does.
		ShadowChoreographer.setPaused(true);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		// Every media source reports a duration of 100 ms and no preparation delay, so the game's
		// sounds can be prepared under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void zone() {
		TimeZone.setDefault(zone);
	}

	/** Like until(), but moves the clock a frame at a time, so that the paused choreographer lays out and draws. */
	static void go(Callable<Boolean> condition) throws Exception {
		// Polls for at most 15 s of real time; the 5 ms real sleep between polls lets background
		// threads make progress.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
		}
		fail("timed out");
	}

	/** n seconds of the run's timer (fewer if `stop` holds first). */
	void tick(int n, Callable<Boolean> stop) throws Exception {
		// The semaphore and the parked count are read once, so a resume that swaps ticks or a
		// cancelled timer ends the loop instead of feeding a dead thread.
		final Semaphore t = GameClock.ticks;
		final int p = GameClock.parked;
		for (int i = 0; i < n && !stop.call() && GameClock.parked == p; i++) {
			t.release();
			// One second counts as done once the permit has been taken and either the thread waits
			// again, a thread has parked, or stop holds.
			go(() -> t.availablePermits() == 0 && (t.hasQueuedThreads() || GameClock.parked > p || stop.call()));
			// UI updates posted during that second run before the next permit.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void tick(int n) throws Exception {
		tick(n, () -> false);
	}

	/** The revival offer shown when the run's life is spent. */
	static AlertDialog revival() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// The revival offer is recognised as the showing dialog that contains a diamondsCost view;
		// any other dialog gives null.
		return d != null && d.isShowing() && d.findViewById(R.id.diamondsCost) != null ? (AlertDialog) d : null;
	}

	/** The launcher, followed to the home screen, as AppTest.home() but with the choreographer paused. */
	MainActivity launch() throws Exception {
		// Stored in AppTest's guard field; the home screen is built from the intent that the guard
		// starts.
		guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
		go(() -> shadowOf(guard).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(guard).getNextStartedActivity()).setup().get();
	}

	/** A GPS fix `north` metres north of the start. */
	void gps(double north) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// 111320 m per degree of latitude: north = 12 puts the fix about 0.000108° above LAT.
		l.setLatitude(LAT + north / 111320.0);
		l.setLongitude(LNG);
		l.setAccuracy(10);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// 20 ms of idling lets the location listener handle the fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs north 12 m every 3 s from `from` until the screen closes or `to` is passed; returns where it stopped. */
	double runNorth(Activity run, double from, double to) throws Exception {
		// Each step is 12 m followed by 3 timer seconds, i.e. 4 m/s; for example runNorth(run, 0,
		// 36) sends fixes at 12, 24 and 36 m. It stops early once the screen starts its next
		// activity, such as the win screen.
		while (shadowOf(run).peekNextStartedActivity() == null && from < to) {
			gps(from += 12);
			tick(3);
		}
		return from;
	}

	static <T extends Activity> T next(Activity from, Class<T> c) throws Exception {
		go(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastTV)).getText().toString();
	}

	StandInServer.User friendOf(StandInServer.User user, int lifes) throws Exception {
		// Always logs in as "friend"; the Lifes set here decides the extra life, e.g. 1500 gives
		// addLife 150 and 1000 gives 100 in the tests below.
		StandInServer.User f = server.user(new JSONObject(app.getHttpManager().Login("wxfriend", "friend")).getJSONObject("Data").getInt("UserId"));
		f.stat.put("Lifes", lifes);
		f.friends.add(user.id);
		user.friends.add(f.id);
		return f;
	}

	RunningGameModeActivity modes(MainActivity main) throws Exception {
		main.findViewById(R.id.btnStartFreeGame).performClick();
		return next(main, RunningGameModeActivity.class);
	}

	/** On the distance screen: the tile, the friend to merge with (or none), start. */
	RunningGameActivity open(RunningGameModeActivity mode, int tile, StandInServer.User friend) throws Exception {
		// Picks the distance tile and starts, which opens the join screen.
		mode.findViewById(tile).performClick();
		mode.findViewById(R.id.running_mode_startGame).performClick();
		final JoinActivity join = next(mode, JoinActivity.class);
		if (friend != null) {
			final ListView friends = (ListView) join.findViewById(R.id.join_friends);
			// The friend list fills asynchronously, so the test waits for its single row; choosing
			// it turns the start button into the merge label.
			go(() -> friends.getChildCount() == 1);
			shadowOf(friends).performItemClick(0);
			assertEquals("合体开始", text(join, R.id.join_startGame));
		}
		join.findViewById(R.id.join_startGame).performClick();
		return next(join, RunningGameActivity.class);
	}

	/** The first fix, start, the server's run, the countdown: the run is on. */
	void begin(RunningGameActivity run) throws Exception {
		// The run count is taken first so the wait can detect the run this start creates; the
		// first fix must come before the start click.
		int runs = server.runs.size();
		gps(0);
		run.findViewById(R.id.free_game_begin).performClick();
		go(() -> server.runs.size() > runs);
		// Five timer seconds cover the countdown before the run is on.
		tick(5);
	}

	@Test
	public void distancesAboveTheLevelAreLockedAndAFriendAddsLife() throws Exception {
		StandInServer.User user = registered("tiles");
		// With Level_Lengh 1000 the 1500 tile is still enabled, while 3000 (with its lock image)
		// and 20000 are locked.
		user.info.put("Level_Lengh", 1000);
		StandInServer.User friend = friendOf(user, 1500);
		RunningGameModeActivity mode = modes(launch());
		assertTrue(mode.findViewById(R.id.distance1500).isEnabled());
		assertFalse(mode.findViewById(R.id.distance3000).isEnabled());
		assertEquals(View.VISIBLE, mode.findViewById(R.id.no_open_image4).getVisibility());
		assertFalse(mode.findViewById(R.id.distance20000).isEnabled());
		RunningGameActivity run = open(mode, R.id.distance1000, friend);
		// The friend's 1500 lives add 150, which the HP bar's maximum shows as 1150.
		assertEquals(150, app.getAddLife());
		begin(run);
		Map<String, Object> r = server.runs.values().iterator().next();
		assertEquals(1000, r.get("Level_Length"));
		assertEquals(friend.id, r.get("FUserId"));
		assertEquals(1150, ((ProgressBar) run.findViewById(R.id.free_game_hpProgress)).getMax());
	}

	@Test
	public void freeRunReachesItsDistanceUploadsAndPlaysAgain() throws Exception {
		StandInServer.User user = registered("run");
		user.info.put("Weights", 60);
		RunningGameActivity run = open(modes(launch()), R.id.distance800, null);
		begin(run);
		// a second of the timer before the screen is redrawn: the score on show stays drawable
		Semaphore t = GameClock.ticks;
		// Waits until the permit has been taken and the thread waits again, without idling the
		// main looper, so the bitmap is checked before any redraw.
		t.release();
		while (t.availablePermits() > 0 || !t.hasQueuedThreads())
			Thread.sleep(5);
		assertFalse(((BitmapDrawable) ((ImageView) run.findViewById(R.id.free_game_score)).getDrawable()).getBitmap().isRecycled());
		// The loop aims at 1000 m but ends as soon as the win screen starts, just past 800 m.
		runNorth(run, 0, 1000);
		// Four treasure points were reached, which matches DiamondTreasures 4 below.
		assertEquals("4", text(run, R.id.free_game_nextPoint));
		WinActivity win = next(run, WinActivity.class);
		final Map<String, Object> r = server.runs.values().iterator().next();
		go(() -> r.containsKey("EndTime") && win.findViewById(R.id.win_diamonds_layout).getVisibility() == View.VISIBLE);
		Run done = app.getRun();
		// The uploaded score adds 4% rounded: for example 3000 becomes 3000 + 120 = 3120; the
		// coins below add 8% in the same way.
		int m = done.getLengths(), s = done.getTimes(), score = done.getScores() + Math.round(done.getScores() * 0.04f);
		assertTrue(m >= 800 && win.getIntent().getBooleanExtra("LevelFinish", false) && win.getIntent().getIntExtra("Level_Length", 0) == 800);
		assertTrue(done.getScores() >= 3 * m + 4 * 500 && done.getGoldCoins() >= m + 4 * 150);
		assertEquals(m + "m", text(win, R.id.win_runDistance));
		// The time is shown as hours, minutes and seconds with a fixed "00" hour: s = 200 gives
		// "00:03:20".
		assertEquals(String.format("00:%02d:%02d", s / 60, s % 60), text(win, R.id.Usertime));
		// The pace is seconds per km: s = 200 and m = 804 give 248, shown as "00:04:08".
		int pace = (int) (s * 1000.0 / m);
		assertEquals(String.format("00:%02d:%02d", pace / 60, pace % 60), text(win, R.id.Userpeisu));
		// Calories are weight × km × 1.036 rounded to one decimal: 60 × 0.804 × 1.036 = 49.98,
		// shown as "50.0".
		assertEquals(Math.round(60 * m / 1000.0 * 1.036 * 10) / 10.0 + "", text(win, R.id.Userkaluli));
		assertEquals(m, r.get("Lengths"));
		assertEquals(score, r.get("Scores"));
		assertEquals(done.getGoldCoins() + Math.round(done.getGoldCoins() * 0.08f), r.get("GoldCoins"));
		assertEquals(4, r.get("DiamondTreasures"));
		assertEquals(1, r.get("IsFinished"));
		assertEquals(r.get("GoldCoins"), user.stat.get("GoldCoins"));
		assertEquals(user.stat.get("Diamonds"), app.getUserStatic().getDiamonds());
		// Finishing the 800 m level raises the user's Level_Lengh to 800.
		assertEquals(800, user.info.get("Level_Lengh"));
		// The user's own row in FriendsMsg takes the uploaded score and distance.
		Cursor c = new DBFriendMsgHelper(app).getReadableDatabase().rawQuery("select Scores,Lengths from FriendsMsg where UserID=" + user.id, null);
		assertTrue(c.moveToFirst());
		assertEquals(score, c.getInt(0));
		assertEquals(m, c.getInt(1));

		// Sharing opens an activity whose class name ends in .wxapi.WXEntryActivity and sets the
		// app's share flag.
		win.findViewById(R.id.shareToWX).performClick();
		assertTrue(shadowOf(win).getNextStartedActivity().getComponent().getClassName().endsWith(".wxapi.WXEntryActivity"));
		assertTrue(app.isWXQuanShare());
		// Playing again goes back through the join screen and creates a second server run.
		win.findViewById(R.id.playAgain).performClick();
		JoinActivity join = next(win, JoinActivity.class);
		join.findViewById(R.id.join_startGame).performClick();
		run = next(join, RunningGameActivity.class);
		begin(run);
		// Seventeen 12 m steps reach 204 m, which leaves the next point at "1".
		runNorth(run, 0, 204);
		assertEquals(2, server.runs.size());
		assertEquals("1", text(run, R.id.free_game_nextPoint));
	}

	@Test
	public void aRunnerFarFromTheRouteStillGetsATreasureTowardsIt() throws Exception {
		registered("far");
		RunningGameActivity run = open(modes(launch()), R.id.distance800, null);
		gps(0);
		run.findViewById(R.id.free_game_begin).performClick();
		go(() -> server.runs.size() == 1);
		// The first fix after the start is 1400 m away, yet after 6 seconds a treasure countdown
		// is showing.
		gps(1400);
		tick(6);
		assertEquals("宝藏消失时间:119", text(run, R.id.free_game_treasureTimes));
	}

	@Test
	public void tooFastFixesAreDroppedAndSkipsAndRevivalsCostDiamonds() throws Exception {
		StandInServer.User user = registered("rules");
		// Thirty diamonds pay for one skip and one revival; the low LastPersonLifeValue makes the
		// life run out soon.
		user.stat.put("Diamonds", 30);
		user.stat.put("LastPersonLifeValue", 60);
		RunningGameActivity run = open(modes(launch()), R.id.distance800, null);
		begin(run);
		runNorth(run, 0, 36);
		String ran = text(run, R.id.free_game_ranDistance);
		assertTrue(ran.compareTo("0m") > 0);
		// A jump to 236 m, 200 m in 3 s, is dropped, so the distance shown does not change.
		gps(236);
		tick(3);
		assertEquals(ran, text(run, R.id.free_game_ranDistance));

		run.findViewById(R.id.free_game_setting).performClick();
		run.findViewById(R.id.free_game_next_point).performClick();
		// The skip's label appears and the diamonds fall from 30 to 25 on both the server and the
		// app.
		go(() -> text(run, R.id.game_costDiamonds).equals("扣15"));
		assertEquals(25, user.stat.get("Diamonds"));
		assertEquals(25, (int) app.getUserStatic().getDiamonds());

		// Ticks one second at a time and stops as soon as the offer appears.
		while (revival() == null)
			tick(1, () -> revival() != null);
		AlertDialog revive = revival();
		// The revival costs the remaining 25 diamonds; once confirmed, the server holds 0 and a
		// further second closes the offer.
		assertEquals("25", ((TextView) revive.findViewById(R.id.diamondsCost)).getText().toString());
		revive.findViewById(R.id.confirm).performClick();
		go(() -> (int) user.stat.get("Diamonds") == 0);
		tick(1);
		assertFalse(revive.isShowing());

		run.findViewById(R.id.free_game_setting).performClick();
		run.findViewById(R.id.free_game_next_point).performClick();
		// With no diamonds left, the skip is refused with a toast and the balance stays at 0.
		assertEquals("钻石不够...", toast());
		assertEquals(0, (int) user.stat.get("Diamonds"));
	}

	@Test
	public void resultUploadLogsInAgainWhenTheServerForgotTheUser() throws Exception {
		StandInServer.User user = registered("relogin");
		launch();
		// A run is opened directly through the HTTP manager; only its RunId is used below.
		JSONObject d = new JSONObject(app.getHttpManager().startRun(LAT, LNG, 1, 1, 0, 800, 0)).getJSONObject("Data");
		Run run = new Run();
		run.setRunMode("Running");
		run.setRunId(d.getString("RunId"));
		run.setLevel_Length(800);
		run.setScores(900);
		run.setLengths(300);
		run.setTimes(100);
		run.setGoldCoins(300);
		run.setDiamonds(2);
		run.setDiamondTreasures(1);
		app.setRun(run);
		// The server no longer accepts the old token, so the result upload has to log in again.
		user.token = "expired";
		// the runner leaves while the upload is still on the wire: its loading dialog goes with the screen
		synchronized (server) {
			// Destroying the first win screen while its upload is in flight must also dismiss its
			// loading dialog.
			ActivityController<WinActivity> left = Robolectric.buildActivity(WinActivity.class, new Intent(app, WinActivity.class)).setup();
			android.app.Dialog loading = ShadowDialog.getLatestDialog();
			left.destroy();
			assertFalse(loading.isShowing());
		}
		// A second win screen with LevelFinish false sends the result again; the run model above
		// gives its values.
		WinActivity win = Robolectric.buildActivity(WinActivity.class,
				new Intent(app, WinActivity.class).putExtra("Level_Length", 800).putExtra("LevelFinish", false)).setup().get();
		final Map<String, Object> r = server.runs.get(d.getString("RunId"));
		go(() -> r.containsKey("EndTime"));
		// After the new login, the app's token matches the one the server issued.
		assertEquals(user.token, app.getHttpManager().getToken());
		assertEquals(300, r.get("Lengths"));
		assertEquals(0, r.get("IsFinished"));
		assertEquals(300, user.stat.get("GoldCoins"));
		assertEquals(2, user.stat.get("Diamonds"));
		assertEquals("300m", text(win, R.id.win_runDistance));
	}

	@Test
	public void anUnfinishedRunResumesFromTheHomeScreen() throws Exception {
		StandInServer.User user = registered("resume");
		StandInServer.User friend = friendOf(user, 1000);
		RunningGameActivity run = open(modes(launch()), R.id.distance800, friend);
		begin(run);
		runNorth(run, 0, 120);
		// The unfinished run is kept in GameData: gameOver 0, more than 50 m run, the friend's id
		// and the 100 extra life from 1000 Lives.
		Cursor c = new DBGameDataHelper(app).getReadableDatabase().rawQuery("select gameOver,Distances,fUserId,addLife from GameData", null);
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		String ran = c.getInt(1) + "m";
		assertTrue(c.getInt(1) > 50);
		assertEquals(friend.id, c.getInt(2));
		assertEquals(100, c.getInt(3));

		// The old timer thread stays stuck on the previous semaphore and never runs again.
		GameClock.ticks = new Semaphore(0);
		// addLife is cleared so that the restored 1100 maximum must come from the saved game.
		app.setAddLife(0);
		MainActivity main = launch();
		// On launch the home screen offers to resume, and its positive button reopens the run.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run = next(main, RunningGameActivity.class);
		begin(run);
		tick(1);
		assertEquals(ran, text(run, R.id.free_game_ranDistance));
		assertEquals(1100, ((ProgressBar) run.findViewById(R.id.free_game_hpProgress)).getMax());
		assertEquals(friend.id, server.runs.get(app.getRun().getRunId()).get("FUserId"));
		// The resumed run keeps the distance and the friend but is a new server run, the second
		// one.
		assertEquals(2, server.runs.size());
	}
}
