/*
 * These tests drive the wallet screens through Robolectric against the StandInServer. Each one
 * registers a user with chosen stats, opens the home screen, and clicks header buttons. It then
 * builds whatever activity was started through started(), taps list rows, and waits with until()
 * for the screen to show the new value. Finally it checks both the views and the user's stats held
 * by the server. The static field last keeps the controller of the latest screen, so a test can
 * drive that screen's lifecycle by hand.
 */
package com.callaren.ipk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callaren.ipk.activity.DiamondActivity;
import com.callaren.ipk.activity.GoldActivity;
import com.callaren.ipk.activity.MainActivity;
import com.callaren.ipk.activity.PowerActivity;
import com.callaren.ipk.activity.RewardActivity;
import com.callaren.ipk.server.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Gold, diamonds and power bought, the wallet headers, rewards taken. */
public class WalletTest extends AppTest {
	/**
	 * Overwritten by each call to started(), so a test that needs an earlier screen's controller
	 * must copy it first.
	 */
	static ActivityController<?> last;
	StandInServer.User user;

	/**
	 * The stats are put on the server before home() runs, so the home screen's first load already
	 * sees them.
	 */
	MainActivity home(int gold, int diamonds) throws Exception {
		user = registered("wallet");
		user.stat.put("GoldCoins", gold);
		user.stat.put("Diamonds", diamonds);
		return home();
	}

	/** Builds the activity the app started last, with the intent it gave. */
	static <T extends Activity> T started(Class<T> c) {
		// Robolectric removes the intent from its queue of started activities. If nothing was
		// started, this is null and the next line throws a NullPointerException instead of failing
		// the assertion.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		// Building with the app's own intent passes its extras to the new activity; setup() takes
		// it through create, start and resume.
		last = Robolectric.buildActivity(c, it).setup();
		// Runs the tasks posted to the main looper, so views filled by posted work are ready
		// before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return c.cast(last.get());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static Callable<Boolean> shows(Activity a, int id, String value) {
		return () -> text(a, id).equals(value);
	}

	/** The text of the last toast, plain or in MyToast's own view. */
	static String toast() {
		// A toast made from plain text has no custom view; a view here means the custom toast
		// layout, whose text is in toastTV.
		View v = ShadowToast.getLatestToast().getView();
		return v == null ? ShadowToast.getTextOfLatestToast() : text(v, R.id.toastTV);
	}

	static View row(Activity a, int listId, int position) {
		ListView lv = (ListView) a.findViewById(listId);
		// Asks the adapter for a fresh row view rather than a laid-out child, so it works without
		// measuring the list. Positions count any header rows the list adds.
		return lv.getAdapter().getView(position, null, lv);
	}

	static void tap(Activity a, int listId, int position) {
		// Goes through the list's item click listener, as a real tap would.
		shadowOf((ListView) a.findViewById(listId)).performItemClick(position);
	}

	@Test
	public void goldBoughtWithDiamondsFromTheHomeHeader() throws Exception {
		// Row 1 adds 2000 gold; the checks below show it costs 18 diamonds (34 − 18 = 16).
		MainActivity main = home(0, 34);
		assertEquals("34", text(main, R.id.textDiamond));
		main.findViewById(R.id.textGold).performClick();
		GoldActivity gold = started(GoldActivity.class);
		assertEquals("+2000", text(row(gold, R.id.lvGold, 1), R.id.txtGold));
		tap(gold, R.id.lvGold, 1);
		// The purchase updates the screen later, so the test waits on the text before reading the
		// other values.
		until(shows(gold, R.id.textGold1, "2000"));
		assertEquals("16", text(gold, R.id.textDiamond1));
		assertEquals(2000, user.stat.get("GoldCoins"));
		assertEquals(16, user.stat.get("Diamonds"));
	}

	@Test
	public void tooFewDiamondsForGoldOrPowerMakesNoCall() throws Exception {
		// Nine diamonds is less than the price of the first row on both lists, so each tap must
		// end in the toast and leave the stats unchanged.
		MainActivity main = home(0, 9);
		main.findViewById(R.id.btnAddGold).performClick();
		GoldActivity gold = started(GoldActivity.class);
		tap(gold, R.id.lvGold, 0);
		assertEquals("钻石不足", toast());
		main.findViewById(R.id.btnAddPower).performClick();
		PowerActivity power = started(PowerActivity.class);
		tap(power, R.id.lvPower, 0);
		assertEquals("钻石不足", toast());
		// Lets any posted dialog show before the check. No shown dialog may belong to either
		// screen, and gold, diamonds and the starting 10 power must stay as they were.
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(Arrays.asList(gold, power).contains(((ContextWrapper) d.getContext()).getBaseContext()));
		assertEquals(0, user.stat.get("GoldCoins"));
		assertEquals(9, user.stat.get("Diamonds"));
		assertEquals(10, user.stat.get("Powers"));
	}

