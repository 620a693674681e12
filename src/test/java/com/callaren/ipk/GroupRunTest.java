package com.callaren.ipk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.callaren.ipk.activity.IpkHomePage;
import com.callaren.ipk.activity.RunningGameActivity;
import com.callaren.ipk.activity.WinActivity;
import com.callaren.ipk.activity.YuePaoActivity;
import com.callaren.ipk.server.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** Group runs (约跑) made and joined, and nearby runners. */
public class GroupRunTest extends AppTest {

	/** A GPS fix at the place, with its address from the Geocoder. */
	static void fix(double lat, double lng) {
		Address a = new Address(Locale.CHINA);
		a.setAdminArea("广东省");
		a.setLocality("广州市");
		a.setSubLocality("天河区");
		a.setAddressLine(0, "广东省广州市天河区体育西路");
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(a));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) SDKInitializer.getContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** A registered user on the home screen, located at the place. */
	static StandInServer.User located(AppTest t, String imei, double lat, double lng) throws Exception {
		StandInServer.User u = t.registered(imei);
		t.home();
		fix(lat, lng);
		t.until(() -> t.app.getLocation() != null);
		return u;
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static <T extends Activity> T open(Activity from, Class<T> c) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastTV)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void freeTileMakesAGroupRunWhoseEndUploadsForIt() throws Exception {
		StandInServer.User u = located(this, "yp1", 23.13, 113.32);
		IpkHomePage hub = Robolectric.buildActivity(IpkHomePage.class).setup().get();
		hub.findViewById(R.id.ipk_join_run_free).performClick();
		later(300);
		final YuePaoActivity yp = open(hub, YuePaoActivity.class);
		until(() -> text(yp, R.id.joinrun_runnersQuantity).equals("1人"));
		Map<String, Object> run = server.yuepao.values().iterator().next();
		assertEquals(3000, run.get("Level_Length"));
		assertEquals("自由跑", text(yp, R.id.joinrun_runMode));
		assertEquals(run.get("CreateTime"), text(yp, R.id.joinrun_createTime));
		assertNotNull(((BitmapDrawable) ((ImageView) yp.findViewById(R.id.joinrun_qrcode)).getDrawable()).getBitmap());

		yp.findViewById(R.id.startYuePao).performClick();
		final RunningGameActivity game = open(yp, RunningGameActivity.class);
		assertEquals("YuePao", app.getRun().getRunMode());
		fix(23.13, 113.32);
		until(() -> true);
		game.findViewById(R.id.free_game_begin).performClick();
		later(6000);
		until(() -> true);
		game.findViewById(R.id.free_game_over).performClick();
		final WinActivity win = open(game, WinActivity.class);
		until(() -> (Integer) u.stat.get("Powers") == 9);
	}
}
