/*
 * Shows one hunt game's details, its QR code and the player's join state, and lets the player
 * join, start the race or view rankings. init draws the QR code and starts getHuntInfoTask, which
 * fetches the game info, the player's status and the route points. The status sets join_game,
 * which StartGame branches on. JoinHuntGameTask sends the typed check code, saves the join and the
 * route to local SQLite tables, and sets join_game to 1. Both tasks build list by ordering points
 * by OrderId, and StartGame hands list to the application before opening GameRaceActivity.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.callaren.ipk.DBHuntGameHelper;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MakeQrCode;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.Point;
import com.callaren.ipk.model.Run;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuntGameActivity extends Activity {

	private ImageView gameQrcode;
	private EditText gameKey;
	private TextView gameName;
	private TextView gameDate;
	private TextView gameCreater;
	private TextView gamePCount;
	private TextView gameIntroduction;
	private Button gameStart;
	private Button gamed_infomation;

	private String GameId;
	private String GameName;
	private String GameDate;
	private int GamePCount;
	private String GameKey;
	private String GameCreater;
	private String GameIntroduction;

	private MyApplication myApp;
	private LoadingDialog pd;
	private AlertDialog myDialog;
	private DBHuntGameHelper helper;
	private SQLiteDatabase db;

	/**
	 * Join state that StartGame reads: 0 makes it try to join, 1 makes it start the race, and 2
	 * (set for NoGame or Finished) matches neither branch, so a tap does nothing.
	 */
	private int join_game = 0;
	/**
	 * Code typed by the player and sent by JoinHuntGameTask; it stays "" when the key field is
	 * never shown.
	 */
	private String ChekCodeInput = "";
	private String Status = "";
	/**
	 * Route points sorted by OrderId and handed to myApp.setPoints; it stays null until the status
	 * is Join or a join succeeds.
	 */
	private List<Point> list = null;
	private Button huntgame_back;
	private String GameQrCode;
	private List<Map<String, Object>> rankingList;
	/**
	 * Raw route from the server, shared by both tasks; the sorting loops remove each matched point
	 * from it, so it is no longer the full route after sorting.
	 */
	private List<Point> points;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) this.getApplication();
		setContentView(R.layout.activity_hunt_game_msg);
		init();
	}

	public void init() {
		GameId = getIntent().getStringExtra("GameId");
		pd = new LoadingDialog(this);

		gameQrcode = (ImageView) findViewById(R.id.game_qrcode);
		gameKey = (EditText) findViewById(R.id.game_key);
		gameName = (TextView) findViewById(R.id.game_name);
		gameDate = (TextView) findViewById(R.id.game_date);
		gameCreater = (TextView) findViewById(R.id.game_creater);
		gamePCount = (TextView) findViewById(R.id.game_PCount);
		gameIntroduction = (TextView) findViewById(R.id.game_introduction);

		gameStart = (Button) findViewById(R.id.game_start);
		gamed_infomation = (Button) findViewById(R.id.gamed_infomation);
		huntgame_back = (Button) findViewById(R.id.huntgame_back);

		TouchAnimation.setOnTouchAnim(gameStart, 200);
		TouchAnimation.setOnTouchAnim(gamed_infomation, 200);
		TouchAnimation.setOnTouchAnim(huntgame_back, 200);

		try {
			// scanUrl is used as a format string filled with the kind "Game" and the game id, and
			// it is encoded as a 300-pixel QR bitmap. If encoding fails the error is only logged
			// and the image stays empty.
			GameQrCode = String.format(myApp.scanUrl, "Game", GameId);
			Bitmap qrBM = MakeQrCode.createQRCode(GameQrCode, 300);
			gameQrcode.setImageBitmap(qrBM);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		// Started after every view is looked up, because onPostExecute writes into those views.
		new getHuntInfoTask().execute();

	}

	// 定位判断，gps是否开启

	public boolean isGpsOpen() {
		// Returns false when the GPS provider is disabled and also shows a dialog; the caller must
		// check the result before entering the game.
		boolean flag = true;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
			flag = false;

			myDialog = new AlertDialog.Builder(this).create();
			myDialog.show();
			myDialog.setCanceledOnTouchOutside(false);
			myDialog.getWindow().setContentView(R.layout.my_alertdialog);
			// The shared dialog layout is switched to its two-button row. Confirm opens the system
			// location settings and cancel only closes the dialog.
			myDialog.getWindow().findViewById(R.id.myDialog2btn)
					.setVisibility(View.VISIBLE);
			myDialog.getWindow().findViewById(R.id.myDialog1btn)
					.setVisibility(View.INVISIBLE);
			TextView text = (TextView) myDialog.getWindow().findViewById(
					R.id.myDialogMsg);
			text.setText("您未开启GPS定位，无法进入游戏，请先进入GPS设置界面开启GPS!");

			myDialog.getWindow().findViewById(R.id.confirm)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							myDialog.dismiss();
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
			myDialog.getWindow().findViewById(R.id.cancel)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							myDialog.dismiss();
						}
					});

		}

		return flag;
	}

	// 加入后，可点击开始游戏进入活动界面和巡护游戏界面开始进入游戏
	public void StartGame(View v) {
		if (join_game == 0) {
			// The key field is shown only when the game has a non-empty CheckCode, so the typed
			// text is compared only then. A mismatch stops here without contacting the server.
			if (gameKey.getVisibility() == View.VISIBLE) {
				ChekCodeInput = gameKey.getText().toString();
				if (!ChekCodeInput.equals(GameKey)) {
					MyToast.showToast(HuntGameActivity.this, 1000,
							"您输入的密码不正确，\n无法加入比赛...");
					return;
				}
			}

			new JoinHuntGameTask().execute();

		} else if (join_game == 1) {
			// A Run already held by the application is reused and reset for a race; otherwise a
			// new one is created. In both cases the type is "1", fUserId is 0, the mode is
			// "GameRace" and the race name is this game's name.
			if (isGpsOpen()) {
				String runMode = "GameRace";
				if (myApp.getRun() != null) {
					myApp.getRun().setRunType("1");
					myApp.getRun().setfUserId(0);
					myApp.getRun().setRunMode(runMode);
					myApp.getRun().setGameRaceName(GameName);
					// The life counter is reset only in the reuse branch.
					myApp.setAddLife(0);
				} else {
					Run run = new Run();
					run.setRunType("1");
					run.setfUserId(0);
					run.setRunMode(runMode);
					run.setGameRaceName(GameName);
					myApp.setRun(run);
				}
				// The sorted route travels through the application object and only GameId goes in
				// the intent. finish removes this screen from the back stack.
				myApp.setPoints(list);
				Intent intent = new Intent(HuntGameActivity.this,
						GameRaceActivity.class);
				intent.putExtra("GameId", GameId);
				startActivity(intent);
				finish();
			} else if (gameStart.getText().toString().equals("不可参加")) {
				MyToast.showToast(HuntGameActivity.this, 1000, "您已不可参加此比赛");

			}

		}
	}

	public void btngetGameRanking(View v) {
		new GetGameRankingByGameIdTask().execute();
	}

	public void btnBack(View v) {				
		this.finish();
	}

	/**
	 * Runs three requests in sequence on a background thread, then fills the views and sets
	 * join_game from the returned status.
	 */
	public class getHuntInfoTask extends AsyncTask<Void, Void, Void> {
		String content;
		String gameStatus;

		@Override
		protected void onPreExecute() {
			pd.show();
			content = null;
			gameStatus = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager hm = myApp.getHttpManager();
			content = hm.GetGameInfoByGameId(GameId);
			gameStatus = hm.GetMyGameStatusByGameId(GameId);
			points = hm.getGamePointsByGameId(GameId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			// All three responses must be non-null. If any is null, a dialog offers a retry, which
			// starts a fresh task.
			if (content != null && gameStatus != null && points != null) {
				try {
					JSONObject json = new JSONObject(content);
					if (json.getBoolean("Success")) {
						// Data is treated as a game only when it has more than one key. Otherwise
						// nothing is filled in and no message is shown.
						if (json.getJSONObject("Data").length() > 1) {
							JSONObject data = json.getJSONObject("Data");
							GameName = data.getString("GameName");
							GameDate = data.getString("GameDate");
							GamePCount = data.getInt("PCount");
							GameKey = data.getString("CheckCode");
							GameCreater = data.getString("Creater");
							GameIntroduction = data.getString("Intro");
							if (GameKey != null && !GameKey.equals("")) {
								gameKey.setVisibility(View.VISIBLE);
							}
							gameName.setText(GameName);
							gameDate.setText(GameDate);
							// A limit of 0 is shown as unlimited; for example, 30 shows as "30人".
							if (GamePCount == 0) {
								gamePCount.setText("无限制");
							} else {
								gamePCount.setText(GamePCount + "人");
							}
							gameCreater.setText(GameCreater);
							gameIntroduction.setText(GameIntroduction);

							JSONObject status = new JSONObject(gameStatus);
							if (status.getBoolean("Success")) {
								// This local variable, not the Status field, holds the server
								// status.
								String Status = status.getJSONObject("Data")
										.getString("Status");
								if (Status.equals("NoGame")) {// 活动无游戏，点击无效

									MyToast.showToast(HuntGameActivity.this,
											1000, "无此比赛");
									gameStart.setText("无此比赛");
									join_game = 2;

								} else if (Status.equals("NoJoin")) {// 活动有游戏，可进行加入

									MyToast.showToast(HuntGameActivity.this,
											1000, "当前可参加此比赛...");

								} else if (Status.equals("Join")) {// 已经加入，可进行游戏
									MyToast.showToast(HuntGameActivity.this,
											1000, "当前已经参加此比赛...");
									join_game = 1;
									gameStart
											.setBackgroundResource(R.drawable.starts_go_game);

									// 获取巡护游戏路线
									list = new ArrayList<Point>();
									// Builds list in OrderId order. For each i from 0 to n-1, the
									// first point whose OrderId equals i is moved into list. For
									// example, OrderIds [2,0,1] give i=0 taking index 1 (leaving
									// [2,1]), i=1 taking index 1 (leaving [2]) and i=2 taking the
									// last one. Points whose OrderId is outside 0..n-1, and later
									// duplicates of an OrderId, are left out of list.
									for (int i = 0, n = points.size(); i < n; i++) {
										for (int j = 0; j < points.size(); j++) {
											if (points.get(j).getOrderId() == i) {
												list.add(points.get(j));
												points.remove(j);
												break;
											}
										}
									}
								} else if (Status.equals("Finished")) {// 已经参加过，不可重复加入
									MyToast.showToast(HuntGameActivity.this,
											1000, "您己参加过此比赛,不可再加入此比赛...");
									gameStart.setText("不可参加");
									join_game = 2;
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				myDialog = new AlertDialog.Builder(HuntGameActivity.this)
						.create();
				myDialog.show();
				myDialog.setCanceledOnTouchOutside(false);
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				TextView text = (TextView) myDialog.getWindow().findViewById(
						R.id.myDialogMsg);
				text.setText("请求失败，请重试...");
				// The retry listener sits on the single-button row of the shared dialog layout.
				myDialog.getWindow().findViewById(R.id.myDialog1btn)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								myDialog.dismiss();
								new getHuntInfoTask().execute();
							}
						});
			}
		}
	}

	/**
	 * Joins the game with the typed code, then saves the join and the route locally and prepares
	 * list. points is cleared first so that a route from an earlier task cannot pass the checks
	 * here.
	 */
	public class JoinHuntGameTask extends AsyncTask<Void, Void, Void> {
		String content;

		@Override
		protected void onPreExecute() {
			pd.show();
			content = null;
			points = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager hm = myApp.getHttpManager();
			content = hm.joinHuntGame(GameId, ChekCodeInput);
			points = hm.getGamePointsByGameId(GameId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (content != null && points != null) {
				JSONObject json = null;
				try {
					json = new JSONObject(content);
					if (json.getBoolean("Success")) {
						JSONObject Data = json.getJSONObject("Data");
						// A join counts only with a non-empty IIDD and a non-empty route. If
						// Success is true but either check fails, no message is shown and
						// join_game stays 0.
						if (Data.getString("IIDD") != null
								&& !Data.getString("IIDD").equals("")
								&& !points.isEmpty()) {
							MyToast.showToast(HuntGameActivity.this, 1000,
									"您已经加入此比赛!");
							gameStart
									.setBackgroundResource(R.drawable.starts_go_game);
							join_game = 1;

							// Sets the IIDD on this game's HuntGame row and inserts the full join
							// record into JoinHuntGame, both on the same writable database.
							helper = new DBHuntGameHelper(HuntGameActivity.this);
							db = helper.getWritableDatabase();
							ContentValues cv = new ContentValues();
							cv.put("IIDD", Data.getString("IIDD"));
							db.update("HuntGame", cv, "GameId=?",
									new String[] { GameId });

							ContentValues cv1 = new ContentValues();
							cv1.put("IIDD", Data.getString("IIDD"));
							cv1.put("GameId", Data.getString("GameId"));
							cv1.put("Scores", Data.getInt("Scores"));
							cv1.put("Lengths", Data.getInt("Lengths"));
							cv1.put("Times", Data.getInt("Times"));
							cv1.put("JoinTime", Data.getString("JoinTime"));
							cv1.put("StartTime", Data.getString("StartTime"));
							cv1.put("EndTime", Data.getString("EndTime"));
							cv1.put("FinalRanking",
									Data.getInt("FinalRanking"));
							cv1.put("LastPoint", Data.getInt("LastPoint"));
							cv1.put("IsFinished", Data.getString("IsFinished"));
							db.insert("JoinHuntGame", null,
									cv1);

							ContentValues cv2 = new ContentValues();
							cv2.put("IIDD", Data.getString("IIDD"));
							db.update("HuntGame", cv2, "GameId=?",
									new String[] { GameId });

							// 获取巡护游戏路线
							db.delete("HuntGameRoute", "GameId=?",
									new String[] { GameId });
							// The route is saved before sorting, because the sorting loop removes
							// items from points.
							for (int i = 0; i < points.size(); i++) {
								ContentValues cv3 = new ContentValues();
								cv3.put("GameId", GameId);
								cv3.put("IIDD", points.get(i).getIIDD());
								cv3.put("OrderId", points.get(i).getOrderId());
								cv3.put("Lat", points.get(i).getLat());
								cv3.put("Lng", points.get(i).getLng());
								db.insert("HuntGameRoute",
										null, cv3);
							}
							db.close();

							// Same OrderId ordering as in getHuntInfoTask, so StartGame can use
							// list right away.
							list = new ArrayList<Point>();

							int size = points.size();
							for (int i = 0; i < size; i++) {
								for (int j = 0; j < points.size(); j++) {
									if (points.get(j).getOrderId() == i) {
										list.add(points.get(j));
										points.remove(j);
										break;
									}
								}
							}
						}

					} else {
						MyToast.showToast(HuntGameActivity.this, 1000,
								"加入比赛失败...");
					}
				} catch (JSONException e) {
					// Handles a response whose Data is a plain string holding the IIDD, which
					// makes getJSONObject throw. This path stores the IIDD and the route but
					// writes no JoinHuntGame row. Any other parse failure ends in the failure
					// toast.
					if (json != null && json.opt("Data") instanceof String && points != null && !points.isEmpty()) {
						try {
							MyToast.showToast(HuntGameActivity.this, 1000,
									"您已经加入此比赛!");
							gameStart
									.setBackgroundResource(R.drawable.starts_go_game);
							join_game = 1;

							String IIDD = json.getString("Data");
							helper = new DBHuntGameHelper(HuntGameActivity.this);
							db = helper.getWritableDatabase();
							ContentValues cv = new ContentValues();
							cv.put("IIDD", IIDD);
							db.update("HuntGame", cv, "GameId=?",
									new String[] { GameId });

							// 获取巡护游戏路线
							db.delete("HuntGameRoute", "GameId=?",
									new String[] { GameId });
							for (int i = 0; i < points.size(); i++) {
								ContentValues cv1 = new ContentValues();
								cv1.put("GameId", GameId);
								cv1.put("IIDD", points.get(i).getIIDD());
								cv1.put("OrderId", points.get(i).getOrderId());
								cv1.put("Lat", points.get(i).getLat());
								cv1.put("Lng", points.get(i).getLng());
								db.insert("HuntGameRoute",
										null, cv1);
							}
							db.close();

							list = new ArrayList<Point>();

							int size = points.size();
							for (int i = 0; i < size; i++) {
								for (int j = 0; j < points.size(); j++) {
									if (points.get(j).getOrderId() == i) {
										list.add(points.get(j));
										points.remove(j);
										break;
									}
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					} else {
						MyToast.showToast(HuntGameActivity.this, 1000,
								"加入比赛失败...");
					}
				}
			} else {
				MyToast.showToast(HuntGameActivity.this, 1000, "加入失败，请重试");
			}
		}
	}

	/**
	 * Fetches the ranking and opens GameRankingActivity with it. Any loading dialog already
	 * showing is dismissed before it is shown again.
	 */
	public class GetGameRankingByGameIdTask extends AsyncTask<Void, Void, Void> {
		String content;

		@Override
		protected void onPreExecute() {
			content = null;
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the id from the intent again; this local hides the GameId field but holds the
			// same extra that init read.
			String GameId = getIntent().getStringExtra("GameId");
			content = myApp.getHttpManager().GetGameRankingByGameId(GameId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (content != null) {
				try {
					JSONObject json = new JSONObject(content);
					if (json.getBoolean("Success")) {
						JSONArray Data = json.getJSONArray("Data");
						// An empty array shows a failure toast. A response with Success false
						// shows nothing.
						if (Data.length() > 0) {
							rankingList = new ArrayList<Map<String, Object>>();
							for (int i = 0, n = Data.length(); i < n; i++) {
								Map<String, Object> map = new HashMap<String, Object>();
								JSONObject data = Data.getJSONObject(i);
								map.put("UserId", data.getInt("UserId"));
								map.put("NickName", data.getString("NickName"));
								map.put("Scores", data.getInt("Scores"));
								// Lengths is stored as whatever JSON type the server sent, while
								// the other numbers are read with getInt.
								map.put("Lengths", data.get("Lengths"));
								map.put("Times", data.getInt("Times"));
								map.put("FinalRanking",
										data.getInt("FinalRanking"));
								map.put("LastPoint", data.getInt("LastPoint"));
								map.put("IsFinished",
										data.getString("IsFinished"));
								rankingList.add(map);
							}
							// The ranking rows travel through the application object; the intent
							// carries only GameId.
							myApp.setTemp(rankingList);
							Intent intent = new Intent(HuntGameActivity.this,
									GameRankingActivity.class);
							intent.putExtra("GameId", GameId);
							startActivity(intent);
						} else {
							MyToast.showToast(HuntGameActivity.this, 1000,
									"获取信息失败...");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				MyToast.showToast(HuntGameActivity.this, 1000,
						"获取信息失败，请重试...");
			}
		}

	}

}
