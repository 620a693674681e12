/*
 * Shows the user's characters one at a time and lets them be browsed by fling or prev/next
 * buttons, bought, upgraded and chosen as the active character. ShowPersonTask fetches the list
 * and addPersons turns each JSON entry into a map in persons. index points into that list, and
 * showInfo redraws the image, stats and buy, upgrade or top-level panel for that entry. The buy
 * and upgrade tasks replace the current entry through reSetPerson and copy new balances into the
 * user stats. SelectPersonTask saves the choice on the server, in the user stats and in a local
 * table, then closes the screen.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.callaren.ipk.DBFriendMsgHelper;
import com.callaren.ipk.DBManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.NumberBitmap;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.Person;
import com.callaren.ipk.model.PersonLevel;
import com.callaren.ipk.model.UserPerson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonListActivity extends Activity implements ViewSwitcher.ViewFactory {
	MyApplication myApp;
	/**
	 * Position in persons of the character on screen; person ids are 1-based, so index is the id
	 * minus one.
	 */
	Integer index = 0;
	Person person = null;
	PersonLevel personLevel = null;
	private GestureDetector gestureDetector;
	/**
	 * Fling directions passed to doResult; RIGHT advances to the next character and LEFT goes back
	 * to the previous one.
	 */
	final int RIGHT = 0, LEFT = 1;
	DBManager dbm = null;
	/**
	 * Shared by BuyPersonTask and UpgradePersonTask: set on the background thread and read in
	 * onPostExecute to choose between redrawing and an error toast.
	 */
	Boolean buySuccess = false;
	Integer needMoney = 0;

	/**
	 * Kept so showInfo can recycle the previous level bitmap before drawing a new one.
	 */
	Bitmap levelBM;

	GoldDiamondFragment fm;
	Button btnBuyPerson, btnUpgradePerson, confirm;
	AlertDialog myDialog;

	RelativeLayout layoutBuyPerson, layoutUpgradePerson, layoutTopLevel,
			personLevelLayout;

	ProgressDialog pd;
	/**
	 * One map per character with keys such as Levels, UpType and UpMoney; values may be Integer,
	 * Double or String, so readers go through toString() before parsing or comparing.
	 */
	private List<Map<String, Object>> persons = new ArrayList<Map<String, Object>>();
	List<PersonLevel> pLevelList;
	ImageSwitcher isPerson;
	TextView textLifeValues, textLenValue;
	UserPerson userPerson;
	PersonLevel nextLevel;
	ImageView imgPersonD, level, buyGoldDiamondIV, updateGoldDiamondIV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_list);
		myApp = (MyApplication) getApplication();
		pd = new LoadingDialog(this);
		// Without a logged-in user nothing is set up and the screen closes at once.
		if (myApp.getCurrentUser() == null) {
			finish();
		} else {
			fm = (GoldDiamondFragment) getFragmentManager()
					.findFragmentById(R.id.fragmentGoldDiamond);
			isPerson = (ImageSwitcher) this.findViewById(R.id.isPerson);
			textLifeValues = (TextView) this.findViewById(R.id.textLifeValues);
			textLenValue = (TextView) this.findViewById(R.id.textLenValue);
			imgPersonD = (ImageView) this.findViewById(R.id.imgPersonD);
			level = (ImageView) this.findViewById(R.id.level);
			buyGoldDiamondIV = (ImageView) findViewById(R.id.buyGoldDiamondIV);
			updateGoldDiamondIV = (ImageView) findViewById(R.id.updateGoldDiamondIV);
			confirm = (Button) this.findViewById(R.id.person_list_confirm);

			btnBuyPerson = (Button) findViewById(R.id.btnBuyPerson);
			btnUpgradePerson = (Button) findViewById(R.id.btnUpgradePerson);

			layoutBuyPerson = (RelativeLayout) findViewById(R.id.layoutBuyPerson);
			layoutUpgradePerson = (RelativeLayout) findViewById(R.id.layoutUpgradePerson);

			layoutTopLevel = (RelativeLayout) findViewById(R.id.layoutTopLevel);
			personLevelLayout = (RelativeLayout) findViewById(R.id.personLevelLayout);

			// Start on the character the user has selected, turning its 1-based id into a list
			// position.
			index = myApp.getUserStatic().getPersonId() - 1;
			Display display = getWindowManager().getDefaultDisplay();
			// On displays narrower than 720 pixels the level label drops to 15dp text.
			if (display.getWidth() < 720) {
				TextView levelTV = (TextView) findViewById(R.id.levelTV);
				levelTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			}
			TouchAnimation.setOnTouchAnim(confirm, 200);

			// UpMoney is the price of the next step; UpType 1 means gold coins and 2 diamonds, and
			// the price is checked against the cached balance before any request. Example: price
			// 500, UpType 1 and 300 gold shows the not-enough-gold toast and sends nothing.
			btnBuyPerson.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					needMoney = Integer.parseInt(persons.get(index).get(
							"UpMoney").toString());
					if (persons.get(index).get("UpType").toString()
							.equals("1") && needMoney > myApp.getUserStatic().getGoldCoins()) {
						MyToast.showToast(PersonListActivity.this, 1000, "金币不足");
					} else if (persons.get(index).get("UpType").toString().equals("2") && needMoney > myApp.getUserStatic().getDiamonds()) {
						MyToast.showToast(PersonListActivity.this, 1000, "钻石不足");
					} else {
						new BuyPersonTask().execute();
					}
				}
			});

			// Same balance check as the buy button, applied to the upgrade price of the character
			// at index.
			btnUpgradePerson.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					needMoney = Integer.parseInt(persons.get(index).get(
							"UpMoney").toString());
					if (persons.get(index).get("UpType").toString()
							.equals("1") && needMoney > myApp.getUserStatic().getGoldCoins()) {
						MyToast.showToast(PersonListActivity.this, 1000, "金币不足");
					}else if(persons.get(index).get("UpType").toString().equals("2") && needMoney > myApp.getUserStatic().getDiamonds()){
						MyToast.showToast(PersonListActivity.this, 1000, "钻石不足");
					}else{
						new UpgradePersonTask().execute();
					}
				}
			});

			// The switcher gets its child views from makeView, so the factory must be set before
			// showInfo first calls setImageResource.
			isPerson.setFactory(this);
			isPerson.setInAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			isPerson.setOutAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			gestureDetector = new GestureDetector(this, onGestureListener);

			myApp.getUserStatic();
			// The list loads asynchronously; showInfo first runs from addPersons once the data has
			// arrived.
			new ShowPersonTask().execute();

		}
	}

	/**
	 * Redraws everything for persons.get(index), so persons must already hold an entry at index.
	 */
	public void showInfo() {
		isPerson.setImageResource(MyApplication.personImgArr[index]);
		imgPersonD.setImageResource(MyApplication.personDImgArr[index]);
		Map<String, Object> person = persons.get(index);
		int Levels = Integer.parseInt(person.get("Levels").toString());
		// Three states: owned at its highest level (UpType 0), owned and upgradable, or not owned
		// (Levels 0). Each state shows a different panel.
		if (Levels > 0 && person.get("UpType").toString().equals("0")) {
			// owned and no further upgrade available
			layoutBuyPerson.setVisibility(View.INVISIBLE);
			layoutUpgradePerson.setVisibility(View.INVISIBLE);
			layoutTopLevel.setVisibility(View.VISIBLE);
			personLevelLayout.setVisibility(View.VISIBLE);
			NumberBitmap nb = new NumberBitmap(this);
			// Recycle the old level bitmap before creating the new one so its pixel memory is
			// released.
			if (levelBM != null)
				levelBM.recycle();
			levelBM = nb.ChangeNumberToBitmap(Levels + "");
			level.setImageBitmap(levelBM);
		} else if (Levels > 0 && !person.get("UpType").toString().equals("0")) {
			// owned and upgradable with gold (1) or diamonds
			btnUpgradePerson.setTextSize(15f);

			if (persons.get(index).get("UpType").toString().equals("1")) {
					btnUpgradePerson.setText("升级需要"+persons.get(index).get("UpMoney").toString());
					updateGoldDiamondIV.setImageResource(R.drawable.gold);
			} else {
					btnUpgradePerson.setText("升级需要"+persons.get(index).get("UpMoney").toString());
					updateGoldDiamondIV.setImageResource(R.drawable.diamond);
			}
			needMoney = Integer.parseInt(persons.get(index).get("UpMoney").toString());
			layoutBuyPerson.setVisibility(View.INVISIBLE);
			layoutUpgradePerson.setVisibility(View.VISIBLE);
			layoutTopLevel.setVisibility(View.INVISIBLE);
			personLevelLayout.setVisibility(View.VISIBLE);
			NumberBitmap nb = new NumberBitmap(this);
			if (levelBM != null)
				levelBM.recycle();
			levelBM = nb.ChangeNumberToBitmap(Levels + "");
			level.setImageBitmap(levelBM);
		} else if (Integer.parseInt(person.get("Levels").toString()) == 0) {
			// not owned yet, offer to buy
			personLevelLayout.setVisibility(View.INVISIBLE);
			btnBuyPerson.setTextSize(15f);
			btnBuyPerson.setText("购买需要"+person.get("UpMoney"));
			layoutBuyPerson.setVisibility(View.VISIBLE);
			layoutUpgradePerson.setVisibility(View.INVISIBLE);
			layoutTopLevel.setVisibility(View.INVISIBLE);
			if (person.get("UpType").toString().equals("1")) {
					buyGoldDiamondIV.setImageResource(R.drawable.gold);
			} else {
					buyGoldDiamondIV.setImageResource(R.drawable.diamond);
			}
		}
		
		// Life and length stats are shown in every state.
		textLifeValues.setText(person.get("LifeValue").toString());
		textLenValue.setText(person.get("LenValue").toString());
	}

	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Horizontal distance of the fling, positive when the finger moved right. Example:
			// from x=100 to x=400 gives 300, so doResult(RIGHT) shows the next character. A
			// distance of exactly 0 changes nothing.
			float dis = e2.getX() - e1.getX();

			if (dis > 0) {
				doResult(RIGHT);
			} else if (dis < 0) {
				doResult(LEFT);
			}
			return true;
		}
	};

	/**
	 * Touches that child views do not consume arrive here and feed the fling detector.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void doResult(int action) {
		switch (action) {
		case RIGHT:
			next();
			break;
		case LEFT:
			prev();
			break;
		}

	}

	/**
	 * Called by ImageSwitcher for each child it needs; each view fills the switcher and scales the
	 * image to fit inside it.
	 */
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	/**
	 * The button handlers skip navigation while the list is empty, for example before loading or
	 * after a failed request.
	 */
	public void btnPrevHandle(View v) {
		if (persons != null && persons.size() > 0) {
			prev();
		}
	}

	private void prev() {
		// Wraps around: with 5 characters, going back from index 0 lands on 4.
		index -= 1;
		if (index < 0) {
			index = persons.size() - 1;
		}
		showInfo();
	}

	public void btnNextHandle(View v) {
		if (persons != null && persons.size() > 0) {
			next();
		}
	}

	private void next() {

		// Wraps to the start: with 5 characters, index 4 advances to 0.
		index += 1;
		if (index >= persons.size()) {
			index = 0;
		}
		showInfo();
	}

	public void btnBackHandle(View v) {
		finish();
	}

	/**
	 * Only characters with Levels above 0 are owned and can be selected.
	 */
	public void BtnConfirm(View v) {
		if (persons != null && persons.size() > 0) {
			int Levels = Integer.parseInt(persons.get(index).get("Levels").toString());
				if(Levels > 0){
					new SelectPersonTask().execute();
				}else{
					MyToast.showToast(this, 1000, "您还未拥有此角色哦,\n请先购买角色再选择...");
				}
		}
	}

	public void btnBuyHandle(View v) {
	}

	private void showRequestFailed(){
		// Cleared because addPersons appends, so a retry would otherwise add new entries behind
		// the old ones.
		persons = new ArrayList<Map<String, Object>>();
		myDialog = new AlertDialog.Builder(PersonListActivity.this).create();
		myDialog.show();
		// Replaces the dialog content with a custom layout whose single button dismisses it and
		// reloads the list.
		myDialog.getWindow().setContentView(R.layout.my_alertdialog);
		((TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg))
				.setText("请求失败，请重试...");
		myDialog.getWindow().findViewById(R.id.myDialog1btn)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						myDialog.dismiss();
						new ShowPersonTask().execute();
					}
				});
	}
	/**
	 * Expects an object with a boolean Success and an array Data; each element becomes a map
	 * appended to persons, then the current entry is drawn. A false Success or an empty array
	 * shows the retry dialog, and a missing key throws JSONException to the caller.
	 */
	private void addPersons(String content) throws JSONException {
		JSONObject json = new JSONObject(content);
		if (json.getBoolean("Success")) {
			JSONArray Data = json.getJSONArray("Data");
			if (Data.length() > 0) {
				for (int i = 0; i < Data.length(); i++) {
					JSONObject person = Data.getJSONObject(i);
					if (Data.length() > 0) {
						Map<String, Object> map = new HashMap<String, Object>();

						map.put("PersonId", person.getInt("PersonId"));
						map.put("Levels", person.getInt("Levels"));
						map.put("LifeValue", person.getInt("LifeValue"));
						map.put("LenValue", person.getDouble("LenValue"));
						map.put("PlusLife", person.getDouble("PlusLife"));
						map.put("PlusScore", person.getDouble("PlusScore"));
						// Stored as an Integer here; the toString() comparisons against "0", "1"
						// and "2" still match.
						map.put("UpType", person.getInt("UpType"));
						map.put("UpMoney", person.getInt("UpMoney"));
						persons.add(map);
					} else {
						showRequestFailed();
						break;
					}
				}
				showInfo();
			} else {
				showRequestFailed();
			}
		} else {
			showRequestFailed();
		}
	}

	/**
	 * Replaces the entry at index with the character a buy or upgrade returned; an object with no
	 * keys leaves the list as it is. Unlike addPersons, it stores UpType as a String and also
	 * records PlusCoin.
	 */
	private void reSetPerson(int index, JSONObject Data) throws JSONException {
		if (Data.length() > 0) {
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("PersonId", Data.getInt("PersonId"));
			map.put("Levels", Data.getInt("Levels"));
			map.put("LifeValue", Data.getInt("LifeValue"));
			map.put("LenValue", Data.getDouble("LenValue"));
			map.put("PlusLife", Data.getDouble("PlusLife"));
			map.put("PlusCoin", Data.getDouble("PlusCoin"));
			map.put("PlusScore", Data.getDouble("PlusScore"));
			map.put("UpType", Data.getString("UpType"));
			map.put("UpMoney", Data.getInt("UpMoney"));

			persons.set(index, map);
		}
	}

	/**
	 * Loads the character list with the loading dialog shown, parsing on the UI thread afterwards;
	 * a null response or bad JSON shows the retry dialog.
	 */
	class ShowPersonTask extends AsyncTask<Object, Object, Object> {
		String content;
		@Override
		protected void onPreExecute() {
			pd.show();
			content = null;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			// The network call runs off the UI thread, and its result reaches onPostExecute
			// through the content field.
			content = myApp.getHttpManager().ShowPersonList();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			pd.dismiss();
			if (null != content) {
				try {
					addPersons(content);
				} catch (JSONException e) {
					e.printStackTrace();
					showRequestFailed();
				}
			}
			else{
				showRequestFailed();
			}
		}
	}
	
	/**
	 * Upgrades the character at index; the response is parsed in the background, and onPostExecute
	 * only checks the flag and refreshes the screen.
	 */
	class UpgradePersonTask extends AsyncTask<Object, Map<String, Object>, Object> {
		
		@Override
		protected void onPreExecute() {
			pd.show();;
		}

		@Override
		protected Object doInBackground(Object... params) {
			buySuccess = false;
			// The PersonId sent is read from the entry at index when the background work starts.
			String content = myApp.getHttpManager().upgradePerson(Integer.parseInt(persons.get(index).get("PersonId").toString()));
			if(content!=null){
				JSONObject jo;
				try {
					jo = new JSONObject(content);
					if (jo.getBoolean("Success")) {
						JSONObject Data = jo.getJSONObject("Data");
						// The same Data object holds both the updated character and the user's new
						// GoldCoins and Diamonds, which replace the cached balances.
						reSetPerson(index, Data);
						
						JSONObject obj = jo.getJSONObject("Data");
						int golds = obj.getInt("GoldCoins");
						int diamonds = obj.getInt("Diamonds");
						
						myApp.getUserStatic().setGoldCoins(golds);
						myApp.getUserStatic().setDiamonds(diamonds);
						
						buySuccess = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			pd.dismiss();
			if(buySuccess){
				showInfo();
				// Asks the gold and diamond fragment to reload after the balances changed.
				fm.InitData();
			}
			else{
				MyToast.showToast(PersonListActivity.this, 1000, "请求服务器失败，请重试...");
			}
		}
	}
	
	/**
	 * Buys the character at index, using the same request, parse and refresh flow as the upgrade
	 * task plus a success toast.
	 */
	class BuyPersonTask extends AsyncTask<Object, Map<String, Object>, Object> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();;
		}

		@Override
		protected Object doInBackground(Object... params) {
			buySuccess = false;
			String content = myApp.getHttpManager().buyPerson(Integer.parseInt(persons.get(index).get("PersonId").toString()));
			if(content!=null){
				JSONObject jo;
				try {
					jo = new JSONObject(content);
					if (jo.getBoolean("Success")) {
						JSONObject Data = jo.getJSONObject("Data");
						reSetPerson(index, Data);
						
						JSONObject obj = jo.getJSONObject("Data");
						int golds = obj.getInt("GoldCoins");
						int diamonds = obj.getInt("Diamonds");
						
						myApp.getUserStatic().setGoldCoins(golds);
						myApp.getUserStatic().setDiamonds(diamonds);
						
						buySuccess = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Map<String,Object>... value) {
		}

		@Override
		protected void onPostExecute(Object result) {
			PersonListActivity.this.setProgressBarIndeterminateVisibility(false);
			pd.dismiss();

			if (buySuccess) {
				showInfo();
				fm.InitData();
				MyToast.showToast(PersonListActivity.this, 1000, "购买成功");
			} else {
				MyToast.showToast(PersonListActivity.this, 1000, "购买失败，请重试...");
			}
		}
	}

	/**
	 * Makes the character at index the active one.
	 */
	class SelectPersonTask extends AsyncTask<Void, Void, Void> {
		boolean success;
		@Override
		protected void onPreExecute() {
			success = false;
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The server takes the 1-based person id, so index is converted back.
			success = myApp.getHttpManager().SelectPerson(index+1);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (success) {
				// On success the choice and its level, LenValue and LifeValue are cached in the
				// user stats.
				myApp.getUserStatic().setPersonId(index + 1);
				myApp.getUserStatic().setLastPersonLevels(Integer.parseInt(persons.get(index).get("Levels").toString()));
				myApp.getUserStatic().setLastPersonLenValue(Double.parseDouble(persons.get(index).get("LenValue").toString()));
				myApp.getUserStatic().setLastPersonLifeValue(Integer.parseInt(persons.get(index).get("LifeValue").toString()));
				
				// Also writes the new PersonId into the local FriendsMsg row whose UserID matches
				// the current user; the database is closed before the screen finishes.
				SQLiteOpenHelper helper = new DBFriendMsgHelper(
						PersonListActivity.this);
				SQLiteDatabase db = helper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("PersonId", index + 1);
				db.update("FriendsMsg", cv, "UserID=?",
						new String[] { myApp.getUserID() + "" });
				db.close();
				PersonListActivity.this.finish();
			} else {
				MyToast.showToast(PersonListActivity.this, 1000, "请求失败，请重试...");
			}
		}
	}

}
