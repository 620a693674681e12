package com.callaren.ipk;

import static com.callaren.ipk.RunTest.go;
import static com.callaren.ipk.RunTest.next;
import static com.callaren.ipk.RunTest.text;
import static com.callaren.ipk.RunTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.activity.ConfigActivity;
import com.callaren.ipk.activity.DownloadMapActivity;
import com.callaren.ipk.activity.FieldListActivity;
import com.callaren.ipk.activity.IpkHomePage;
import com.callaren.ipk.activity.JoinActivity;
import com.callaren.ipk.activity.MainActivity;
import com.callaren.ipk.activity.ScreenShotMapActivity;
import com.callaren.ipk.activity.SelectFieldsActivity;
import com.callaren.ipk.activity.ShareWXorQQActivity;
import com.callaren.ipk.activity.YuePaoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/** Fields near the runner and their points, offline maps, the route picture. */
public class FieldMapTest extends AppTest {
	/**
	 * M is one metre of latitude in degrees near 30°N, so LAT + 100 * M lies 100 m due north and
	 * the field list shows it as "操场(100m)".
	 */
	static final double LAT = 30.0, LNG = 120.0, M = 1 / 110852.4;

	/**
	 * Registers the user and opens home; the choreographer is paused only after home is up, and
	 * stays paused for the rest of the test.
	 */
	MainActivity start(String imei) throws Exception {
		registered(imei);
		MainActivity main = home();
		ShadowChoreographer.setPaused(true);
		return main;
	}

	void gps(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/**
	 * Reads the first column of the first row, so the query must return at least one row, as a
	 * count(*) does.
	 */
	int rows(String db, String sql) {
		Cursor c = app.openOrCreateDatabase(db, Context.MODE_PRIVATE, null).rawQuery(sql, null);
		c.moveToFirst();
		return c.getInt(0);
	}

	@Test
	public void nearbyFieldsAndTheirPointsAreFetchedKeptAndChosen() throws Exception {
		// After the name and city come coordinate pairs: the first places the field, the rest are
		// its points, so 操场 has 3 points and 跑道 2.
		server.addField("操场", "杭州", LAT + 100 * M, LNG, LAT + 100 * M, LNG, LAT + 150 * M, LNG, LAT + 200 * M, LNG);
		server.addField("跑道", "杭州", LAT + 900 * M, LNG, LAT + 900 * M, LNG, LAT + 950 * M, LNG);
		MainActivity main = start("fields");
		Address a = new Address(Locale.CHINA);
		a.setLocality("杭州");
		// The geocoder names the same city the fields were added under.
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(a));
		main.findViewById(R.id.btnIpkGroup).performClick();
		IpkHomePage hub = next(main, IpkHomePage.class);
		hub.findViewById(R.id.ipk_join_run_hunt).performClick();
		final FieldListActivity fields = next(hub, FieldListActivity.class);
		gps(LAT, LNG);
		go(() -> text(fields, R.id.fieldNameAndDistance).startsWith("操场"));
		assertEquals("操场(100m)", text(fields, R.id.fieldNameAndDistance));
		// Both fields are kept locally, but only the shown field's points are stored.
		assertEquals(2, rows("FieldsDB.db", "select count(*) from Fields"));
		assertEquals(3, rows("Points.db", "select count(*) from Points where FieldID=1"));
		assertEquals(3, app.getPoints().size());

		fields.findViewById(R.id.searchMoreFields).performClick();
		Intent ask = shadowOf(fields).getNextStartedActivityForResult().intent;
		final SelectFieldsActivity select = Robolectric.buildActivity(SelectFieldsActivity.class, ask).setup().get();
		final ListView list = (ListView) select.findViewById(R.id.select_filed_listView);
		go(() -> list.getChildCount() == 2);
		assertEquals("跑道", ((TextView) list.getChildAt(1).findViewById(R.id.select_fields_name)).getText().toString());
		shadowOf(list).performItemClick(1);
		// The chosen row is handed back by hand, as the two activities were built separately.
		shadowOf(fields).receiveResult(ask, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		go(() -> text(fields, R.id.fieldNameAndDistance).startsWith("跑道"));
		assertEquals(2, app.getPoints().size());
		fields.findViewById(R.id.btnChoose).performClick();
		Intent yp = shadowOf(fields).getNextStartedActivity();
		assertEquals(YuePaoActivity.class.getName(), yp.getComponent().getClassName());
		// Types 2 carries on the group-run choice made from the hub tile.
		assertEquals(2, yp.getIntExtra("Types", 0));
		assertEquals(2, (int) app.getField().getFieldId());

		// With the server emptied, 操场 can only come from the fields kept above. This screen is
		// built without extras, so choosing it opens JoinActivity rather than a group run.
		server.fields.clear();
		final FieldListActivity again = Robolectric.buildActivity(FieldListActivity.class).setup().get();
		gps(LAT, LNG);
		go(() -> text(again, R.id.fieldNameAndDistance).startsWith("操场"));
		again.findViewById(R.id.btnChoose).performClick();
		assertEquals(JoinActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, (int) app.getField().getFieldId());
	}

	@Test
	public void withNoFieldNearbyLocateCentresTheMapOnTheRunner() throws Exception {
		start("nofield");
		Address a = new Address(Locale.CHINA);
		a.setLocality("杭州");
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(a));
		final FieldListActivity fields = Robolectric.buildActivity(FieldListActivity.class).setup().get();
		gps(LAT, LNG);
		// The geocoder finds the city, but the server has no fields, so only the toast comes back.
		go(() -> "可能无附近场地，或者暂时无法获取场地数据!".equals(toast()));
		fields.findViewById(R.id.field_locate).performClick();
		LatLng centre = ((MapView) fields.findViewById(R.id.field_mapView)).getMap().getMapStatus().target;
		assertEquals(LAT, centre.latitude, 1e-9);
		assertEquals(LNG, centre.longitude, 1e-9);
	}

