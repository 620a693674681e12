package com.callaren.ipk;

import static com.callaren.ipk.GroupRunTest.later;
import static com.callaren.ipk.GroupRunTest.located;
import static com.callaren.ipk.GroupRunTest.open;
import static com.callaren.ipk.GroupRunTest.text;
import static com.callaren.ipk.GroupRunTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.baidu.mapapi.map.Marker;
import com.callaren.ipk.activity.AssembleActivity;
import com.callaren.ipk.activity.AssembleCreateActivity;
import com.callaren.ipk.activity.AssembleHomeActivity;
import com.callaren.ipk.activity.AssembleListActivity;
import com.callaren.ipk.activity.AssembleMapActivity;
import com.callaren.ipk.activity.AssembleSelectCoordinateActivity;
import com.callaren.ipk.activity.IpkHomePage;
import com.callaren.ipk.timeselector.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Meet-ups (集结令): the hub, making one, finding them on the map and in my district, the all-in-one screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssembleTest extends AppTest {
	static final double LAT = 23.13, LNG = 113.32, M = 111320.0;
	static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	HttpManager mate;

	static Calendar ahead(int days, int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	/** A meet-up another runner posted m metres north of the place, in the given district. */
	void post(String title, double north, String district) throws Exception {
		if (mate == null)
			mate = GroupRunTest.runner(this, "mate");
		assertTrue(mate.uploadAssemble(title, LAT + north / M, LNG, "体育西路", "广东省", "广州市", district, "1",
				TIME.format(ahead(2, 0).getTime()), "0", 0, 100));
	}

	static void touch(View v, float... ys) {
		for (int i = 0; i < ys.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, v.getWidth() / 2f, ys[i], 0));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void pickTime(View field, Calendar at) {
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		View p = shadowOf(dialog()).getView();
		int[] ids = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min};
		int[] items = {at.get(Calendar.YEAR) - 1990, at.get(Calendar.MONTH), at.get(Calendar.DATE) - 1, at.get(Calendar.HOUR_OF_DAY),
				at.get(Calendar.MINUTE)};
		for (int i = 0; i < ids.length; i++)
			((WheelView) p.findViewById(ids[i])).setCurrentItem(items[i]);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void typeIn(View row, String s) {
		row.performClick();
		((EditText) shadowOf(dialog()).getView()).setText(s);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the place m metres north of the map centre on the coordinate screen and brings it back. */
	static void pickPlace(AssembleCreateActivity c, int north) {
		c.findViewById(R.id.assemble_create_coordinateLayout).performClick();
		Intent it = shadowOf(c).getNextStartedActivityForResult().intent;
		AssembleSelectCoordinateActivity sel = Robolectric.buildActivity(AssembleSelectCoordinateActivity.class, it).setup().get();
		View map = sel.findViewById(R.id.assemble_selectCoordinate_map);
		float y = map.getHeight() / 2f - north;
		touch(map, y, y);
		sel.findViewById(R.id.assemble_selectCoordinate_confirm).performClick();
		shadowOf(c).receiveResult(it, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
	}

	static List<String> titles(ListView lv) {
		List<String> l = new ArrayList<String>();
		AssembleAdapter a = (AssembleAdapter) (lv.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter());
		for (int i = 0; i < a.getCount(); i++)
			l.add((String) ((Map<?, ?>) a.getItem(i)).get("Title"));
		return l;
	}

	static List<Double> norths(Activity a) {
		List<Double> l = new ArrayList<Double>();
		for (Marker m : ReflectionHelpers.<List<Marker>>getField(a, "markers"))
			l.add((double) Math.round((m.getPosition().latitude - LAT) * M));
		return l;
	}

	@Test
	public void hubOpensCreateMapAndList() throws Exception {
		located(this, "as1", LAT, LNG, true);
		IpkHomePage home = Robolectric.buildActivity(IpkHomePage.class).setup().get();
		home.findViewById(R.id.ipk_assemble).performClick();
		later(200);
		AssembleHomeActivity hub = open(home, AssembleHomeActivity.class);
		int[] ids = {R.id.create_assemble, R.id.find_assemble_map, R.id.find_assemble_list};
		Class<?>[] to = {AssembleCreateActivity.class, AssembleMapActivity.class, AssembleListActivity.class};
		for (int i = 0; i < ids.length; i++) {
			hub.findViewById(ids[i]).performClick();
			assertEquals(to[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void createPostsAMeetUpAtThePickedPlaceAndTime() throws Exception {
		located(this, "as2", LAT, LNG, true);
		String week = TIME.format(ahead(7, 0).getTime());
		AssembleCreateActivity c = Robolectric.buildActivity(AssembleCreateActivity.class).setup().get();
		assertTrue(List.of(week, TIME.format(ahead(7, 0).getTime())).contains(text(c, R.id.assemble_create_time)));
		typeIn(c.findViewById(R.id.assemble_create_nameLayout), "晨跑集结");
		Calendar at = ahead(2, 30);
		pickTime(c.findViewById(R.id.assemble_create_timeLayout), at);
		assertTrue(text(c, R.id.assemble_create_timeSpan).startsWith("剩2天0时"));
		pickPlace(c, 100);
		typeIn(c.findViewById(R.id.assemble_create_addressLayout), "体育西路口");
		c.findViewById(R.id.assemble_create_commit).performClick();
		until(() -> "您已成功创建集结令'晨跑集结'".equals(toast()));
		Map<String, Object> j = server.jijie.get(0);
		assertEquals("晨跑集结", j.get("Title"));
		assertEquals(LAT + 100 / M, (Double) j.get("ADRLat"), 1e-7);
		assertEquals(LNG, (Double) j.get("ADRLng"), 1e-7);
		assertEquals("体育西路口", j.get("ADRText"));
		assertEquals(TIME.format(at.getTime()) + ":00", j.get("JJDateTime"));
		assertEquals("天河区", j.get("ADR_District"));
	}

	@Test
	public void createRefusesAnEmptyNamePlaceOrAddressAndATimeOutOfSpan() throws Exception {
		located(this, "as3", LAT, LNG, false);
		AssembleCreateActivity c = Robolectric.buildActivity(AssembleCreateActivity.class).setup().get();
		View commit = c.findViewById(R.id.assemble_create_commit);
		commit.performClick();
		assertEquals("集结令名称不能为空哦...", toast());
		typeIn(c.findViewById(R.id.assemble_create_nameLayout), "夜跑");
		commit.performClick();
		assertEquals("集结令坐标不能为空哦...", toast());
		pickPlace(c, 50);
		commit.performClick();
		assertEquals("集结令地址为能为空哦...", toast());

		String time = text(c, R.id.assemble_create_time);
		for (Calendar at : new Calendar[] {ahead(0, 30), ahead(8, 0)}) {
			int n = ShadowToast.shownToastCount();
			pickTime(c.findViewById(R.id.assemble_create_timeLayout), at);
			assertEquals(n + 1, ShadowToast.shownToastCount());
			assertEquals("时间必须大于当前1小时并小于7天，请重新设置...", toast());
		}
		assertEquals(time, text(c, R.id.assemble_create_time));
		later(1000);
		assertTrue(server.jijie.isEmpty());
	}

	@Test
	public void mapMarksMeetUpsAroundItsCentreNearestFirst() throws Exception {
		located(this, "as4", LAT, LNG, true);
		post("远", 1500, "天河区");
		post("近", 200, "天河区");
		post("城外", 50000, "天河区");
		AssembleMapActivity m = Robolectric.buildActivity(AssembleMapActivity.class).setup().get();
		until(() -> norths(m).size() == 2);
		assertEquals(List.of(200.0, 1500.0), norths(m));
	}

	@Test
	public void listPagesMyDistrictNearestFirstWithRefreshAndMore() throws Exception {
		located(this, "as5", LAT, LNG, true);
		for (int i = 12; i >= 1; i--)
			post("集结" + i, i * 100, "天河区");
		post("越秀", 10, "越秀区");
		AssembleListActivity a = Robolectric.buildActivity(AssembleListActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.assembleListView);
		List<String> page1 = new ArrayList<String>();
		for (int i = 3; i <= 12; i++)
			page1.add("集结" + i);
		until(() -> titles(lv).equals(page1));
		ReflectionHelpers.<View>getField(lv, "footerContent").performClick();
		List<String> both = new ArrayList<String>(page1);
		both.addAll(List.of("集结1", "集结2"));
		until(() -> titles(lv).equals(both));
		touch(lv, 10, 200, 400, 400);
		until(() -> titles(lv).equals(page1));
	}

	@Test
	public void allInOneScreenMapsListsAndShowsMeetUps() throws Exception {
		located(this, "as6", LAT, LNG, true);
		post("远", 1500, "天河区");
		post("近", 200, "天河区");
		AssembleActivity a = Robolectric.buildActivity(AssembleActivity.class).setup().get();
		until(() -> norths(a).equals(List.of(200.0, 1500.0)));
		a.findViewById(R.id.assemble_list).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.assemble_listLayout).getVisibility());
		ListView lv = a.findViewById(R.id.assemble_listView);
		touch(a.findViewById(R.id.assemble_swipeRefresh), 10, 200, 400, 400);
		until(() -> titles(lv).equals(List.of("近", "远")));
		lv.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.assemble_mapLayout).getVisibility());
		assertEquals("远", text(a, R.id.assembleTitle));
		assertEquals(((String) server.jijie.get(0).get("JJDateTime")).substring(0, 16), text(a, R.id.assembleTime));
		assertTrue(text(a, R.id.assembleTimeSpan).startsWith("剩1天23时"));
		until(() -> text(a, R.id.assembleAddress).startsWith("广东省广州市天河区体育西路"));
		View map = a.findViewById(R.id.assemble_mapView);
		touch(map, map.getHeight() / 2f, map.getHeight() / 2f);
		assertEquals("远", text(a, R.id.assembleTitle));
	}

	@Test
	public void allInOneScreenClosesWithoutAFix() throws Exception {
		registered("as8");
		home();
		assertTrue(Robolectric.buildActivity(AssembleActivity.class).setup().get().isFinishing());
	}

	@Test
	public void allInOneScreenCreatesAtATappedPlaceAndSharesAScreenshot() throws Exception {
		located(this, "as7", LAT, LNG, true);
		AssembleActivity a = Robolectric.buildActivity(AssembleActivity.class).setup().get();
		until(() -> toast() != null);
		View map = a.findViewById(R.id.assemble_mapView);
		float y = map.getHeight() / 2f - 50;
		touch(map, y, y);
		((EditText) a.findViewById(R.id.assembleTitle)).setText("周末集结");
		Calendar at = ahead(3, 0);
		pickTime(a.findViewById(R.id.assembleTime), at);
		until(() -> text(a, R.id.assembleAddress).startsWith("广东省广州市天河区体育西路"));
		a.findViewById(R.id.createAssembleConfirm).performClick();
		until(() -> "您已成功创建集结令'周末集结'".equals(toast()));
		Map<String, Object> j = server.jijie.get(0);
		assertEquals(LAT + 50 * 16 / M, (Double) j.get("ADRLat"), 1e-6);
		assertEquals(TIME.format(at.getTime()) + ":00", j.get("JJDateTime"));
		assertEquals("广州市", j.get("ADR_City"));

		a.findViewById(R.id.assembleShare).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.assembleShareLayout).getVisibility());
		a.findViewById(R.id.assembleShareToWXFriend).performClick();
		later(250);
		until(() -> "截图成功".equals(toast()));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "qmpb/Screenshot/assembleScreen.png").length() > 0);
	}

	@Test
	public void createKeepsAPlusInTheNameAndAddress() throws Exception {
		located(this, "as8", LAT, LNG, true);
		AssembleCreateActivity c = Robolectric.buildActivity(AssembleCreateActivity.class).setup().get();
		typeIn(c.findViewById(R.id.assemble_create_nameLayout), "晨跑+夜跑");
		pickPlace(c, 100);
		typeIn(c.findViewById(R.id.assemble_create_addressLayout), "体育西路+天河路");
		c.findViewById(R.id.assemble_create_commit).performClick();
		until(() -> "您已成功创建集结令'晨跑+夜跑'".equals(toast()));
		assertEquals("晨跑+夜跑", server.jijie.get(0).get("Title"));
		assertEquals("体育西路+天河路", server.jijie.get(0).get("ADRText"));
	}
}
