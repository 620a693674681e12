package com.callaren.ipk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callaren.ipk.activity.JoinActivity;
import com.callaren.ipk.activity.MainActivity;
import com.callaren.ipk.activity.RunningGameActivity;
import com.callaren.ipk.activity.RunningGameModeActivity;
import com.callaren.ipk.activity.WinActivity;
import com.callaren.ipk.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.LockSupport;

/** The free run: distance, friend, the run on GPS fixes, the result and its upload, resume, fields, offline maps. */
@Config(shadows = RunTest.GameClock.class)
public class RunTest extends AppTest {
	static final double LAT = 30.0, LNG = 120.0;

	/** The game's one-second sleeps on background threads wait for the test's tick(). */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class GameClock extends ShadowPausedSystemClock {
		static volatile Semaphore ticks;

		@Implementation
		protected static void sleep(long ms) {
			Semaphore t = ticks;
			if (t != null && Looper.myLooper() != Looper.getMainLooper())
				try {
					t.acquire();
				} catch (InterruptedException e) {
					for (;;)
						LockSupport.park();
				}
			ShadowPausedSystemClock.sleep(ms);
		}
	}

	@Before
	public void sounds() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	void tick(int n) throws Exception {
		final Semaphore t = GameClock.ticks;
		for (int i = 0; i < n; i++) {
			t.release();
			until(() -> t.availablePermits() == 0 && t.hasQueuedThreads());
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void gps(double north) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT + north / 111320.0);
		l.setLongitude(LNG);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends Activity> T next(Activity from, Class<T> c) throws Exception {
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	@Test
	public void freeRunReachesItsDistanceAndUploads() throws Exception {
		StandInServer.User user = registered("run1");
		GameClock.ticks = new Semaphore(0);
		long t0 = System.currentTimeMillis();
		MainActivity main = home();
		System.out.println("home " + (System.currentTimeMillis() - t0));
		ShadowChoreographer.setPaused(true);
		main.findViewById(R.id.btnStartFreeGame).performClick();
		RunningGameModeActivity mode = next(main, RunningGameModeActivity.class);
		mode.findViewById(R.id.distance800).performClick();
		mode.findViewById(R.id.running_mode_startGame).performClick();
		JoinActivity join = next(mode, JoinActivity.class);
		join.findViewById(R.id.join_startGame).performClick();
		RunningGameActivity run = next(join, RunningGameActivity.class);
		gps(0);
		run.findViewById(R.id.free_game_begin).performClick();
		until(() -> server.runs.size() == 1);
		tick(6);
		double north = 0;
		while (shadowOf(run).peekNextStartedActivity() == null && north < 1000) {
			north += 12;
			gps(north);
			tick(3);
			System.out.println(north + " " + ((TextView) run.findViewById(R.id.free_game_ranDistance)).getText() + " hp " + ((TextView) run.findViewById(R.id.free_game_hpTV)).getText());
		}
		WinActivity win = next(run, WinActivity.class);
		until(() -> server.runs.values().iterator().next().containsKey("EndTime"));
		System.out.println(server.runs + " " + user.stat);
	}
}
