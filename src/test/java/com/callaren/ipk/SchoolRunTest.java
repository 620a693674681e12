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
import android.widget.TextView;

import com.callaren.ipk.activity.MainActivity;
import com.callaren.ipk.activity.RunningGameModeActivity;
import com.callaren.ipk.activity.SchoolRunningActivity;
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
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/** The school run: start, checkpoints on GPS fixes, the pace rule, the checkpoint photo and its upload. */
@Config(shadows = SchoolRunTest.GameClock.class)
public class SchoolRunTest extends AppTest {
	static final double LAT = 30.0, LNG = 120.0, M = 1 / 110852.4;

	/** The school run's one-second timer sleeps until the test hands it a second. */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class GameClock extends ShadowPausedSystemClock {
		static volatile Semaphore seconds = new Semaphore(0);
		static final AtomicInteger sleeps = new AtomicInteger();

		@Implementation
		protected static void sleep(long ms) {
			System.out.println("SLEEP " + Thread.currentThread().getName() + " " + ms);
			for (StackTraceElement e : new Throwable().getStackTrace())
				if (e.getClassName().endsWith("SchoolRunningActivity$GameAsyncTask")) {
					Semaphore s = seconds;
					sleeps.incrementAndGet();
					s.acquireUninterruptibly();
					return;
				}
			ShadowPausedSystemClock.sleep(ms);
		}
	}

	int released;

	@Before
	public void clock() {
		GameClock.seconds = new Semaphore(0);
		GameClock.sleeps.set(0);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** Lets the run's timer reach t seconds. */
	void clock(int t) throws Exception {
		for (;;) {
			until(() -> GameClock.sleeps.get() > released);
			if (GameClock.sleeps.get() >= t)
				break;
			released++;
			GameClock.seconds.release();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GPS fix `north` metres north of the start, handed on at the location client's next scan. */
	void gps(double north) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT + north * M);
		l.setLongitude(LNG);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the app's latest toast. */
	static String toast() {
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastTV)).getText().toString();
	}

	<T extends Activity> T next(Activity from, Class<T> c) throws Exception {
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/** A school user with a field of three checkpoints 50, 150 and 250 m north; returns the run screen, started at checkpoint 1. */
	SchoolRunningActivity schoolRun(String imei, int needPhoto) throws Exception {
		StandInServer.User user = registered(imei);
		server.setSchool(user.id, "S1", 2, 4, 200, needPhoto);
		server.addField("操场", "杭州", LAT, LNG, LAT + 50 * M, LNG, LAT + 150 * M, LNG, LAT + 250 * M, LNG);
		MainActivity main = home();
		main.findViewById(R.id.btnStartFreeGame).performClick();
		RunningGameModeActivity mode = next(main, RunningGameModeActivity.class);
		assertEquals("路程200米", ((TextView) mode.findViewById(R.id.school_Length)).getText().toString());
		mode.findViewById(R.id.distanceSchoolRun).performClick();
		mode.findViewById(R.id.running_mode_startGame).performClick();
		ShadowChoreographer.setPaused(true);
		final SchoolRunningActivity run = next(mode, SchoolRunningActivity.class);
		System.out.println("STAGE run");
		gps(0);
		System.out.println("STAGE located");
		run.findViewById(R.id.school_begin).performClick();
		for (int i = 0; i < 100 && app.getRun().getRunId() == null; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) if (e.getKey().getName().startsWith("AsyncTask")) { System.out.println("THREAD " + e.getKey().getName()); for (StackTraceElement x : e.getValue()) System.out.println("   " + x); }
		System.out.println("STAGE clicked " + toast() + " " + app.getRun().getRunId() + " " + run.findViewById(R.id.school_begin).getVisibility());
		until(() -> run.findViewById(R.id.school_begin).getVisibility() != 0);
		System.out.println("STAGE begun");
		gps(50);
		System.out.println("STAGE at 1");
		clock(0);
		return run;
	}

	@Test
	public void schoolRunPassesTheCheckpointsAndUploads() throws Exception {
		SchoolRunningActivity run = schoolRun("school1", 0);
		clock(30);
		gps(150);
		assertEquals("100m", ((TextView) run.findViewById(R.id.school_ranDistance)).getText().toString());
		clock(60);
		gps(250);
		WinActivity win = next(run, WinActivity.class);
		final Map<String, Object> r = server.runs.values().iterator().next();
		until(() -> r.containsKey("EndTime"));
		System.out.println(r);
	}
}
