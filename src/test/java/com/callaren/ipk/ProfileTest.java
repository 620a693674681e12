/*
 * Robolectric tests that drive the profile screens against the StandInServer held by AppTest. The
 * screens covered are another runner's profile, editing your own details, binding a phone with an
 * SMS code, settings and feedback. The helpers chain together: open() turns the next started
 * intent into a running child activity, pick() opens a picker child, types a value into it and
 * presses its keep button, and result() hands the finished child's result back to its parent. A
 * test must call result() before it checks the parent, because the parent only sees the child's
 * value once the result has been delivered.
 */
package com.callaren.ipk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callaren.ipk.activity.*;
import com.callaren.ipk.server.StandInServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

/** Another runner's profile, own details, phone binding, settings, feedback. */
public class ProfileTest extends AppTest {

	/**
	 * Logs in through the app's HTTP manager with a "wx"-prefixed first argument and the imei,
	 * reads Data.UserId from the JSON reply, and returns the server's record for that id; a reply
	 * without Data or UserId throws a JSONException.
	 */
	private StandInServer.User runner(String imei) throws Exception {
		return server.user(new JSONObject(app.getHttpManager().Login("wx" + imei, imei)).getJSONObject("Data").getInt("UserId"));
	}

	/**
	 * Consumes the next started intent and asserts its target class, so each call expects one more
	 * start from `from`; the child is built with that same intent, so any extras reach it.
	 */
	private <T extends Activity> T open(Activity from, Class<T> c) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/** Hands the finished child's result back to the activity that started it. */
	private void result(Activity from, Activity child) {
		// Guards against the keep button not closing the child; a result taken from a child that
		// is still open would be meaningless.
		assertTrue(child.isFinishing());
		// The child's own intent is passed back as the request, so the parent's result callback
		// sees the code and data the child set.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/**
	 * Rows that open pickers are fired here by a lone ACTION_UP at (0,0) with down and event times
	 * 0; no ACTION_DOWN is sent before it.
	 */
	private void up(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The app's custom toast layout carries its text in toastTV, so that text is read when it
	 * exists, and plain toasts fall back to the shadow's text; with no toast at all, t is null and
	 * this throws.
	 */
	private String toast() {
		Toast t = ShadowToast.getLatestToast();
		View v = t.getView();
		return v != null && v.findViewById(R.id.toastTV) != null ? ((TextView) v.findViewById(R.id.toastTV)).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The app's confirmation dialogs use their own layout, so the button is looked up by
	 * R.id.confirm in the dialog's window rather than through AlertDialog.getButton.
	 */
	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().findViewById(R.id.confirm).performClick();
	}

	/**
	 * Returns the child without asserting that it finished, so a caller can either pass it to
	 * result() or check that a refused value kept it open.
	 */
	private <T extends Activity> T pick(Activity from, int row, Class<T> c, int edit, int keep, String value) {
		up(from.findViewById(row));
		T child = open(from, c);
		((TextView) child.findViewById(edit)).setText(value);
		child.findViewById(keep).performClick();
		return child;
	}

	@Test
	public void rankingRowShowsAFriendsProfileWithoutAddButton() throws Exception {
		StandInServer.User friend = runner("friend");
		// Worked numbers for the assertions below: MaxLengths 2500 shows as "2.5km" and
		// TotalLengths 5300 as "5.3km", while the scores appear unchanged.
		friend.stat.putAll(Map.of("MaxScores", 1200, "ScoreLevel", 3, "MaxLengths", 2500, "TotalLengths", 5300, "TotalScores", 4600, "The1Nums", 2));
		StandInServer.User me = registered("me");
		// The friendship is stored on both sides, so the friend appears as the only row in the
		// home ranking.
		me.friends.add(friend.id);
		friend.friends.add(me.id);
		MainActivity main = home();
		shadowOf((ListView) main.findViewById(R.id.lvRank)).performItemClick(0);
		final UserInfoActivity info = open(main, UserInfoActivity.class);
		// The ranking passes flag 1 together with the friend's id; with flag 1 the add-friend
		// button stays invisible (checked last).
		assertEquals(1, info.getIntent().getExtras().getInt("flag"));
		assertEquals(friend.id, info.getIntent().getExtras().getInt("UserID"));
		// The profile details arrive after a fetch, so the test waits until the level text is
		// filled in.
		until(() -> text(info, R.id.user_info_level).length() > 0);
		assertEquals("LV:3", text(info, R.id.user_info_level));
		assertEquals(friend.info.get("NickName"), text(info, R.id.user_info_name));
		assertEquals("1200", text(info, R.id.user_info_oncemaxtime1));
		assertEquals("2.5km", text(info, R.id.user_info_maxLengths1));
		assertEquals("5.3km", text(info, R.id.user_info_totalLengths));
		assertEquals("4600", text(info, R.id.user_info_totalScores));
		assertEquals("2", text(info, R.id.user_info_firstNumber));
		assertEquals(View.INVISIBLE, info.findViewById(R.id.user_info_addFriend).getVisibility());
	}

	@Test
	public void nearbyRunnerIsAddedAsFriend() throws Exception {
		StandInServer.User other = runner("near");
		StandInServer.User me = registered("me");
		home();
		// The bundle has the shape that flag 2 expects: the id, nickname, sex and an empty head
		// image URL; with it the add button is shown.
		Bundle b = new Bundle();
		b.putInt("flag", 2);
		b.putInt("UserID", other.id);
		b.putString("NickName", (String) other.info.get("NickName"));
		b.putInt("Sex", 1);
		b.putString("HeadImgUrl", "");
		final UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, new Intent(app, UserInfoActivity.class).putExtras(b)).setup().get();
		final View add = info.findViewById(R.id.user_info_addFriend);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		// The button hides itself once the add succeeds, which is the signal to go on checking.
		until(() -> add.getVisibility() == View.INVISIBLE);
		assertEquals("恭喜您加好友成功！", toast());
		// The server must hold the friendship in both directions.
		assertTrue(me.friends.contains(other.id) && other.friends.contains(me.id));
		// The new friend is also written to the local FriendsMsg table, keyed by UserID.
		Cursor c = new DBFriendMsgHelper(app).getReadableDatabase().rawQuery("select NickName from FriendsMsg where UserID=" + other.id, null);
		assertTrue(c.moveToFirst());
		assertEquals(other.info.get("NickName"), c.getString(0));
		info.findViewById(R.id.user_info_back).performClick();
		// Going back after an add reports result code 1 to the caller.
		assertEquals(1, shadowOf(info).getResultCode());
	}

	@Test
	public void ownDetailsAreSavedWithTheirPickersAndTheQrCodeAddsMe() throws Exception {
		StandInServer.User me = registered("me");
		MainActivity main = home();
		main.findViewById(R.id.people).performClick();
		final UseredinforActivity ed = open(main, UseredinforActivity.class);

		up(ed.findViewById(R.id.timebtn));
		// Example: updateDate takes a zero-based month, so (1990, 4, 7) becomes "1990-05-07".
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(1990, 4, 7);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The date callback's follow-up work is posted, so the main looper is run before the text
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1990-05-07", text(ed, R.id.timetxt));
		// The age is derived from the year alone, as the current year minus 1990, for example 2024
		// − 1990 = 34; the age picker below then overrides it.
		assertEquals("" + (Calendar.getInstance().get(Calendar.YEAR) - 1990), text(ed, R.id.usered_years_btn));

		// Each picker is opened from its row, given a value and kept, and its result is handed
		// back before the next one opens.
		result(ed, pick(ed, R.id.yearsbtn, SizeActivity.class, R.id.year_txt, R.id.keep_btn, "33"));
		result(ed, pick(ed, R.id.heightbtn, HeightActivity.class, R.id.height_edittxt, R.id.but_keep, "175"));
		result(ed, pick(ed, R.id.weightbtn, WeightActivity.class, R.id.weight_edittxt, R.id.weight_keep_btn, "68"));
		assertEquals("33", text(ed, R.id.usered_years_btn));
		assertEquals("175", text(ed, R.id.usered_height_txt));
		assertEquals("68", text(ed, R.id.weight_txtview));

		// Saving asks for confirmation first, and the save button stays disabled until the upload
		// answers.
		ed.findViewById(R.id.userkeep).performClick();
		confirm();
		until(() -> ed.findViewById(R.id.userkeep).isEnabled());
		assertEquals(175, (int) app.getCurrentUser().getHeights());
		assertEquals(68, (int) app.getCurrentUser().getWeights());
		assertEquals(33, (int) app.getCurrentUser().getOldYears());
		assertEquals("1990-05-07", app.getCurrentUser().getBirthday());
		// The server record must carry the same four values under these keys.
		for (Object[] kv : new Object[][] {{"Heights", 175}, {"Weights", 68}, {"OldYears", 33}, {"Birthday", "1990-05-07"}})
			assertEquals(kv[1], me.info.get(kv[0]));

		// The profile's QR bitmap is read back pixel by pixel and decoded with ZXing.
		Bitmap qr = ((BitmapDrawable) ((ImageView) ed.findViewById(R.id.config_qrcode2)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
		// The decoded text is app.scanUrl filled with "addFriend" and this user's id.
		assertEquals(String.format(app.scanUrl, "addFriend", "" + me.id), scanned);
	}

	@Test
	public void savingCanBeTriedAgainAfterACancelOrARefusalAndTheDateOpensOffline() throws Exception {
		StandInServer.User me = registered("me");
		// All four fields are prefilled, so only the server can refuse this save.
		me.info.putAll(Map.of("Heights", 175, "Weights", 68, "OldYears", 33, "Birthday", "1990-05-07"));
		MainActivity main = home();
		main.findViewById(R.id.people).performClick();
		UseredinforActivity ed = open(main, UseredinforActivity.class);
		View keep = ed.findViewById(R.id.userkeep);
		keep.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().findViewById(R.id.cancel).performClick();
		// Cancelling the dialog sends no upload and leaves the button enabled.
		assertTrue(keep.isEnabled());
		// With a null token the server refuses the upload, which brings up the failure toast.
		me.token = null; // the server refuses the upload
		keep.performClick();
		confirm();
		until(keep::isEnabled);
		assertEquals("上传不成功", toast());

		// Without an active network, an editor built with no intent still opens its date picker.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		UseredinforActivity offline = Robolectric.buildActivity(UseredinforActivity.class).setup().get();
		up(offline.findViewById(R.id.timebtn));
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
	}

	@Test
	public void savingIsRefusedWithAnEmptyFieldAndPickersRefuseNonPositiveValues() throws Exception {
		StandInServer.User me = registered("me");
		MainActivity main = home();
		main.findViewById(R.id.people).performClick();
		UseredinforActivity ed = open(main, UseredinforActivity.class);
		// Only the height is set; the empty age field blocks the save before any upload, so the
		// server still holds Heights 0.
		result(ed, pick(ed, R.id.heightbtn, HeightActivity.class, R.id.height_edittxt, R.id.but_keep, "175"));
		ed.findViewById(R.id.userkeep).performClick();
		assertEquals("请必须填写完整的年龄信息", toast());
		assertTrue(ed.findViewById(R.id.userkeep).isEnabled());
		assertEquals(0, me.info.get("Heights"));

		// A height of 0 is refused with a toast and the picker stays open; the weight picker
		// follows the same rule.
		Activity h = pick(ed, R.id.heightbtn, HeightActivity.class, R.id.height_edittxt, R.id.but_keep, "0");
		assertEquals("身高不能为负数或者0", toast());
		assertFalse(h.isFinishing());
		Activity w = pick(ed, R.id.weightbtn, WeightActivity.class, R.id.weight_edittxt, R.id.weight_keep_btn, "0");
		assertEquals("体重不能为负数或者0", toast());
		assertFalse(w.isFinishing());
	}

	@Test
	public void phoneIsBoundWithTheSmsCode() throws Exception {
		StandInServer.User me = registered("me");
		MainActivity main = home();
		main.findViewById(R.id.people).performClick();
		UseredinforActivity ed = open(main, UseredinforActivity.class);
		// The phone row is fired by an up touch and opens the binding screen.
		up(ed.findViewById(R.id.callbtn));
		final CallActivity call = open(ed, CallActivity.class);
		((TextView) call.findViewById(R.id.input_txt)).setText("13800138000");
		// Asking for a code makes the server record one for that number, and the test waits for it
		// to appear.
		call.findViewById(R.id.get_call_btn).performClick();
		until(() -> server.smsCode("13800138000") != null);
		((TextView) call.findViewById(R.id.callset_txt)).setText(server.smsCode("13800138000"));
		// Keeping with the right code finishes the screen; its result then fills the editor's
		// phone text.
		call.findViewById(R.id.callkeep_btn).performClick();
		until(call::isFinishing);
		result(ed, call);
		assertEquals("13800138000", text(ed, R.id.call_txt));
		// The number is stored both on the server and in the app's current user.
		assertEquals("13800138000", me.info.get("Mobile"));
		assertEquals("13800138000", app.getCurrentUser().getMobile());
	}

	@Test
	public void phoneBindingRefusesAWrongCodeAndAShortNumber() throws Exception {
		StandInServer.User me = registered("me");
		home();
		final CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
		((TextView) call.findViewById(R.id.input_txt)).setText("1380013800");
		// A 10-digit number is refused locally, so the server never records a code for it (checked
		// below).
		call.findViewById(R.id.get_call_btn).performClick();
		assertEquals("请输入正确的电话号码", toast());
		((TextView) call.findViewById(R.id.input_txt)).setText("13800138000");
		call.findViewById(R.id.get_call_btn).performClick();
		until(() -> server.smsCode("13800138000") != null);
		assertNull(server.smsCode("1380013800"));
		((TextView) call.findViewById(R.id.callset_txt)).setText("1");
		// With a wrong code "1" the screen shows the wrong-code toast and stays open.
		call.findViewById(R.id.callkeep_btn).performClick();
		until(() -> "验证码错误".equals(toast()));
		assertFalse(call.isFinishing());
		// With the server stopped, the request fails, another toast is shown, and Mobile keeps its
		// empty value.
		server.stop(); // no answer at all
		call.findViewById(R.id.callkeep_btn).performClick();
		until(() -> "请求失败，请重新操作".equals(toast()));
		assertFalse(call.isFinishing());
		assertEquals("", me.info.get("Mobile"));
	}

	@Test
	public void settingsSwitchMusicOpenOfflineMapsAndLogOut() throws Exception {
		registered("me");
		MainActivity main = home();
		main.findViewById(R.id.btnConfig).performClick();
		ConfigActivity cfg = open(main, ConfigActivity.class);
		// The music row starts on "开" and switches to "关" when item 1 is picked.
		assertEquals("开", text(cfg, R.id.music_open));
		up(cfg.findViewById(R.id.btnmusic));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("关", text(cfg, R.id.music_open));
		// Each getBoolean default is the opposite of the expected value, so a pass proves the Mute
		// key was actually written: item 1 writes false and item 0 writes true.
		assertFalse(app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("Mute", true));
		up(cfg.findViewById(R.id.btnmusic));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertTrue(app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("Mute", false));

		// The offline-map row opens DownloadMapActivity.
		up(cfg.findViewById(R.id.downloadMap));
		open(cfg, DownloadMapActivity.class);

		// Confirmed logout clears the stored IMEICode, finishes the settings screen and opens
		// GuardActivity with its login button showing.
		cfg.findViewById(R.id.login_out).performClick();
		confirm();
		assertNull(app.getSharedPreferences("loginIMEICode", Context.MODE_PRIVATE).getString("IMEICode", null));
		assertTrue(cfg.isFinishing());
		assertEquals(View.VISIBLE, open(cfg, GuardActivity.class).findViewById(R.id.login).getVisibility());
	}

	@Test
	public void feedbackIsPostedToTheServer() throws Exception {
		StandInServer.User me = registered("me");
		home();
		// Built after home(), so a logged-in user is in place for the post.
		final FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((TextView) fb.findViewById(R.id.feedback_contact)).setText("13800138000");
		((TextView) fb.findViewById(R.id.feedback_content)).setText("地图 & 音乐很好");
		fb.findViewById(R.id.feedback_confirm).performClick();
		until(fb::isFinishing);
		assertEquals("汉姆非常感谢主人的意见！", toast());
		// The server keeps the form as strings: the user id, the contact and the advice text,
		// including its "&".
		assertEquals(Map.of("UserId", "" + me.id, "Contact", "13800138000", "Advice", "地图 & 音乐很好"), server.feedback.get(0));
	}

	@Test
	public void feedbackRefusesEmptyContentAndABadContact() throws Exception {
		registered("me");
		home();
		FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((TextView) fb.findViewById(R.id.feedback_contact)).setText("13800138000");
		// The content check comes first: with only a contact filled in, the empty-content toast is
		// shown.
		fb.findViewById(R.id.feedback_confirm).performClick();
		assertEquals("反馈内容不能为空！", toast());
		((TextView) fb.findViewById(R.id.feedback_content)).setText("好");
		((TextView) fb.findViewById(R.id.feedback_contact)).setText("1380013800");
		// A 10-digit contact is refused; the screen stays open and nothing reaches the server.
		fb.findViewById(R.id.feedback_confirm).performClick();
		assertEquals("号码填写不正确", toast());
		assertFalse(fb.isFinishing());
		assertTrue(server.feedback.isEmpty());
	}
}
