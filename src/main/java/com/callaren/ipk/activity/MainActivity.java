/*
 * Home screen of the running game, shown once a user is logged in. On creation it starts a
 * location client, and the first GPS or network fix is stored on the application and uploaded,
 * with a retry every 3 seconds until the server accepts it. It fills the friend ranking list from
 * the local FriendsMsg table, or downloads it when that table is empty. It offers to resume an
 * unfinished saved game, and it shows the sign-in reward popup when the launching intent carries a
 * reward. A reverse geocode result chains LoadFieldsAsyncTask, then PointsTask, then StartRun.
 * Along the way these steps share the fields list, city, latlng, FieldID, FieldVersion, FieldName
 * and points, and the resulting run, field and points are handed to later screens through
 * MyApplication.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.callaren.ipk.CreateRoundCornerImage;
import com.callaren.ipk.DBFieldsHelper;
import com.callaren.ipk.DBFriendMsgHelper;
import com.callaren.ipk.DBPointsHelper;
import com.callaren.ipk.GameDataSave;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.LoginAdapter;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.RankFriendsAdapter;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.Field;
import com.callaren.ipk.model.Point;
import com.callaren.ipk.model.Run;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The deprecation suppression covers platform calls used below, such as the no-argument
 * BitmapDrawable constructor and the deprecated AsyncTask API.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements OnGetGeoCoderResultListener {

	/**
	 * Application object that carries the current user, location, run, field and points between
	 * this screen and the game screens it starts.
	 */
	MyApplication myApp;
	GoldDiamondFragment fm;
	private ImageView people;
	Button btnQrScan, btnReward;
	ImageView btnOpenPetInfo;
	TextView textPower,textGold, textDiamond;
	/**
	 * Pulse played on a view by btnLogin: anim1 grows the view to 110%, then anim2 scales it by
	 * 0.909, so 1.1 × 0.909 ≈ 1.0 returns it to its original size.
	 */
	private AnimationSet showAnim = new AnimationSet(false);
	private ScaleAnimation anim1 = new ScaleAnimation(1, 1.1f, 1, 1.1f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	private ScaleAnimation anim2 = new ScaleAnimation(1, 0.909f, 1, 0.909f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	/**
	 * Endless pulse on the reward button, started only when RewardMsgCount > 0 and cleared when
	 * the reward list is opened.
	 */
	private ScaleAnimation showRewardAnim = new ScaleAnimation(1, 1.2f, 1, 1.2f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	ProgressDialog pd;
	/**
	 * is2back is true for 2500 ms after the first back press, and gpsOpen holds the last result of
	 * isGpsOpen.
	 */
	boolean is2back = false,gpsOpen = false;
	/**
	 * SingleReward and RewardMsgCount are read from the launching intent's extras, and
	 * currentPointId is restored from the saved game before resuming it.
	 */
	int sendLocationTime = 300,SingleReward = 0,RewardMsgCount = 0,currentPointId = 0;
	/**
	 * Stays null until the first usable location fix; btnFriends refuses to open the discover
	 * screen while it is null.
	 */
	LatLng latlng = null;
	DBFriendMsgHelper helper = new DBFriendMsgHelper(this);
	RankFriendsAdapter adapter;
	/**
	 * Rows behind the rank list, reused by onItemClick by position; ItemAddTask and
	 * LoadFieldsAsyncTask also assign their server results to this same field.
	 */
	List<Map<String, Object>> list;
	ListView lvRank;
	SQLiteDatabase db;
	SharedPreferences preference;
	GameDataSave savedGame;
	GridView loginGridView;
	AlertDialog myDialog;
	private PopupWindow pw;
	RelativeLayout loginLayout;
	LoginAdapter loginAdapter;
	List<String> loginList;
	/**
	 * Fifteen labels for the sign-in reward grid, copied into loginList in onCreate; every third
	 * entry is a diamond reward and the rest are gold coin rewards.
	 */
	String[] logins = { "500金币", "1000金币", "20钻石", "1500金币", "2000金币",
			"30钻石", "2500金币", "3000金币", "40钻石", "3500金币", "4000金币", "50钻石",
			"4500金币", "5000金币", "60钻石" };
	/**
	 * Default level length of 3000, replaced by the saved value when a game in mode 1 or 3 is
	 * resumed.
	 */
	private int Level_Length = 3000;
	/**
	 * Only the first fix of GPS or network type is used: it sets latlng, stores it on the
	 * application and uploads it, then firstLocate turns false, so later callbacks from the 3000
	 * ms scan do nothing.
	 */
	private BDLocationListener listener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			if (firstLocate && (location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation)) {
				latlng = new LatLng(location.getLatitude(),
						location.getLongitude());
				myApp.setLatLng(latlng);
				myApp.setLocation(location);
				sendLatLng(latlng);
				firstLocate = false;
			}
		}
	};
	private boolean result = false;
	/**
	 * Runs on the main thread with the Boolean posted by sendLatLng's worker thread; on false it
	 * schedules another upload of the current latlng 3000 ms later, so uploads repeat until one
	 * succeeds or onDestroy removes pending callbacks.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// This local shadows the result field; msg.obj is always the Boolean set in
			// sendLatLng.
			boolean result = (Boolean) msg.obj;
			if (!result) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						sendLatLng(latlng);
					}
				}, 3000);
			}
		}
	};
	/**
	 * querySign selects between querying and claiming the sign reward in QueryGetSignTask, and
	 * onCreate sets it to false, so the popup button claims the reward.
	 */
	private boolean querySign = true,firstLocate = true,sendLocation = false,loadFields = true;
	private Integer amount = 0;
	/**
	 * GoldCoinsOrDiamonds is 1 for gold and 2 for diamonds; goldsDiamonds is the balance before
	 * the count-up, and addTimes counts the steps already shown.
	 */
	private int GoldCoinsOrDiamonds = 1,addTimes = 0,goldsDiamonds = 0;
	LocationClient client;
	private GeoCoder geoCoder ;
	private String city = null;
	private List<Point> points = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		myApp = (MyApplication) getApplication();
		// Without a current user the activity shows a toast, finishes and restarts GuardActivity,
		// so everything below assumes the user is present.
		if(myApp.getCurrentUser() != null){
			anim1.setDuration(200);
			anim2.setDuration(200);
			// The 200 ms offset makes the shrink start only after the grow has ended, so the two
			// play one after the other inside the set.
			anim2.setStartOffset(200);
			showAnim.addAnimation(anim1);
			showAnim.addAnimation(anim2);

			showRewardAnim.setDuration(500);
			showRewardAnim.setRepeatCount(Animation.INFINITE);

			pd = new LoadingDialog(this);
			geoCoder = GeoCoder.newInstance();
			// Registering this activity routes reverse geocode results to
			// onGetReverseGeoCodeResult, which starts the field loading chain.
			geoCoder.setOnGetGeoCodeResultListener(this);
			textPower = (TextView) findViewById(R.id.textPower);
			fm = (GoldDiamondFragment) getFragmentManager().findFragmentById(R.id.id_fragment_title);
			people = (ImageView) this.findViewById(R.id.people);
			btnQrScan = (Button) this.findViewById(R.id.btnQrScan);
			btnReward = (Button) this.findViewById(R.id.btnReward);
			btnOpenPetInfo = (ImageView) this.findViewById(R.id.btnOpenPetInfo);


			TouchAnimation.setOnTouchAnim(people, 200);
			client = new LocationClient(this);
			client.registerLocationListener(listener);
			LocationClientOption option = new LocationClientOption();
			option.setAddrType("all");//返回的定位结果包含地址信息
			option.setOpenGps(false);// 定位时不打开GPS
			option.setLocationMode(LocationMode.Hight_Accuracy);// 设置定位模式
			option.setCoorType("bd09ll");// 设置返回经纬度坐标类型
			// The client keeps reporting every 3000 ms, but the listener acts only on the first
			// usable fix.
			option.setScanSpan(3000);// 设置发起定位请求的间隔时间为3000ms
			client.setLocOption(option);
			client.start();

			lvRank = (ListView) findViewById(R.id.lvRank);
			loginList = new ArrayList<String>();
			for (int i = 0; i < logins.length; i++) {
				loginList.add(logins[i]);
			}

			people.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this,UseredinforActivity.class);
					startActivity(intent);
				}
			});

			// 二维码扫描.
			btnQrScan.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
					startActivity(intent);
				}
			});

			// 打开未领取的奖励列表.
			btnReward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// RewardMsgCount comes from the intent extras, so the reward list opens only
					// when the caller reported unclaimed rewards.
					if(RewardMsgCount > 0){
						Intent intent = new Intent(MainActivity.this, RewardActivity.class);
						startActivity(intent);
						btnReward.clearAnimation();
					}else{
						MyToast.showToast(MainActivity.this, 1000, "暂时无奖励可领取哦!");
					}
				}
			});

			list = new ArrayList<Map<String,Object>>();
			adapter = new RankFriendsAdapter(this);
			lvRank.setAdapter(adapter);
			db = helper.getReadableDatabase();
			// Ranks are numbered from 1 in cursor order, so rows with Scores 900, 500 and 120 get
			// ranks 1, 2 and 3; list and adapter are filled in the same order, which lets
			// onItemClick index list by position.
			Cursor cursor = db.rawQuery("select * from FriendsMsg order by Scores Desc", null);
			int rank = 1;
			if(cursor.moveToFirst()){
				do {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("Rank", rank);
					item.put("UserID", cursor.getString(cursor.getColumnIndex("UserID")));
					item.put("NickName", cursor.getString(cursor.getColumnIndex("NickName")));
					item.put("Scores", cursor.getString(cursor.getColumnIndex("Scores")));
					item.put("Lengths", cursor.getString(cursor.getColumnIndex("Lengths")));
					item.put("PersonId", cursor.getString(cursor.getColumnIndex("PersonId")));
					item.put("PersonLevel", cursor.getString(cursor.getColumnIndex("PersonLevel")));
					item.put("Sex", cursor.getString(cursor.getColumnIndex("Sex")));
					item.put("HeadImgUrl", cursor.getString(cursor.getColumnIndex("HeadImgUrl")));
					adapter.addItem(item);
					list.add(item);
					adapter.notifyDataSetChanged();
					rank++;
				} while (cursor.moveToNext());
				db.close();
			}else{
				// An empty cached table means no ranking has been stored yet, so it is downloaded
				// instead.
				new ItemAddTask().execute();
			}

			lvRank.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					Intent it = new Intent(MainActivity.this, UserInfoActivity.class);
					Bundle bundle = new Bundle();
					// When list is empty the profile screen opens with an empty bundle.
					if(!list.isEmpty()){
						// Cursor values were stored as strings and are parsed back here; a
						// non-numeric UserID, Sex, PersonId or PersonLevel throws
						// NumberFormatException.
						int UserID = Integer.parseInt(list.get(position).get("UserID").toString());
						String NickName =list.get(position).get("NickName").toString();
						String HeadImgUrl = list.get(position).get("HeadImgUrl").toString();
						Integer Sex =Integer.parseInt(list.get(position).get("Sex").toString());
						Integer PersonId =Integer.parseInt(list.get(position).get("PersonId").toString());
						Integer PersonLevel =Integer.parseInt(list.get(position).get("PersonLevel").toString());
						bundle.putInt("flag", 1);
						bundle.putInt("UserID", UserID);
						bundle.putString("NickName",NickName);
						bundle.putInt("Sex",Sex);
						bundle.putInt("PersonId",PersonId);
						bundle.putInt("PersonLevel",PersonLevel);
						bundle.putString("HeadImgUrl", HeadImgUrl);
					}
					it.putExtras(bundle);
					MainActivity.this.startActivity(it);
				}
			});
		}else{
			MyToast.showToast(this, 2000, "您的应用已经被\n后台进程杀掉\n正在重启中...");
			finish();
			Intent intent = new Intent(this, GuardActivity.class);
			startActivity(intent);
			return;
		}
		setViewOnTouchAnim();
		showLastGame(); //检测上次游戏是否已经完成.
		querySign = false;
		// Missing extras fall back to an empty bundle, so both counts default to 0.
		Bundle bundle = this.getIntent().getExtras() != null ? this.getIntent().getExtras() : new Bundle();
		SingleReward = bundle.getInt("SingleReward",0);
		RewardMsgCount = bundle.getInt("RewardMsgCount",0);
		if(SingleReward > 0){
			// A PopupWindow cannot be shown before the activity window is attached, so the popup
			// is built and shown 800 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The same adapter is rebuilt with true after a successful claim in
					// QueryGetSignTask.
					loginAdapter = new LoginAdapter(MainActivity.this, loginList, SingleReward,false);
					loginLayout = (RelativeLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_login_sign, null);
					loginGridView = (GridView) loginLayout.findViewById(R.id.loginGridView);
					loginGridView.setAdapter(loginAdapter);
					Button getSign = (Button) loginLayout.findViewById(R.id.receiveLoginAward);
					TouchAnimation.setOnTouchAnim(getSign, 200);
					getSign.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Because querySign is already false here, this task claims the reward
							// through GetSignReward.
							new QueryGetSignTask().execute();
						}
					});
					// Full-screen and focusable, so it takes input while open.
					pw = new PopupWindow(loginLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
					pw.setOutsideTouchable(true);
					//这三句非常重要,点击外面的区域可关闭PopupWindow
					pw.setBackgroundDrawable(new BitmapDrawable());
					pw.showAtLocation(loginLayout, Gravity.CENTER, 0, 0);
				}
			}, 800);
		}
		if(RewardMsgCount > 0){
			btnReward.startAnimation(showRewardAnim);
		}
	}

	/**
	 * Runs when the saved game is not marked as over, and asks twice before dropping it: "是"
	 * resumes at once; "否" opens a second dialog where "不继续" deletes the saved data and "继续"
	 * resumes. Both dialogs are non-cancelable, so a choice is required. Resuming needs at least
	 * one power point and restores currentPointId and FieldID before calling GotoLastGame. A
	 * finished game's data is deleted immediately.
	 */
	private void showLastGame() {
		savedGame = new GameDataSave(this);
		if (!savedGame.getIsGameOver()) {
			final int GameMode = savedGame.getGameMode();
			new AlertDialog.Builder(this).setTitle("警告").setMessage("您上次游戏未结束，是否继续上次游戏？")
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (myApp.getUserStatic().getPowers() > 0) {
						currentPointId = savedGame.getCurrentPointId();
						FieldID = savedGame.getFieldId();
						GotoLastGame(GameMode);
					} else {
						MyToast.showToast(MainActivity.this, 1000,"您的体力不足，请先购买体力...");
					}
				}
			}).setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AlertDialog.Builder(MainActivity.this).setTitle("再次警告").setMessage("您确定不继续不上游戏?")
					.setPositiveButton("不继续", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							savedGame.deleteGameData();
						}
					}).setNegativeButton("继续", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							if (myApp.getUserStatic().getPowers() > 0) {
								currentPointId = savedGame.getCurrentPointId();
								FieldID = savedGame.getFieldId();
								GotoLastGame(GameMode);
							} else {
								MyToast.showToast(MainActivity.this, 1000,"您的体力不足，请先购买体力...");
							}
						}
					}).setCancelable(false).show();
				}
			}).setCancelable(false).show();
			db.close();
		}else{
			savedGame.deleteGameData();
		}
	}

	/**
	 * Rebuilds the application's points, field and run from GameDataSave, then opens the screen
	 * for the saved mode: 0 school run, 1 normal run, 2 game race, 3 YuePao. For example, mode 1
	 * with a saved level length of 5000 sets the run's Level_Length to 5000 and passes it as the
	 * Level_Length extra to RunningGameActivity. Any other mode only sets the points and field.
	 */
	public void GotoLastGame(int GameMode) {
		points = new GameDataSave(this).getGamePoints(currentPointId);
		myApp.setPoints(points);
		Field field = new Field();
		field.setFieldId(FieldID);
		myApp.setField(field);
		Run run = new Run();
		run.setStartTime(savedGame.getStartTime());
		switch (GameMode) {
			case 0:// 校园跑
				run.setRunMode("IsSchool");
				myApp.setRun(run);
				Intent intent = new Intent(this,SchoolRunningActivity.class);
				startActivity(intent);
				break;
			case 1:// 普通跑
				run.setRunMode("Running");
				run.setfUserId(savedGame.getfUserId());
				Level_Length = new GameDataSave(this).getLevelLength();
				run.setLevel_Length(Level_Length);
				myApp.setAddLife(savedGame.getAddLife());
				myApp.setRun(run);
				Intent intent1 = new Intent(this,RunningGameActivity.class);
				intent1.putExtra("Level_Length", Level_Length);
				startActivity(intent1);
				break;
			case 2:// 游戏跑
				run.setRunMode("GameRace");
				myApp.setRun(run);
				Intent intent2 = new Intent(this,GameRaceActivity.class);
				startActivity(intent2);
				break;
			case 3:// 悦跑
				run.setRunMode("YuePao");
				preference = getSharedPreferences("YuePao", MODE_PRIVATE);
				// YPID comes from the "YuePao" preferences and is an empty string when it was
				// never stored.
				final String YPID = preference.getString("YPID", "");
				run.setYPID(YPID);
				Level_Length = new GameDataSave(this).getLevelLength();
				run.setLevel_Length(Level_Length);
				myApp.setRun(run);
				Intent intent3 = new Intent(this,RunningGameActivity.class);
				startActivity(intent3);
				break;
			default:
				break;
		}
	}

	private void getRun() {
		new Run();
	}

	/**
	 * Gives the seven toolbar buttons a 100 ms touch animation; the avatar in onCreate uses 200
	 * ms.
	 */
	public void setViewOnTouchAnim() {
		TouchAnimation.setOnTouchAnim(findViewById(R.id.btnQrScan), 100);
		TouchAnimation.setOnTouchAnim(findViewById(R.id.btnReward), 100);
		TouchAnimation.setOnTouchAnim(findViewById(R.id.btnAddPower), 100);
		TouchAnimation.setOnTouchAnim(findViewById(R.id.btnSwitchPet), 100);
		TouchAnimation.setOnTouchAnim(findViewById(R.id.btnConfig), 100);
		TouchAnimation.setOnTouchAnim(findViewById(R.id.btnStartFreeGame), 100);
		TouchAnimation.setOnTouchAnim(findViewById(R.id.btnIpkGroup), 100);
	}

	/**
	 * Clears list and the adapter, then reloads every cached friend row ordered by Scores
	 * descending and renumbers ranks from 1. It is called from onRestart, so rows written while
	 * the activity was stopped appear when the user returns.
	 */
	private void updateFriendsRank(){
		if(!list.isEmpty()){
			list.clear();   //清空之前的数据重新更新
		}
		adapter.clearAdapter();
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from FriendsMsg order by Scores DESC", null);
		int rank = 1;
		if(cursor.moveToFirst()){
			do {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("Rank", rank);
				item.put("UserID", cursor.getString(cursor.getColumnIndex("UserID")));
				item.put("NickName", cursor.getString(cursor.getColumnIndex("NickName")));
				item.put("Scores", cursor.getString(cursor.getColumnIndex("Scores")));
				item.put("Lengths", cursor.getString(cursor.getColumnIndex("Lengths")));
				item.put("PersonId", cursor.getString(cursor.getColumnIndex("PersonId")));
				item.put("PersonLevel", cursor.getString(cursor.getColumnIndex("PersonLevel")));
				item.put("Sex", cursor.getString(cursor.getColumnIndex("Sex")));
				item.put("HeadImgUrl", cursor.getString(cursor.getColumnIndex("HeadImgUrl")));
				list.add(item);
				adapter.addItem(item);
				adapter.notifyDataSetChanged();
				rank++;
			} while (cursor.moveToNext());
		}
		db.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(myApp.getUserStatic() != null){
			int PersonIndex = myApp.getUserStatic().getPersonId() - 1;
			btnOpenPetInfo.setImageResource(MyApplication.personImgArr[PersonIndex]);
			textPower.setText(myApp.getUserStatic().getPowers() + "");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		updateFriendsRank();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// geoCoder is created in the same branch as client, so one null check guards both.
		if (client != null) {
			client.stop();
			geoCoder.destroy();
		}
		// Removes any pending location upload retry, so none runs after destruction.
		handler.removeCallbacksAndMessages(null);
	}
	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
	}
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null||result.getAddressDetail()==null) {
			return;
		}
		city=result.getAddressDetail().city;
		pd.dismiss();
		latlng = myApp.getLatLng();
		new LoadFieldsAsyncTask().execute();
	}
	// 经纬度传到服务器
	public void sendLatLng(final LatLng latlng){
		result = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpManager hm = myApp.getHttpManager();
				result = hm.SetLastLatLngByField(myApp.getUserID(), 0 ,latlng.latitude, latlng.longitude);
				Message msg = new Message();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}



	/**
	 * Sets gpsOpen synchronously. When GPS is off it shows a dialog built from my_alertdialog,
	 * with the two-button row visible and the one-button row hidden; confirm opens the system
	 * location settings, and cancel only closes the dialog.
	 */
	public void isGpsOpen(){
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS模块是否开启，如果没有则提示进入设置界面开启
		gpsOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsOpen) {
			myDialog = new AlertDialog.Builder(this).create();
			myDialog.show();
			myDialog.setCanceledOnTouchOutside(false);
			myDialog.getWindow().setContentView(R.layout.my_alertdialog);
			myDialog.getWindow().findViewById(R.id.myDialog2btn).setVisibility(View.VISIBLE);
			myDialog.getWindow().findViewById(R.id.myDialog1btn).setVisibility(View.INVISIBLE);
			((TextView)myDialog.getWindow().findViewById(R.id.myDialogMsg)).setText("您未开启GPS定位，无法进入游戏，请先进入GPS设置界面开启GPS!");
			myDialog.getWindow().findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			myDialog.getWindow().findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Handler for a layout onClick attribute; only btnStartFreeGame is handled. With GPS off, the
	 * settings dialog appears and nothing starts; otherwise at least one power point is needed to
	 * start a run.
	 */
	public void btnStartGameHandle(View v) {
		isGpsOpen();
		if(gpsOpen){
			switch (v.getId()) {
				case R.id.btnStartFreeGame:
					//判断体力是否足够，体力足够就继续游戏
					if (myApp.getUserStatic().getPowers()>=1) {
						StartRun();
					}else{
						MyToast.showToast(MainActivity.this, 1000, "体力不足，您可先购买体力再进行游戏!");
					}
					break;
			}
		}
	}

	public void btnIpkGroupHandle(View v) {
		Intent intent = new Intent(this, IpkHomePage.class);
		startActivity(intent);
	}

	/**
	 * The pet, person, config, event and task screens below all open with request code 1 and an
	 * empty bundle; btnFriends uses 2.
	 */
	public void btnOpenPetInfoHandle(View v) {
		Intent it = new Intent(this, PetListActivity.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		startActivityForResult(it, 1);
	}
	public void btnSwitchPetHandle(View v) {
		Intent it = new Intent(this, PetListActivity.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		startActivityForResult(it, 1);
	}
	public void btnOpenPersonInfoHandle(View v) {
		Intent it = new Intent(this, PersonListActivity.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		startActivityForResult(it, 1);
	}
	public void btnSwitchPersonHandle(View v) {
		Intent it = new Intent(this, PersonListActivity.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		startActivityForResult(it, 1);
	}
	public void btnAddPowerHandle(View v) {
		Intent it = new Intent(this, PowerActivity.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		// The "add" extra of 1 is the only parameter that distinguishes this launch of
		// PowerActivity.
		it.putExtra("add", 1);//传递参数
		startActivityForResult(it, 1);
	}
	public void btnOpenEventHandle(View v) {
		Intent it =new Intent(this, EventListActivity.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		startActivityForResult(it, 1);
	}
	public void btnOpenTaskHandle(View v) {

		Intent it =new Intent(this, TaskListActivity.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		startActivityForResult(it, 1);
	}
	public void btnLogin(View v) {
		v.startAnimation(showAnim);
	}


	/** 判断SD卡是否存在 */
	public boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	public void btnConfigHandle(View v) {
		Intent it = new Intent(this, ConfigActivity.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		startActivityForResult(it, 1);
	}
	public void btnFriends(View v) {
		if(latlng != null){
			Intent it = new Intent(this, DiscoverActivity.class);
			startActivityForResult(it, 2);
		}else{
			MyToast.showToast(this, 1000, "您尚未定位成功，请重试...");
		}
	}

	/** 保存方法 */
	public void saveBitmapToSD(String ImageName, Bitmap bitmap) {
		if(hasSDCard()){
			String SDPath = Environment.getExternalStorageDirectory().getPath();
			File folder = new File(SDPath + "/qmpb/UserHeadImage/");
			if (!folder.exists()){
				// 创建目录
				folder.mkdirs();
			}
			String headImagePath = SDPath + "/qmpb/UserHeadImage/" + ImageName;
			File file = new File(headImagePath);
			try {
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
				fOut.flush();
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			MyToast.showToast(this, 1000, "手机没有SD卡，头像无法保存到本地！");
		}

	}
	/**
	 * Blocking network call, which Android forbids on the main thread. It uses a GET with a 5 s
	 * connect timeout and decodes the body only on HTTP 200; on an IOException or another status
	 * it returns null, otherwise a bitmap with corner radius 80.
	 */
	public Bitmap downLoadImg(String surl) {
		Bitmap head = null;
		try {
			URL url = new URL(surl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);// 设置超时
			conn.connect();
			InputStream is = conn.getInputStream();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				head = BitmapFactory.decodeStream(is);
			}
			is.close();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (head != null) {
			head = CreateRoundCornerImage.getRoundedCornerBitmap(this, head, 80);
		}
		return head;
	}

	/**
	 * Replaces any previous run on the application with a fresh "Running" run before opening mode
	 * selection, so the next screen starts from a clean Run.
	 */
	public void StartRun() {
		Intent it = new Intent(this, RunningGameModeActivity.class);
		Run run = new Run();
		run.setRunMode("Running");
		myApp.setRun(run);
		startActivity(it);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!is2back) {
				is2back = true;
				MyToast.showToast(this, 2500, "再按一次退出游戏！");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						is2back = false;
					}
				}, 2500);
			} else {
				MyToast.dimiss(MainActivity.this);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	// 二次登陆领奖励时，金币和钻石累加动画
	public class AddGoldsDiamonds extends AsyncTask<Object, Object, Object> {
		@Override
		protected Void doInBackground(Object... params) {
			if(GoldCoinsOrDiamonds == 2){
				goldsDiamonds = myApp.getUserStatic().getDiamonds();
			}else{
				goldsDiamonds = myApp.getUserStatic().getGoldCoins();
			}
			while(addTimes < amount){
				SystemClock.sleep(1500/amount);
				addTimes++;
				publishProgress(0);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			// Runs on the main thread after each step and writes base + addTimes, e.g. 2000 + 37 =
			// 2037 gold while counting up by 500.
			if(GoldCoinsOrDiamonds == 2){
				myApp.getUserStatic().setDiamonds(goldsDiamonds + addTimes);
				fm.InitData();
			}else{
				myApp.getUserStatic().setGoldCoins(goldsDiamonds + addTimes);
				fm.InitData();
			}
		}
	}

	// 获取好友跑步排名
	class ItemAddTask extends AsyncTask<Object, Map<String, Object>, Object> {
		Bitmap userHeadBitmap;
		@Override
		protected void onPreExecute() {
			pd.show();
		}
		@Override
		protected Object doInBackground(Object... params) {
			HttpManager hm = myApp.getHttpManager();
			list = hm.getFriendRankings();
			String sql;
			if (list != null) {
				int i = 0;
				userHeadBitmap = null;
				helper = new DBFriendMsgHelper(MainActivity.this);
				db = helper.getWritableDatabase();
				// Deletes every cached row first, so the table mirrors only the latest server
				// response.
				sql = "delete from FriendsMsg";
				db.execSQL(sql);
				db = helper.getWritableDatabase();
				for (Map<String, Object> map : list) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("Rank", map.get("Rank"));
					item.put("NickName", map.get("NickName"));
					item.put("Scores", map.get("Scores"));
					item.put("PersonId", map.get("PersonId"));
					item.put("HeadImgUrl", map.get("HeadImgUrl"));
					
					if(i != 0){
						//将图片保存在sd卡
						saveBitmapToSD(map.get("UserID") + ".png", userHeadBitmap);
					}
					//将用户信息保存数据库
					ContentValues cv = new ContentValues();
					// Each map must carry all of these keys; a missing key throws
					// NullPointerException, and a non-numeric value throws NumberFormatException,
					// which ends the task.
					cv.put("UserID",Integer.parseInt(map.get("UserID").toString()));
					cv.put("NickName",map.get("NickName").toString());
					cv.put("Sex",Integer.parseInt(map.get("Sex").toString()));
					cv.put("PersonId",Integer.parseInt(map.get("PersonId").toString()));
					cv.put("PersonLevel",Integer.parseInt(map.get("PersonLevel").toString()));
					cv.put("Scores",Integer.parseInt(map.get("Scores").toString()));
					cv.put("Lengths",Integer.parseInt(map.get("Lengths").toString()));
					cv.put("Lifes",Integer.parseInt(map.get("Lifes").toString()));
					cv.put("HeadImgUrl", map.get("HeadImgUrl").toString());
					db.insert("FriendsMsg", null, cv);
					item.put("image", userHeadBitmap);
					// Delivered to onProgressUpdate on the main thread, because the adapter may
					// only be changed there.
					publishProgress(item);
				}
				db.close();
			}
			return null;
		}
		@Override
		public void onProgressUpdate(Map<String, Object>... value) {
			for (Map<String, Object> item : value) {
				adapter.addItem(item);
				adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected void onPostExecute(Object result) {
			setProgressBarIndeterminateVisibility(false);
			pd.dismiss();
			// A null list means the download failed. Retry starts a new task, since an AsyncTask
			// instance can run only once.
			if(list == null){
				new AlertDialog.Builder(MainActivity.this)
				.setMessage("网络连接不佳，请重试...")
				.setPositiveButton("重  试",new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								new ItemAddTask().execute();
							}
						})
				.show();
			}
		}
	}

	// 加载周边可玩的场地详细数据
	public class LoadFieldsAsyncTask extends AsyncTask<Object, Map<String, Object>, Object> {
		SQLiteDatabase db;
		@Override
		protected void onPreExecute() {
			// Dismissing before showing leaves at most one dialog visible when this task follows
			// another one.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			pd.show();
		}
		@Override
		protected Object doInBackground(Object... params) {
			HttpManager hm = myApp.getHttpManager();
			// Without a city or location the request is skipped and list keeps whatever it held
			// before.
			if (city != null && !city.equals("") && latlng!=null) {
				list = hm.getLatLngFields(city, latlng);
			}
			String sql;
			if (list == null || list.isEmpty()) {

			} else {
				dbHelper = new DBFieldsHelper(MainActivity.this);
				db = dbHelper.getWritableDatabase();
				sql = "delete from Fields";
				db.execSQL(sql);
				db = dbHelper.getWritableDatabase();
				for (Map<String, Object> map : list) {
					// The row whose ID is "1" supplies the FieldID, FieldVersion and FieldName
					// used by PointsTask.
					if(map.get("ID").toString().equals("1")){
						FieldID = Integer.parseInt(map.get("FieldId").toString());
						FieldVersion = map.get("FieldVersion").toString();
						FieldName = map.get("FieldName").toString();
					}
					ContentValues cv = new ContentValues();
					cv.put("ID", map.get("ID").toString());
					cv.put("FieldID", map.get("FieldId").toString());
					cv.put("FieldVersion", map.get("FieldVersion").toString());
					cv.put("FieldName", map.get("FieldName").toString());
					cv.put("Lat", map.get("Lat").toString());
					cv.put("Lng", map.get("Lng").toString());
					cv.put("City", map.get("City").toString());
					cv.put("Distance2LonLat", map.get("Distance2LonLat").toString());
					db.insert("Fields", null, cv);
				}
				db.close();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			if (list == null) {
				pd.dismiss();
				MyToast.showToast(MainActivity.this, 1000, "请求失败，请重试...");
			} else {
				// An empty result means no field nearby, so a free run starts with field id 0;
				// otherwise loading continues with the points of FieldID.
				if(list.isEmpty()){
					pd.dismiss();
					Field field = new Field();
					field.setFieldId(0);
					myApp.setField(field);
					StartRun();
				}else{
					loadFields = false;
					myApp.setLoadFields(false);
					new PointsTask().execute();
				}
			}
		}
	}

	// 获取Field的点位信息.
	private Integer FieldID = 0;
	private String FieldName = "";
	private String FieldVersion = null;
	private int ID = 1;
	SQLiteOpenHelper dbHelper;
	public class PointsTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected void onPreExecute() {
			if (!pd.isShowing()) {
				pd.dismiss();
			}
			pd.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			points = new ArrayList<Point>();
			db = new DBPointsHelper(MainActivity.this).getWritableDatabase();
			Cursor versionCursor = db.rawQuery("select FieldVersion,PointNo,Lat,Lng from Points where FieldID="+ String.valueOf(FieldID), null);
			// Cached points are used only when the first cached row's version equals FieldVersion:
			// cached "3" with current "4" refetches. A null FieldVersion never matches, so it
			// always refetches.
			if (versionCursor.moveToFirst() && versionCursor.getString(0).equals(FieldVersion)) {
				do {
					final Point point = new Point();
					point.setPointNo(versionCursor.getString(1));
					// Lat and Lng are stored as text, so they are parsed back to double here.
					point.setLat(Double.parseDouble(versionCursor.getString(2)));
					point.setLng(Double.parseDouble(versionCursor.getString(3)));
					points.add(point);
				} while (versionCursor.moveToNext());
			} else {
				points = myApp.getHttpManager().getPoints(FieldID);
				if (points == null || points.isEmpty()) {

				} else {
					// Old rows are deleted only for this field, and only when the server returned
					// points, so a failed fetch keeps the previous cache.
					db.delete("Points", "FieldID=?", new String[] { String.valueOf(FieldID) });
					for (Point point : points) {
						ContentValues cv = new ContentValues();
						cv.put("FieldID", point.getFieldId());
						cv.put("FieldVersion", FieldVersion);
						cv.put("FieldName", FieldName);
						cv.put("PointId", point.getPointId());
						cv.put("PointNo", point.getPointNo());
						cv.put("Lat", point.getLat().toString());
						cv.put("Lng", point.getLng().toString());
						db.insert("Points", null, cv);
					}
				}
			}
			db.close();
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			pd.dismiss();
			if (points == null) {
				MyToast.showToast(MainActivity.this, 1000, "请求失败，请重试...");
			} else {
				// Like an empty field list, an empty point list falls back to a free run with
				// field id 0.
				if(points.isEmpty()){
					Field field = new Field();
					field.setFieldId(0);
					myApp.setField(field);
					StartRun();
				}else{
					myApp.setPoints(points);
					Field field = new Field();
					field.setFieldId(FieldID);
					myApp.setField(field);
					StartRun();
				}
			}
		}
	}

	//二次登陆领取奖励
	public class QueryGetSignTask extends AsyncTask<Object, Object, Object> {
		String content;
		@Override
		protected void onPreExecute() {
			content = null;
			pd.show();
		}
		@Override
		protected Void doInBackground(Object... params) {
			HttpManager hm = myApp.getHttpManager();
			if(querySign){
				content = hm.QuerySignReward();
			}else{
				content = hm.GetSignReward();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			if(pd != null && pd.isShowing()){
				pd.dismiss();
			}
			if(content == null){
				MyToast.showToast(MainActivity.this, 2000, "请求失败，请重试...");
			}else if(content != null && !querySign){
				try {
					JSONObject json = new JSONObject(content);
					boolean Success = json.getBoolean("Success");
					if(Success){
						loginAdapter = new LoginAdapter(MainActivity.this,loginList, SingleReward, true);
						loginGridView.setAdapter(loginAdapter);
						JSONObject DataJson = json.getJSONObject("Data");
						int golds = DataJson.getInt("GoldCoins");
						int Diamonds = DataJson.getInt("Diamonds");
						// The returned totals are compared with the current balances, and gold
						// wins if both grew: GoldCoins 2500 against 2000 gives GoldCoinsOrDiamonds
						// 1 and amount 500. If neither grew, amount keeps its earlier value.
						if (golds > myApp.getUserStatic().getGoldCoins()) {
							GoldCoinsOrDiamonds = 1;
							amount = golds - myApp.getUserStatic().getGoldCoins();
						}else if(Diamonds > myApp.getUserStatic().getDiamonds()){
							GoldCoinsOrDiamonds = 2;
							amount = Diamonds - myApp.getUserStatic().getDiamonds();
						}
						new Handler().postDelayed(
								new Runnable() {
									@Override
									public void run() {
										pw.dismiss();
										// After 1600 ms the popup closes and the count-up starts.
										// executeOnExecutor with its own thread pool keeps it from
										// queueing behind other AsyncTasks on the default serial
										// executor.
										new AddGoldsDiamonds().executeOnExecutor(Executors.newCachedThreadPool(),0);
									}
								}, 1600);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					MyToast.showToast(MainActivity.this, 1000, "数据解析出错，请重试...");
				}
			}
		}
	}
}