	@Test
	public void aCitySearchedInSettingsIsDownloadedListedAndRemoved() throws Exception {
		MainActivity main = start("maps");
		main.findViewById(R.id.btnConfig).performClick();
		ConfigActivity config = next(main, ConfigActivity.class);
		View item = config.findViewById(R.id.downloadMap);
		// A down then up touch reaches any touch listener on the item, which performClick would
		// bypass.
		long t = SystemClock.uptimeMillis();
		item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		DownloadMapActivity maps = next(config, DownloadMapActivity.class);
		((EditText) maps.findViewById(R.id.download_city)).setText("杭州");
		maps.findViewById(R.id.download_searchAndDown).performClick();
		final ListView list = (ListView) maps.findViewById(R.id.download_management);
		go(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.downProgress).equals("下载完成"));
		// The row label is the city name, a tab, then 地图.
		assertEquals("杭州\t地图", text(list.getChildAt(0), R.id.city));
		list.getChildAt(0).findViewById(R.id.remove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		go(() -> list.getChildCount() == 0);
	}

	@Test
	public void theRouteIsSavedAsAPictureAndOfferedForSharing() throws Exception {
		start("route");
		// The route runs 100 m north, then 0.001° east.
		app.setGamePoints(Arrays.asList(new LatLng(LAT, LNG), new LatLng(LAT + 100 * M, LNG), new LatLng(LAT + 100 * M, LNG + 0.001)));
		final ScreenShotMapActivity shot = Robolectric.buildActivity(ScreenShotMapActivity.class, new Intent(app, ScreenShotMapActivity.class)
				.putExtra("score", 1200).putExtra("bestScore", 1500).putExtra("distance", 801)).setup().get();
		// Confirm waits until the map has a width, so the picture has a size to draw at.
		go(() -> shot.findViewById(R.id.screenShot_mapView).getWidth() > 0);
		shot.Confirm(null);
		ShareWXorQQActivity share = next(shot, ShareWXorQQActivity.class);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "qmpb/Screenshot/gameRoute.png").length() > 0);
		assertEquals("1200", text(share, R.id.share_score));
		assertEquals("最高分:1500", text(share, R.id.shareBestScore));
		assertEquals("跑了801m", text(share, R.id.shareTextView));
		share.findViewById(R.id.shareToWXFriendCircle).performClick();
		assertTrue(shadowOf(share).getNextStartedActivity().getComponent().getClassName().endsWith(".wxapi.WXEntryActivity"));
		assertTrue(app.isWXQuanShare());
	}
}
