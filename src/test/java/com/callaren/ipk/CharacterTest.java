package com.callaren.ipk;

import static com.callaren.ipk.WalletTest.shows;
import static com.callaren.ipk.WalletTest.started;
import static com.callaren.ipk.WalletTest.text;
import static com.callaren.ipk.WalletTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.callaren.ipk.activity.MainActivity;
import com.callaren.ipk.activity.PersonActivity;
import com.callaren.ipk.activity.PersonListActivity;
import com.callaren.ipk.activity.PetActivity;
import com.callaren.ipk.activity.PetListActivity;
import com.callaren.ipk.server.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

/** Characters bought, upgraded and chosen; pets browsed. */
public class CharacterTest extends AppTest {

	/** Clicks the view that shows the text. */
	static boolean click(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), label))
					return true;
		return false;
	}

	static void click(Activity a, String label) {
		assertTrue(label, click(a.getWindow().getDecorView(), label));
	}

	static int image(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** The image the switcher was last given: Robolectric's ViewAnimator shadow keeps its own index, so that is always the 2nd child. */
	static int shown(Activity a, int id) {
		return image((ImageView) ((ImageSwitcher) a.findViewById(id)).getChildAt(1));
	}

	PersonListActivity characters(MainActivity main) throws Exception {
		click(main, "角色");
		PersonListActivity list = started(PersonListActivity.class);
		until(shows(list, R.id.textLifeValues, "1000"));
		return list;
	}

	@Test
	public void characterBoughtUpgradedAndChosenShowsAtHome() throws Exception {
		StandInServer.User user = registered("person");
		user.stat.put("GoldCoins", 1500);
		user.stat.put("Diamonds", 500);
		MainActivity main = home();
		PersonListActivity list = characters(main);
		click(list, "下一个");
		assertEquals("购买需要468", text(list, R.id.btnBuyPerson));
		assertEquals(R.drawable.p2, shown(list, R.id.isPerson));
		list.findViewById(R.id.btnBuyPerson).performClick();
		until(shows(list, R.id.btnUpgradePerson, "升级需要1000"));
		until(shows(list, R.id.textDiamond, "32"));
		list.findViewById(R.id.btnUpgradePerson).performClick();
		until(shows(list, R.id.btnUpgradePerson, "升级需要2000"));
		until(shows(list, R.id.textGold, "500"));
		assertEquals("1200", text(list, R.id.textLifeValues));
		assertEquals(2, user.persons[1]);

		click(list, "选择");
		until(() -> list.isFinishing());
		assertEquals(2, user.stat.get("LastPersonId"));
		SQLiteDatabase db = new DBFriendMsgHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("select PersonId from FriendsMsg where UserID=?", new String[] {"" + user.id});
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(0));
		db.close();
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnRestart(main);
		instrumentation.callActivityOnResume(main);
		assertEquals(R.drawable.p2, image((ImageView) main.findViewById(R.id.btnOpenPetInfo)));
	}

	@Test
	public void notEnoughMoneyToBuyOrUpgrade() throws Exception {
		StandInServer.User user = registered("poor");
		PersonListActivity list = characters(home());
		list.findViewById(R.id.btnUpgradePerson).performClick();
		assertEquals("金币不足", toast());
		click(list, "下一个");
		list.findViewById(R.id.btnBuyPerson).performClick();
		assertEquals("钻石不足", toast());
		click(list, "选择");
		assertEquals("您还未拥有此角色哦,\n请先购买角色再选择...", toast());
		assertEquals(1, user.persons[0]);
		assertEquals(0, user.persons[1]);
		assertEquals(1, user.stat.get("LastPersonId"));
	}

	@Test
	public void characterPricedInGoldIsBoughtWithGold() throws Exception {
		StandInServer.User user = registered("gold");
		user.stat.put("GoldCoins", 700);
		PersonListActivity list = characters(home());
		click(list, "上一个");
		assertEquals("购买需要688", text(list, R.id.btnBuyPerson));
		list.findViewById(R.id.btnBuyPerson).performClick();
		until(shows(list, R.id.textGold, "12"));
		assertEquals(1, user.persons[3]);
	}

	@Test
	public void petsBrowsedAndLeft() throws Exception {
		registered("pet");
		MainActivity main = home();
		main.findViewById(R.id.btnSwitchPet).performClick();
		PetListActivity pets = started(PetListActivity.class);
		assertEquals(R.drawable.p1, shown(pets, R.id.isPet));
		click(pets, "下一个");
		assertEquals(R.drawable.p2, shown(pets, R.id.isPet));
		click(pets, "上一个");
		click(pets, "上一个");
		assertEquals(R.drawable.p4, shown(pets, R.id.isPet));
		click(pets, "返回");
		assertTrue(pets.isFinishing());
		for (Class<? extends Activity> c : java.util.Arrays.asList(PetActivity.class, PersonActivity.class)) {
			Activity a = Robolectric.buildActivity(c).setup().get();
			a.onBackPressed();
			assertTrue(a.isFinishing());
		}
	}
}
