/*
 * Robolectric tests of the school run, where a timer task's one-second sleeps are held by
 * GameClock until the test releases them. clock() hands out seconds while counting the sleeps the
 * task has begun, await() moves the clock 20 ms per poll for the paused choreographer, and gps()
 * posts fixes measured in metres north of the field's start. school() sets up a school user and a
 * field on StandInServer, runCourse() walks the start and three checkpoints, and takePhoto() feeds
 * the camera a synthetic NV21 frame. The checks cover server runs and photos, the upload
 * preferences and the win screen.
 */
package com.callaren.ipk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callaren.ipk.activity.MainActivity;
import com.callaren.ipk.activity.PreviewImageActivity;
import com.callaren.ipk.activity.RunningGameModeActivity;
import com.callaren.ipk.activity.SchoolRunningActivity;
import com.callaren.ipk.activity.TakePhotoActivity;
import com.callaren.ipk.activity.WinActivity;
import com.callaren.ipk.model.Run;
import com.callaren.ipk.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/** The school run: start, checkpoints on GPS fixes, the pace rule, the checkpoint photo and its upload. */
@Config(shadows = SchoolRunTest.GameClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchoolRunTest extends AppTest {
	/**
	 * M is degrees of latitude per metre, so 50 * M puts a point 50 m north.
	 */
	static final double LAT = 30.0, LNG = 120.0, M = 1 / 110852.4;

	/** The school run's one-second timer sleeps until the test hands it a second. */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class GameClock extends ShadowPausedSystemClock {
		static volatile Semaphore seconds = new Semaphore(0);
		static final AtomicInteger sleeps = new AtomicInteger();

		@Implementation
		protected static void sleep(long ms) {
			// Only GameAsyncTask sleeps are held; acquireUninterruptibly ignores a cancel, and
			// returning skips the paused clock's sleep.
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

	/**
	 * The number of permits handed out; JUnit makes a new instance for each test, so it starts at
	 * 0.
	 */
	int released;
	TimeZone zone = TimeZone.getDefault();

	@Before
	public void clock() {
		GameClock.seconds = new Semaphore(0);
		GameClock.sleeps.set(0);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void zone() {
		TimeZone.setDefault(zone);
	}

	/** Waits for the condition; the clock moves on a frame at a time, as the paused choreographer's frames need. */
	void await(Callable<Boolean> c) throws Exception {
		// Each poll moves the clock 20 ms and drains the main looper before testing the condition.
		until(() -> {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			shadowOf(Looper.getMainLooper()).idle();
			return c.call();
		});
	}

	/** Lets the run's timer reach t seconds. */
	void clock(int t) throws Exception {
		// Releases one permit at a time, waiting each time until the task enters its next sleep,
		// and stops once t sleeps have begun; from a fresh start, clock(25) ends with 24 permits
		// released.
		for (;;) {
			await(() -> GameClock.sleeps.get() > released);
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
		// Accuracy 5 and the current time mark the fix as fresh and precise.
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Moving the clock 3 s lets the location client's next scan deliver the fix.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the app's latest toast. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastTV)).getText().toString();
	}

	<T extends Activity> T next(Activity from, Class<T> c) throws Exception {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/** Hands the finished activity's result to the one that started it. */
	void back(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** A school user (100 m at 3-5 m/s) logged in at home, and a field with checkpoints 50, 100 and 150 m north. */
	MainActivity school(String imei, int needPhoto) throws Exception {
		StandInServer.User user = registered(imei);
		// School "S1" requires 3-5 m/s over 100 m; needPhoto switches the checkpoint photo on.
		server.setSchool(user.id, "S1", 3, 5, 100, needPhoto);
		// The field has a start and checkpoints 50, 100 and 150 m north, all on the same
		// longitude.
		server.addField("操场", "杭州", LAT, LNG, LAT + 50 * M, LNG, LAT + 100 * M, LNG, LAT + 150 * M, LNG);
		MainActivity main = home();
		// The choreographer is paused only after home() has been reached.
		ShadowChoreographer.setPaused(true);
		return main;
	}

	/** The school run screen as the mode screen's school tile opens it. */
	SchoolRunningActivity schoolRun(String imei, int needPhoto) throws Exception {
		school(imei, needPhoto);
		// A Run with mode "IsSchool" is what the school run screen expects the mode screen to have
		// set.
		Run run = new Run();
		run.setRunMode("IsSchool");
		app.setRun(run);
		return Robolectric.buildActivity(SchoolRunningActivity.class).setup().get();
	}

	/** Starts the run at checkpoint 1 and runs on to checkpoints 2 and 3, taking the given seconds. */
	void runCourse(final SchoolRunningActivity run, int seconds) throws Exception {
		gps(0);
		run.findViewById(R.id.school_begin).performClick();
		// The start button hides once the server accepts the start.
		await(() -> run.findViewById(R.id.school_begin).getVisibility() != View.VISIBLE);
		gps(50);
		// The timer runs half the time between the 50 m and 100 m fixes and the rest before 150 m,
		// e.g. 25 s for the 100 m from 50 to 150 m, which is 4 m/s.
		clock(seconds / 2);
		gps(100);
		clock(seconds);
		gps(150);
	}

	Map<String, Object> ended() throws Exception {
		// The first run on the server, once its EndTime has arrived.
		final Map<String, Object> r = server.runs.values().iterator().next();
		await(() -> r.containsKey("EndTime"));
		return r;
	}

	/** The drawable resource a view's background was made from. */
	static int art(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void schoolRunFromTheModeTileCountsCheckpointsAndUploadsAtWin() throws Exception {
		// a zone where it is now mid-afternoon
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - LocalTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12)));
		// The zone set above has offset (15 − h + 36) % 24 − 12 for UTC hour h, which is always
		// −12 to 11: h = 3 gives −12, so local time is 15:00.
		MainActivity main = school("school1", 0);
		main.findViewById(R.id.btnStartFreeGame).performClick();
		RunningGameModeActivity mode = next(main, RunningGameModeActivity.class);
		assertTrue(mode.findViewById(R.id.distanceSchoolRun).isEnabled());
		// The mode screen shows the school's speed range of 3 to 5 m/s.
		assertEquals("速度要求:3.0-5.0米/秒", text(mode, R.id.school_Speed));
		mode.findViewById(R.id.distanceSchoolRun).performClick();
		mode.findViewById(R.id.running_mode_startGame).performClick();
		SchoolRunningActivity run = next(mode, SchoolRunningActivity.class);
		runCourse(run, 25);
		assertEquals("剩1个点", text(run, R.id.school_leftPointsAmount));

		WinActivity win = next(run, WinActivity.class);
		Map<String, Object> r = ended();
		// 100 m in 25 s (4 m/s); coins: the 50 m the timer had counted plus 150 for checkpoint 2
		assertEquals(m("Times", 25, "Lengths", 100, "IsFinished", 1, "GoldCoins", 200), sub(r, "Times", "Lengths", "IsFinished", "GoldCoins"));
		// The registered school user is server user 1.
		assertEquals(200, server.user(1).stat.get("GoldCoins"));
		assertEquals(200, (int) app.getUserStatic().getGoldCoins());
		assertEquals("100m", text(win, R.id.win_runDistance));
		assertEquals(R.drawable.win_top_people, art(win, R.id.img_relative));
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		// EndTime is the run's StartTime plus the 25 timer seconds, in the same format.
		assertEquals(LocalDateTime.parse(app.getRun().getStartTime(), f).plusSeconds(25).format(f), win.getIntent().getStringExtra("EndTime"));
	}

	@Test
	public void aStartTheServerRefusesClosesTheRunWithItsReason() throws Exception {
		final SchoolRunningActivity run = schoolRun("tired1", 0);
		// With no Powers left, the server refuses the start; the screen closes and shows the
		// refusal as a toast.
		server.user(1).stat.put("Powers", 0);
		gps(0);
		run.findViewById(R.id.school_begin).performClick();
		await(() -> run.isFinishing());
		assertEquals("体力不足，请购买体力或等体力恢复后再进行跑步", toast());
	}

	@Test
	public void checkpointsCountOnlyInOrderAndWithinTheirRadius() throws Exception {
		final SchoolRunningActivity run = schoolRun("order1", 0);
		gps(0);
		run.findViewById(R.id.school_begin).performClick();
		await(() -> run.findViewById(R.id.school_begin).getVisibility() != View.VISIBLE);
		gps(50);
		clock(5);
		// The 50 m fix counts checkpoint 1, leaving two.
		assertEquals("剩2个点", text(run, R.id.school_leftPointsAmount));
		// a second of the timer before the screen is redrawn: the score on show stays drawable
		GameClock.seconds.release();
		// The same single-second check as in the free run: the thread has taken the permit and
		// waits again before the main looper runs.
		released++;
		while (GameClock.sleeps.get() <= released)
			Thread.sleep(5);
		assertFalse(((BitmapDrawable) ((ImageView) run.findViewById(R.id.school_score)).getDrawable()).getBitmap().isRecycled());
		// A fix at 150 m skips the 100 m point and does not count.
		gps(150);
		clock(10);
		// At 78 m the fix is 22 m from the 100 m checkpoint and does not count; at 82 m it is 18 m
		// away and counts, so the radius lies between those two.
		gps(78);
		clock(15);
		assertEquals("剩2个点", text(run, R.id.school_leftPointsAmount));
		assertEquals("1", text(run, R.id.school_nextPoint));
		gps(82);
		assertEquals("剩1个点", text(run, R.id.school_leftPointsAmount));
		assertEquals("2", text(run, R.id.school_nextPoint));
	}

	@Test
	public void runOutsideTheSchoolPaceIsUploadedUnfinished() throws Exception {
		SchoolRunningActivity run = schoolRun("slow1", 0);
		// 100 m in 40 s is 2.5 m/s, below the 3 m/s minimum, so the run is uploaded unfinished.
		runCourse(run, 40);
		WinActivity win = next(run, WinActivity.class);
		// One more second lets the task end; its myTask field is read by reflection to wait for
		// FINISHED.
		GameClock.seconds.release();
		await(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(run, "myTask")).getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(m("Times", 40, "Lengths", 100, "IsFinished", 0), sub(ended(), "Times", "Lengths", "IsFinished"));
		// The win screen shows the failure art and a red pace text.
		assertEquals(R.drawable.failure_top_people, art(win, R.id.img_relative));
		assertEquals(win.getResources().getColor(R.color.red), ((TextView) win.findViewById(R.id.Usershisu)).getCurrentTextColor());
	}

	/** Opens the camera from the run's photo button and takes a frame the camera delivers; returns the preview screen. */
	PreviewImageActivity takePhoto(SchoolRunningActivity run, TakePhotoActivity[] take) throws Exception {
		// The photo button is visible only when the school requires a photo.
		assertEquals(View.VISIBLE, run.findViewById(R.id.school_take_photoLayout).getVisibility());
		run.findViewById(R.id.school_take_photo).performClick();
		take[0] = next(run, TakePhotoActivity.class);
		SurfaceView sv = take[0].findViewById(R.id.surfaceView);
		// The fake surface holder's callbacks are invoked by hand so that the camera preview
		// starts.
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(sv.getHolder());
		take[0].findViewById(R.id.startCameraBtn).performClick();
		// a 640x480 NV21 frame of one colour: Y 150, V 180, U 100 is RGB (223, 123, 100)
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// The first 640×480 bytes are the Y plane and the rest alternate V and U, 460800 bytes in
		// all.
		Arrays.fill(frame, 0, 640 * 480, (byte) 150);
		for (int i = 640 * 480; i < frame.length; i += 2) {
			frame[i] = (byte) 180;
			frame[i + 1] = (byte) 100;
		}
		// The frame is delivered to the activity's private camera as one preview frame.
		shadowOf((Camera) ReflectionHelpers.getField(take[0], "camera")).invokePreviewCallback(frame);
		return next(take[0], PreviewImageActivity.class);
	}

	@Test
	public void checkpointPhotoIsKeptAndUploadedForTheRun() throws Exception {
		SchoolRunningActivity run = schoolRun("photo1", 1);
		runCourse(run, 25);
		String runId = app.getRun().getRunId();
		// The photo file is named after the run id; deleting it first means its bytes must come
		// from this test.
		File photo = new File("/sdcard/qmpb/school/" + runId + ".txt");
		photo.delete();
		TakePhotoActivity[] take = new TakePhotoActivity[1];
		PreviewImageActivity preview = takePhoto(run, take);
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewImage)).getDrawable()).getBitmap();
		// The landscape frame is shown 640 high; the upload is 480 wide by 640 high.
		assertEquals(640, shown.getHeight());
		preview.findViewById(R.id.submitCameraBtn).performClick();
		// Results go back from preview to camera to run, and then the upload is confirmed.
		back(preview, take[0]);
		back(take[0], run);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		next(run, WinActivity.class);
		assertEquals(1, ended().get("IsFinished"));
		byte[] held = server.photos.get(runId);
		assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), held));
		Bitmap b = BitmapFactory.decodeByteArray(held, 0, held.length);
		assertEquals(480, b.getWidth());
		assertEquals(640, b.getHeight());
		// The centre pixel may differ from (223, 123, 100) by less than 12 summed over the
		// channels, to allow for conversion rounding.
		int c = b.getPixel(240, 320);
		assertTrue(Math.abs(Color.red(c) - 223) + Math.abs(Color.green(c) - 123) + Math.abs(Color.blue(c) - 100) < 12);
		// The uploadImage preferences record the run's file and whether it was uploaded.
		assertEquals(m("file", runId, "uploaded", true), app.getSharedPreferences("uploadImage", Context.MODE_PRIVATE).getAll());
	}

	@Test
	public void failedPhotoUploadStaysMarkedNotUploaded() throws Exception {
		SchoolRunningActivity run = schoolRun("photo2", 1);
		runCourse(run, 25);
		String runId = app.getRun().getRunId();
		TakePhotoActivity[] take = new TakePhotoActivity[1];
		PreviewImageActivity preview = takePhoto(run, take);
		preview.findViewById(R.id.submitCameraBtn).performClick();
		back(preview, take[0]);
		back(take[0], run);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// With an expired token, the confirmed upload fails.
		server.user(1).token = "expired";
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The failure shows a toast and a new dialog that asks for the photo to be uploaded before
		// going on; no win screen opens.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask && "上传失败，请重试...".equals(toast()));
		assertEquals(m("file", runId, "uploaded", false), app.getSharedPreferences("uploadImage", Context.MODE_PRIVATE).getAll());
		assertTrue(server.photos.isEmpty());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请先上传照片方可继继续游戏哦...", shadowOf(again).getMessage().toString());
		assertEquals(null, shadowOf(run).peekNextStartedActivity());

		// Restoring the token lets the retry from that dialog succeed.
		server.user(1).token = app.getHttpManager().getToken();
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(run, WinActivity.class);
		assertEquals(m("file", runId, "uploaded", true), app.getSharedPreferences("uploadImage", Context.MODE_PRIVATE).getAll());
		assertTrue(server.photos.containsKey(runId));
	}

	@Test
	public void aPhotoThatCannotBeSavedIsReportedMissing() throws Exception {
		SchoolRunningActivity run = schoolRun("photo3", 1);
		runCourse(run, 25);
		File photo = new File("/sdcard/qmpb/school/" + app.getRun().getRunId() + ".txt");
		photo.delete();
		// A directory at the photo's path stops the file from being written; finally removes it
		// even if the click throws.
		photo.mkdirs();
		TakePhotoActivity[] take = new TakePhotoActivity[1];
		PreviewImageActivity preview = takePhoto(run, take);
		try {
			preview.findViewById(R.id.submitCameraBtn).performClick();
		} finally {
			photo.delete();
		}
		back(preview, take[0]);
		back(take[0], run);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The missing-photo toast appears and nothing is uploaded.
		await(() -> "没有拍照文件...".equals(toast()));
		assertTrue(server.photos.isEmpty());
	}

	/**
	 * Builds a map from alternating keys and values; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Keys absent from map come back with null, so a comparison with m() fails for any missing
	 * key.
	 */
	static Map<String, Object> sub(Map<String, Object> map, String... keys) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (String k : keys)
			m.put(k, map.get(k));
		return m;
	}
}
