package com.callaren.ipk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.callaren.ipk.activity.GuardActivity;
import com.callaren.ipk.activity.MainActivity;
import com.callaren.ipk.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the app under Robolectric against the server stand-in on the port of the manifest's ApiRootUrl. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StandInServer server;
	protected MyApplication app;
	protected GuardActivity guard;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		server.start(18723);
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Lets the tasks still on the wire post their results into this test rather than the next one. */
	@After
	public void stopServer() throws Exception {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		server.stop();
	}

	/** Lets the main looper and the background tasks run until the condition holds. */
	protected void until(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
		}
		fail("timed out");
	}

	/** A user made on the server by a WeChat login, whose device code is saved as GuardActivity saves it. */
	protected StandInServer.User registered(String imei) throws Exception {
		JSONObject data = new JSONObject(app.getHttpManager().Login("wx" + imei, imei)).getJSONObject("Data");
		app.getSharedPreferences("loginIMEICode", Context.MODE_PRIVATE).edit().putString("IMEICode", data.getString("IMEICode")).commit();
		return server.user(data.getInt("UserId"));
	}

	/** Starts the app at its launcher and follows the login to the home screen. */
	protected MainActivity home() throws Exception {
		guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(guard).peekNextStartedActivity() != null;
			}
		});
		Intent it = shadowOf(guard).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, it).setup().get();
	}

	/** The activity's window as a PNG under target/. */
	protected void snap(Activity activity, String name) throws Exception {
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		FileOutputStream out = new FileOutputStream(new File("target", name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