	@Test
	public void diamondsAreAddedOnlyOnceThePaymentIsMarked() throws Exception {
		// The first payment is not yet marked on the server, so the purchase fails with a retry
		// dialog and the diamonds stay at 3.
		MainActivity main = home(0, 3);
		main.findViewById(R.id.btnAddGold).performClick();
		started(GoldActivity.class).findViewById(R.id.btnAddDiamond1).performClick();
		DiamondActivity shop = started(DiamondActivity.class);
		assertEquals("5元", text(row(shop, R.id.lvDiamond, 0), R.id.txtRmb));
		tap(shop, R.id.lvDiamond, 0);
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.myDialogMsg) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("购买失败，请重试...", text(dialog.getWindow().getDecorView(), R.id.myDialogMsg));
		assertEquals(3, user.stat.get("Diamonds"));

		// Once the 50 diamonds are marked as paid, the dialog's button retries the purchase: 3 +
		// 50 = 53.
		server.markPaid(user.id, 50);
		dialog.findViewById(R.id.myDialog1btn).performClick();
		until(shows(shop, R.id.textDiamond, "53"));
		assertEquals(53, user.stat.get("Diamonds"));
	}

	@Test
	public void powerBoughtFromTheHomeScreen() throws Exception {
		// Row 1 raises power from 10 to 20 and costs 20 diamonds (25 − 20 = 5).
		MainActivity main = home(0, 25);
		assertEquals("10", text(main, R.id.textPower));
		main.findViewById(R.id.btnAddPower).performClick();
		PowerActivity power = started(PowerActivity.class);
		tap(power, R.id.lvPower, 1);
		until(shows(power, R.id.power_txt, "20"));
		assertEquals("5", text(power, R.id.textDiamond1));
		assertEquals(20, user.stat.get("Powers"));
		assertEquals(5, user.stat.get("Diamonds"));
		// On the power screen its own add-power button starts no activity.
		power.findViewById(R.id.btnAddPower1).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void headerButtonsOpenTheGoldAndPowerScreens() throws Exception {
		MainActivity main = home(0, 0);
		main.findViewById(R.id.btnAddGold).performClick();
		GoldActivity gold = started(GoldActivity.class);
		// Kept because the next call to started() replaces last.
		ActivityController<?> goldScreen = last;
		gold.findViewById(R.id.btnAddPower1).performClick();
		PowerActivity power = started(PowerActivity.class);
		assertTrue(gold.isFinishing());
		// isFinishing only marks the gold screen. The saved controller carries it through pause,
		// stop and destroy before the power screen opens gold again.
		goldScreen.pause().stop().destroy();
		power.findViewById(R.id.btnAddGold1).performClick();
		started(GoldActivity.class);
		assertTrue(power.isFinishing());
	}

	/** The reward list holds n rows, between its header and footer. */
	static Callable<Boolean> rows(Activity a, int n) {
		// Two extra items for the header and footer: 10 rewards give a count of 12.
		return () -> ((ListView) a.findViewById(R.id.reward_listView)).getAdapter().getCount() == n + 2;
	}

	@Test
	public void rewardsListedByPagesAndTaken() throws Exception {
		user = registered("reward");
		// Reward 1 is 100 diamonds; rewards 2 to 11 are 200 to 1100 gold coins.
		for (int i = 1; i <= 11; i++)
			server.addReward(user.id, i == 1 ? "Diamonds" : "GoldCoins", 100 * i, "第" + i + "名");
		home().findViewById(R.id.btnReward).performClick();
		RewardActivity reward = started(RewardActivity.class);
		// The first page shows 10 rewards, and onLoadMore brings in the eleventh. Taking row 1,
		// the first reward after the header, removes it. The next first row is then +200, and 100
		// diamonds show in the app and on the server, leaving 10 rewards.
		until(rows(reward, 10));
		reward.onLoadMore();
		until(rows(reward, 11));
		assertEquals("+100", text(row(reward, R.id.reward_listView, 1), R.id.reward_getReward));
		tap(reward, R.id.reward_listView, 1);
		until(rows(reward, 10));
		assertEquals("+200", text(row(reward, R.id.reward_listView, 1), R.id.reward_getReward));
		assertEquals(100, app.getUserStatic().getDiamonds().intValue());
		assertEquals(100, user.stat.get("Diamonds"));
		assertEquals(10, user.rewards.size());
	}
}
