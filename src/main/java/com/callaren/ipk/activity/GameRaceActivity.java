/*
 * Runs a checkpoint race on a map: it tracks the player's GPS position, guides them through an
 * ordered list of points, counts time, distance, score and coins, and hands the results to
 * WinActivity. Setup in onCreate and init loads the game and join ids, sums the route length,
 * prepares the map and starts a location client that reports about every 3 seconds to
 * MyBDLocationListener. The start button runs StartGameRaceTask and then StartAsyncTask to
 * register the run; reaching the first point then plays the ReadyTask countdown, and StartRun
 * launches GameAsyncTask, which ticks once a second to advance the clock and redraw the score.
 * Each later point reached fires UpdateLastPoint, and emptying the point list or confirming an
 * early stop calls GameOver. All of these share list (its head is always the next target),
 * total_time (seconds, also the clock for speed), total_distance and the runStart, getFirstPoint
 * and sendStartRunSuccess flags.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.ArrowCar;
import com.callaren.ipk.DBFriendMsgHelper;
import com.callaren.ipk.DBHuntGameHelper;
import com.callaren.ipk.GameDataSave;
import com.callaren.ipk.GameUtil;
import com.callaren.ipk.ImageLoader;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.NumberBitmap;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.Point;
import com.callaren.ipk.model.Run;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRaceActivity extends Activity implements SensorEventListener {
	private MapView mapView;
	private BaiduMap bdMap;
	private MyBDLocationListener listener;
	private SensorManager sm;
	/**
	 * currentPoint is the last accepted GPS position and the origin for speed, distance and route
	 * drawing; center is the midpoint between it and the next target, used to recentre the map
	 * during the run; near holds the first point of the full list.
	 */
	private LatLng currentPoint = null, center, near;
	private MyApplication myApp;
	/**
	 * points is the application's full checkpoint list; list is a separate list holding the same
	 * entries, whose head is removed as each target is reached, so points keeps its length.
	 */
	private List<Point> points, list;
	/**
	 * Every accepted position during the run is appended here and handed to the application in
	 * SendRunMsg.
	 */
	private List<LatLng> myRoutes;
	private List<Map<String, Object>> FriendsDistance;
	private boolean isFirstLoc = true, gameEnd = false, runStart = false, sendStartRunSuccess = false;
	private boolean gpsLocate = false;
	/**
	 * Metres per second rounded to one decimal, from the distance to currentPoint divided by the
	 * seconds of total_time elapsed since currentTime.
	 */
	private double currentSpeed = 0;
	private float currentOrientation = 0;

	private LocationClient client;
	private BitmapDescriptor locateMarker;

	private MyLocationData locData;
	private MyLocationConfiguration.LocationMode currentMode;
	/**
	 * totalScore and golds are the running totals redrawn every tick; awardScore and awardCoins
	 * collect checkpoint bonuses; nextPointNumber is the number shown for the current target and
	 * is what gets reported to the server.
	 */
	private int totalScore = 0, awardScore = 0, golds = 0, awardCoins = 0, nextPointNumber = 0;
	/**
	 * Metres, rounded to a whole number after every added leg.
	 */
	private double total_distance = 0;
	/**
	 * Seconds since the run started, raised by GameAsyncTask; the location listener also uses it
	 * as its clock.
	 */
	private int total_time = 0;
	private AlertDialog myDialog;
	/**
	 * Read from the user's stats plus 6 and added to the GPS accuracy radius to form the arrival
	 * radius.
	 */
	private double UserPersonLengthValue = 0;
	/**
	 * The total_time value at the moment currentPoint was last replaced, so total_time minus
	 * currentTime is the gap in seconds between readings.
	 */
	private long currentTime = 0;
	/**
	 * Speed band from 1 to 4, used only to colour the current speed text.
	 */
	private int speedRatio = 1;
	private int GpsNumber = -1;
	/**
	 * Sum of the straight-line legs between consecutive points; once total_distance reaches it,
	 * GameAsyncTask freezes the score and coins.
	 */
	private double totalLengths = 0;
	private String GameId, StartTime, EndTime;
	private String IIDD;
	private SQLiteDatabase db;
	private SQLiteOpenHelper helper;
	private boolean Mute;
	private String GameMode = "GameRace";
	private SimpleDateFormat format;

	/**
	 * Digit images of the score; oldScoresBm holds the previous one until the UI thread has
	 * swapped it out.
	 */
	private Bitmap distanceBm = null, scoresBm = null, oldScoresBm = null;
	/**
	 * Scales the distance labels drawn between the player and the next target to 60 percent.
	 */
	private Matrix matrix;
	private boolean markNumber = true;
	/**
	 * Spins the settings icon around its centre while a run is active.
	 */
	private Animation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);
	/**
	 * The show and hide slides move each option button up from, or down to, 8, 7, 6 or 5 times its
	 * own height below its place.
	 */
	private Animation showButton1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 8, Animation.RELATIVE_TO_SELF, 0);
	private Animation showButton2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 7, Animation.RELATIVE_TO_SELF, 0);
	private Animation showButton3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 6, Animation.RELATIVE_TO_SELF, 0);
	private Animation showButton4 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 5, Animation.RELATIVE_TO_SELF, 0);
	private Animation hideButton1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 8);
	private Animation hideButton2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 7);
	private Animation hideButton3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 6);
	private Animation hideButton4 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 5);

	/**
	 * Grows the start button by 1.4 by 1.2 over 1.5 s, then the second scale of 0.714 by 0.833
	 * starts and brings it back to about its original size, since 1.4 × 0.714 and 1.2 × 0.833 are
	 * both close to 1.
	 */
	private AnimationSet startAnimSet = new AnimationSet(true);
	private Animation startAnim1 = new ScaleAnimation(1f, 1.4f, 1f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
			ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
	private Animation startAnim2 = new ScaleAnimation(1f, 0.714f, 1f, 0.833f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
			ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

	private ProgressDialog pd;
	private SharedPreferences preference;
	private Intent music = new Intent("com.callaren.Android.MUSIC");
	private boolean lastGameOver = true;
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	private GameDataSave gameDataSave;
	private ImageLoader imageLoader;
	private Bitmap headImage, coinsBm;
	/**
	 * Pops each countdown word in from 20 percent size.
	 */
	Animation zoomAnim = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
			ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

	private TextView game_ready_msg, game_race_name;
	private Button locate, statelliteMap, playBegin, game_return, game_playAgain, game_over;
	private ImageView headIcon, scoreTV, coinIV, speedIndex, setting, gameGps;
	private TextView nameTV, currentSpeedTV, aveSpeedTV, ranDistance, timeTV, nextPointTV, myRanking;
	private RelativeLayout gameOptions;
	private GameAsyncTask myTask;
	private UpdateLastPoint pointTask;
	private boolean getFirstPoint = false;
	/**
	 * Arrival radius in metres: the location accuracy plus UserPersonLengthValue, capped at 30.
	 */
	float Totalradius = 0;
	/**
	 * One point per elapsed second, part of the score formula.
	 */
	private int secondScore = 0;
	/**
	 * Cycles 1 to 5 once per tick, so the map recentres and local progress is saved once every
	 * five seconds.
	 */
	private int rotateTime = 1;
	/**
	 * Score and coins frozen once total_distance reaches totalLengths; while finalScores is 0 the
	 * running totals are reported instead.
	 */
	private int finalScores = 0, finalGolds = 0;
	private boolean endScoresGolds = false;
	private UiSettings mUiSettings;
	private MapStatusUpdate u;
	private float zoom;
	/**
	 * The angle the speed needle ended at last time, used as the start of the next needle
	 * animation.
	 */
	private int beginAngle = 0;
	private String content = null;
	private boolean startRequest = false;
	/**
	 * Set once StartGameRaceTask succeeds, so a later tap on start goes straight to the start-run
	 * request.
	 */
	boolean gameTaskSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_game_race);

		// When the application no longer has a current user, the activity shows a notice and
		// finishes before any view or location setup.
		if (myApp.getCurrentUser() == null) {
			MyToast.showToast(this, 2000, "您的应用已经被\n后台进程杀掉\n正在重启应用!");
			finish();
		} else {

			// Keeps the screen on for the whole race so the display does not sleep mid-run.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The Mute flag comes from the "config" preferences; init later reassigns preference
			// to the "GameRace" file.
			preference = getSharedPreferences("config", MODE_PRIVATE);
			Mute = preference.getBoolean("Mute", false);
			mediaPlayer = GameUtil.getMediaPlayerResource(GameRaceActivity.this, 1);
			// init must come first: it creates pd, finds the views used by getApplicationMsg and
			// setOnClick, and starts the location client.
			init();
			getApplicationMsg();
			setOnClick();
			// The loading dialog stays up until the first location reading dismisses it;
			// cancelling it stops the location client and leaves the activity.
			pd.show();
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(true);
			pd.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					client.stop();
					pd.dismiss();
					finish();
				}
			});
		}
	}

	/**
	 * Zooms one step while under the level-20 ceiling set in init.
	 */
	public void ZoomIn(View v) {

		zoom = bdMap.getMapStatus().zoom;
		if (zoom < 20) {
			u = MapStatusUpdateFactory.zoomIn();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}

	}

	/**
	 * Zooms out one step while above the level-11 floor set in init.
	 */
	public void ZoomOut(View v) {

		zoom = bdMap.getMapStatus().zoom;
		if (zoom > 11) {
			u = MapStatusUpdateFactory.zoomOut();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}

	}

	/**
	 * Makes the options panel visible and slides the return, play-again and end buttons up into
	 * place.
	 */
	public void showGameOption() {
		gameOptions.setVisibility(View.VISIBLE);
		game_return.startAnimation(showButton2);
		game_playAgain.startAnimation(showButton3);
		game_over.startAnimation(showButton4);
	}

	/**
	 * The panel is hidden only after 300 ms, the length of the slide-out, so the buttons are seen
	 * moving away before they disappear.
	 */
	public void hideGameOption() {

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				gameOptions.setVisibility(View.INVISIBLE);
			}

		}, 300);

		game_return.startAnimation(hideButton2);
		game_playAgain.startAnimation(hideButton3);
		game_over.startAnimation(hideButton4);

	}

	/**
	 * The options panel only opens once runStart is set; before that a notice is shown.
	 */
	public void SettingClick(View v) {
		if (runStart) {
			if (gameOptions.getVisibility() == View.INVISIBLE) {
				showGameOption();

			} else {
				hideGameOption();
			}
		} else {
			MyToast.showToast(GameRaceActivity.this, 1000, "您必须成功开始游戏后方可点击此处...");
		}

	}

	public void getApplicationMsg() {
		// The value is the stored person-length stat plus 6 metres, e.g. a stat of 4 gives 10.
		UserPersonLengthValue = myApp.getUserStatic().getLastPersonLenValue() + 6;
		String nickname = myApp.getCurrentUser().getNickName();
		SQLiteDatabase db = new DBFriendMsgHelper(this).getReadableDatabase();
		// Reads the player's own row from the friends table to get the head image URL; the row
		// must exist because getString(0) is read without checking moveToFirst.
		Cursor cursor = db.rawQuery("select HeadImgUrl from FriendsMsg where UserID=" + myApp.getUserID(), null);
		cursor.moveToFirst();
		imageLoader = new ImageLoader(this);

		String headUrl = cursor.getString(0);
		imageLoader.DisplayImage(headUrl, headIcon, false);
		cursor.close();
		db.close();
		nameTV.setText(nickname);
		game_race_name.setText(myApp.getRun().getGameRaceName());
	}

	private void init() {
		pd = new LoadingDialog(GameRaceActivity.this);
		gameDataSave = new GameDataSave(this);
		lastGameOver = gameDataSave.getIsGameOver();
		// When the intent carries no GameId, as when play-again restarts this activity,
		// String.valueOf turns null into "null", the query finds no row, and the else branch
		// restores the last GameId and IIDD saved in preferences.
		GameId = getIntent().getStringExtra("GameId");

		db = new DBHuntGameHelper(GameRaceActivity.this).getReadableDatabase();

		Cursor cursor = db.rawQuery("select IIDD from JoinHuntGame where GameId=?",
				new String[] { String.valueOf(GameId) });
		preference = getSharedPreferences("GameRace", MODE_PRIVATE);
		// A found row is also saved to preferences so a later restart without extras can recover
		// the same game.
		if (cursor.moveToFirst()) {
			IIDD = cursor.getString(0);

			SharedPreferences.Editor editor = preference.edit();
			editor.putString("GameId", GameId);
			editor.putString("IIDD", IIDD);
			editor.commit();
		} else {
			GameId = preference.getString("GameId", GameId);
			IIDD = preference.getString("IIDD", IIDD);
		}
		db.close();

		points = myApp.getPoints();

		// Sums the legs between consecutive points, e.g. legs of 400 m and 600 m give 1000; an
		// empty or one-point list leaves totalLengths at 0.
		for (int i = 0; i < points.size() - 1; i++) {
			double disbetween = GameUtil.getDistance(points.get(i).getLat(), points.get(i).getLng(), points.get(i + 1)
					.getLat(), points.get(i + 1).getLng());
			totalLengths += disbetween;
		}

		// The working copy lets points be removed as they are reached without shrinking the
		// application's own list.
		getPoints();
		myRoutes = new ArrayList<LatLng>();
		startAnim1.setDuration(1500);
		startAnim2.setDuration(1500);
		// The shrink starts only when the grow ends, giving a 3 s pulse.
		startAnim2.setStartOffset(1500);
		startAnimSet.addAnimation(startAnim1);
		startAnimSet.addAnimation(startAnim2);
		startAnimSet.setInterpolator(new LinearInterpolator());

		rotateAnim.setDuration(3000);
		rotateAnim.setRepeatCount(Animation.INFINITE);
		rotateAnim.setInterpolator(new LinearInterpolator());

		showButton1.setDuration(300);
		showButton2.setDuration(300);
		showButton3.setDuration(300);
		showButton4.setDuration(300);

		hideButton1.setDuration(300);
		hideButton2.setDuration(300);
		hideButton3.setDuration(300);
		hideButton4.setDuration(300);

		Display display = this.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		format = new SimpleDateFormat("HH:mm:ss");
		matrix = new Matrix();
		matrix.postScale(0.6f, 0.6f);
		game_race_name = (TextView) findViewById(R.id.game_race_name);
		gameOptions = (RelativeLayout) findViewById(R.id.game_race_options);
		game_return = (Button) findViewById(R.id.game_race_return);
		game_playAgain = (Button) findViewById(R.id.game_race_playAgain);
		game_over = (Button) findViewById(R.id.game_race_over);
		TouchAnimation.setOnTouchAnim(game_return, 200);
		TouchAnimation.setOnTouchAnim(game_playAgain, 200);
		TouchAnimation.setOnTouchAnim(game_over, 200);

		locate = (Button) findViewById(R.id.game_race_locate);
		playBegin = (Button) findViewById(R.id.game_race_begin);
		statelliteMap = (Button) findViewById(R.id.game_race_statellite_map);
		myRanking = (TextView) findViewById(R.id.game_race_myRanking);
		ranDistance = (TextView) findViewById(R.id.game_race_ranDistance);

		scoreTV = (ImageView) findViewById(R.id.game_race_score);
		gameGps = (ImageView) findViewById(R.id.game_race_gps);
		timeTV = (TextView) findViewById(R.id.game_race_time);

		// Screens narrower than 720 px get a smaller timer font.
		if (width < 720) {
			timeTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
		}
		currentSpeedTV = (TextView) findViewById(R.id.game_race_currentSpeed);
		aveSpeedTV = (TextView) findViewById(R.id.game_race_aveSpeed);
		coinIV = (ImageView) findViewById(R.id.game_race_coins);
		nextPointTV = (TextView) findViewById(R.id.game_race_nextPointTV);
		nameTV = (TextView) findViewById(R.id.game_race_nameTV);
		game_ready_msg = (TextView) findViewById(R.id.game_race_ready_msg);
		speedIndex = (ImageView) findViewById(R.id.game_race_speed_index);
		setting = (ImageView) findViewById(R.id.game_race_setting);
		headIcon = (ImageView) findViewById(R.id.game_race_headIcon);
		mapView = (MapView) findViewById(R.id.game_race_mapView);
		bdMap = mapView.getMap();
		// Confines the map to zoom levels 11 through 20, matching the checks in ZoomIn and
		// ZoomOut, and starts at 19.
		bdMap.setMaxAndMinZoomLevel(20, 11);

		u = MapStatusUpdateFactory.zoomTo(19);
		bdMap.setMapStatus(u);
		bdMap.setMyLocationEnabled(true);
		currentMode = MyLocationConfiguration.LocationMode.NORMAL;

		listener = new MyBDLocationListener();

		mapView.showZoomControls(false);
		mUiSettings = bdMap.getUiSettings();
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setOverlookingGesturesEnabled(false);

		client = new LocationClient(this);
		client.registerLocationListener(listener);

		// High-accuracy mode with GPS on, coordinates in bd09ll to match the map, and a 3000 ms
		// scan span, so readings arrive roughly every 3 seconds.
		LocationClientOption option = new LocationClientOption();
		option.setAddrType("all");
		option.setOpenGps(true);
		option.setLocationMode(LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setNeedDeviceDirect(false);
		option.SetIgnoreCacheException(true);
		option.setScanSpan(3000);
		client.setLocOption(option);
		client.start();

		// getPersonId is one-based, so 1 picks the first image; the icon is combined with a
		// direction arrow and scaled to 20 percent for the location marker.
		Bitmap locateIcon = BitmapFactory.decodeResource(getResources(),
				MyApplication.personDImgArr[myApp.getUserStatic().getPersonId() - 1]);
		locateIcon = ArrowCar.MakeArrowCar(this, locateIcon);
		Matrix matrix = new Matrix();
		matrix.postScale(0.2f, 0.2f);
		locateMarker = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(locateIcon, 0, 0, locateIcon.getWidth(),
				locateIcon.getHeight(), matrix, true));
		bdMap.setMyLocationConfigeration(new MyLocationConfiguration(currentMode, true, locateMarker));
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	/**
	 * Returns false when there is no active network at all, otherwise whether the active one is
	 * available.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}

	/**
	 * Only when the GPS provider is off, it offers to open the system location settings.
	 */
	public void isGpsOpen() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsStatus) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("您未开启GPS，是否进入GPS设置界面？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					}).setNegativeButton("取消", null).show();
		}

	}

	/**
	 * Copies points into a fresh list; the Point objects themselves are shared.
	 */
	public void getPoints() {
		list = new ArrayList<Point>();
		for (Point point : points) {
			list.add(point);
		}
	}

	/**
	 * Does nothing if the map or point list is missing; otherwise marks the run as started, which
	 * makes the location listener record distance and award checkpoints.
	 */
	public void StartRun() {
		if (bdMap == null || list == null) {
			return;
		}

		setting.startAnimation(rotateAnim);
		runStart = true;

		myTask = new GameAsyncTask();
		// A dedicated cached thread pool is used because the task loops for the whole game and
		// would otherwise hold AsyncTask's default serial executor, blocking later tasks such as
		// UpdateLastPoint.
		myTask.executeOnExecutor(Executors.newCachedThreadPool(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The music service runs only while the activity is in the foreground and only when the
		// Mute preference is true.
		if (Mute)
			startService(music);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Mute)
			stopService(music);
	}

	@Override
	protected void onDestroy() {
		// Releases the loading dialog, score and distance images, map overlays, map view, sensor
		// listener, vibrator and location client.
		super.onDestroy();
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (headImage != null)
			headImage = null;

		if (scoresBm != null) {
			scoresBm.recycle();
			scoresBm = null;
		}

		if (distanceBm != null) {
			distanceBm.recycle();
			distanceBm = null;
		}

		if (bdMap != null) {
			bdMap.clear();
			bdMap = null;
		}
		if (mapView != null) {
			mapView.onDestroy();
		}

		if (sm != null) {
			sm.unregisterListener(this);
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		if (client != null) {
			client.stop();
		}

		if (scoresBm != null) {
			scoresBm.recycle();
			scoresBm = null;
		}

		music = null;
		System.gc();
	}

	/**
	 * currentOrNext 1 marks the next target and 2 the one after it, numbered nextPointNumber and
	 * nextPointNumber + 1; e.g. with nextPointNumber 3 and four points left the next target gets
	 * next_flag "3" and the following flag "4".
	 */
	public void setFlag(LatLng latlng, int currentOrNext) {
		if (bdMap != null) {
			Bitmap flag = null;
			InputStream is = null;

			int number = nextPointNumber;

			// During the run the last remaining target uses the unnumbered end icon, because
			// numbers are only drawn while more than one point is left.
			if (runStart) {
				if (currentOrNext == 1) {
					if (list.size() > 1) {
						is = getResources().openRawResource(R.drawable.next_flag);
					} else if (list.size() == 1) {
						is = getResources().openRawResource(R.drawable.end_point);
					}
				} else if (currentOrNext == 2) {
					is = getResources().openRawResource(R.drawable.flag);
					number = number + 1;
				}
				markNumber = true;
			} else {
				// Before the start point is reached, the start point gets an unnumbered icon and
				// the point after it is labelled 1.
				if (!getFirstPoint) {
					if (currentOrNext == 1) {
						is = getResources().openRawResource(R.drawable.start_point);
						markNumber = false;
					} else if (currentOrNext == 2) {
						is = getResources().openRawResource(R.drawable.flag);
						flag = NumberFlag(BitmapFactory.decodeStream(is), 1);
						markNumber = false;
					}
				} else {
					if (currentOrNext == 1) {
						is = getResources().openRawResource(R.drawable.next_flag);
						markNumber = true;
					} else if (currentOrNext == 2) {
						is = getResources().openRawResource(R.drawable.flag);
						markNumber = true;
						number = number + 1;
					}
				}
			}

			if (!runStart) {
				if (markNumber) {
					flag = NumberFlag(BitmapFactory.decodeStream(is), number);
				}
			}

			if (runStart && list.size() > 1) {
				if (markNumber) {
					flag = NumberFlag(BitmapFactory.decodeStream(is), number);
				}
			}

			// Any case that drew no number decodes the chosen image as it is.
			if (flag == null) {
				flag = BitmapFactory.decodeStream(is);
			}

			BitmapDescriptor flagIcon = BitmapDescriptorFactory.fromBitmap(flag);

			OverlayOptions oo = new MarkerOptions().icon(flagIcon).position(latlng);
			bdMap.addOverlay(oo);
			flag.recycle();

		}
	}

	/**
	 * Copies the flag into a new ARGB bitmap, draws the number in yellow centred across it, and
	 * recycles the input, so the caller owns only the returned bitmap.
	 */
	private Bitmap NumberFlag(Bitmap flag, int number) {
		Bitmap bg = Bitmap.createBitmap(flag.getWidth(), flag.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);
		int h = canvas.getHeight();
		int w = canvas.getWidth();
		canvas.drawBitmap(flag, 0, 0, null);
		Paint paint = new Paint();
		paint.setColor(Color.YELLOW);
		paint.setAntiAlias(true);

		// Numbers up to two digits use half the width as text size; three-digit numbers use a
		// third so they still fit.
		if (number < 100) {
			paint.setTextSize(w / 2);
			float width = paint.measureText(number + "");
			FontMetrics fontMetrics = paint.getFontMetrics();

			float fontHeight = fontMetrics.bottom - fontMetrics.top;
			// Places the baseline so the text box is centred vertically, then raises it by h/7 to
			// sit on the cloth; e.g. h 70, font height 40, bottom 8 gives 70 − 15 − 8 = 47, drawn
			// at 37.
			float textBaseY = h - (h - fontHeight) / 2 - fontMetrics.bottom;

			canvas.drawText(number + "", w / 2 - width / 2, textBaseY - h / 7, paint);
		} else {
			paint.setTextSize(w / 3);
			float width = paint.measureText(number + "");
			FontMetrics fontMetrics = paint.getFontMetrics();
			float fontHeight = fontMetrics.bottom - fontMetrics.top;
			float textBaseY = h - (h - fontHeight) / 2 - fontMetrics.bottom;

			canvas.drawText(number + "", w / 2 - width / 2, textBaseY - h / 8, paint);
		}
		canvas.save();
		canvas.restore();
		flag.recycle();
		return bg;
	}

	/**
	 * Clears every overlay and redraws: a red line from the player to the next target, a blue line
	 * from the target after it back to the next target, both flags, and a distance label at the
	 * midpoint.
	 */
	private void updateRoute(LatLng currentPoint, LatLng nextPoint) {
		bdMap.clear();

		List<LatLng> linePoints = new ArrayList<LatLng>();
		linePoints.add(currentPoint);
		linePoints.add(nextPoint);

		if (list != null && list.size() > 1) {
			OverlayOptions oo = new PolylineOptions().width(5).color(0xFFFF0000).points(linePoints);
			bdMap.addOverlay(oo);
			setFlag(nextPoint, 1);

			// Callers pass list.get(0) as nextPoint, so list.get(1) is the target after it.
			LatLng nextNextLatlng = new LatLng(list.get(1).getLat(), list.get(1).getLng());
			linePoints.set(0, nextNextLatlng);

			oo = new PolylineOptions().width(5).color(0xFF0000FF).points(linePoints);
			bdMap.addOverlay(oo);
			setFlag(nextNextLatlng, 2);
		} else if (list != null && list.size() == 1) {
			OverlayOptions oo = new PolylineOptions().width(5).color(0xFF0000FF).points(linePoints);
			bdMap.addOverlay(oo);
			setFlag(nextPoint, 1);
		}
		NumberBitmap nb = new NumberBitmap(GameRaceActivity.this);
		// The label shows whole metres from the player to the next target, scaled by the 0.6
		// matrix.
		int distance = (int) Math.round(GameUtil.getDistance(currentPoint.latitude, currentPoint.longitude,
				nextPoint.latitude, nextPoint.longitude));
		Bitmap bmDistance = nb.ChangeNumberToBitmap(distance + "");


		BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(bmDistance, 0, 0, bmDistance
				.getWidth(), bmDistance.getHeight(), matrix, true));
		LatLng centerLatLng = GameUtil.CenterLatLng(currentPoint, nextPoint);
		OverlayOptions disOO = new MarkerOptions().icon(bd).position(centerLatLng);
		bdMap.addOverlay(disOO);

	}

	private void UpdateTotolDistance(LatLng from, LatLng to) {

		double distanceBetween = GameUtil.getDistance(from.latitude, from.longitude, to.latitude, to.longitude);

		// Rounding after each leg means, e.g., 100 + 2.4 gives 102, while a leg under 0.5 m adds
		// nothing.
		total_distance = (int) Math.round(total_distance + distanceBetween);


	}

	private LatLng NearLatLng() {

		// Always returns the first point of the full list, whatever the player's position.
		near = new LatLng(points.get(0).getLat(), points.get(0).getLng());
		return near;
	}


	private void RotateMap(LatLng from, LatLng to) {
		if (bdMap == null || from == null || to == null) {
			return;
		} else {
			// Rotates the map to the bearing from one point to the other, keeping its other status
			// values.
			float rotateAngle = (float) GameUtil.Azimuth(from.latitude, from.longitude, to.latitude, to.longitude);
			MapStatus ms = new MapStatus.Builder(bdMap.getMapStatus()).rotate(rotateAngle).build();

			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
			bdMap.animateMapStatus(u);
		}
	}

	/**
	 * Returns true when the distance from currentPoint divided by the seconds since currentTime
	 * exceeds speed; needs currentPoint to be set.
	 */
	public boolean isCheat(LatLng latlng, long time, int speed) {
		long timeGap = total_time - currentTime;
		double distance = GameUtil.getDistance(latlng.latitude, latlng.longitude, currentPoint.latitude,
				currentPoint.longitude);
		if ((distance / timeGap) > speed) {
			return true;
		} else {
			return false;
		}

	}

	public void SendRunMsg() {

		myApp.getRun().setLengths((int) total_distance);
		myApp.getRun().setTimes(total_time);
		myApp.setGamePoints(myRoutes);

		// A positive finalScores means the score was frozen on finishing the route, so those
		// values are stored in the run instead of the running ones.
		if (finalScores == 0) {
			myApp.getRun().setScores(totalScore);
			myApp.getRun().setGoldCoins(golds);
		} else if (finalScores > 0) {
			myApp.getRun().setScores(finalScores);
			myApp.getRun().setGoldCoins(finalGolds);
		}

	}

	public void GameOver() {
		// Location updates are stopped first so no further reading can add distance or trigger
		// another arrival while the results are built.
		client.stop();


		SendRunMsg();

		if (myTask != null && myTask.getStatus() == Status.RUNNING) {
			myTask.cancel(true);
		}

		// Saves the final state locally; it passes 1 as the last argument where the periodic save
		// in GameAsyncTask passes 0.
		gameDataSave.SaveGameData(2, 0, 0, 0, 0, 0, StartTime, totalScore, (int) Math.round(total_distance),
				total_time, golds, 0, nextPointNumber, 1);

		if (pointTask != null && pointTask.getStatus() == Status.RUNNING) {
			pointTask.cancel(true);
		}


		// EndTime is StartTime plus total_time seconds, e.g. 08:00:00 with 125 seconds gives
		// 08:02:05; StartTime must use the server's yyyy-MM-dd HH:mm:ss form.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(StartTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.SECOND, total_time);
		date = calendar.getTime();
		EndTime = format.format(date);



		// WinActivity receives the ids, times, rounded distance, score (frozen if set) and the
		// last point number.
		Intent intent = new Intent();
		intent.setClass(this, WinActivity.class);
		intent.putExtra("GameId", GameId);
		intent.putExtra("IIDD", IIDD);
		intent.putExtra("StartTime", StartTime);
		intent.putExtra("EndTime", EndTime);
		intent.putExtra("Lengths", (int) Math.round(total_distance));
		if (finalScores > 0) {
			intent.putExtra("Scores", finalScores);
		} else {
			intent.putExtra("Scores", totalScore);
		}
		intent.putExtra("Times", total_time);
		intent.putExtra("LastPoint", nextPointNumber);
		startActivity(intent);
		finish();

	}

	public void setOnClick() {

		// Toggles between the normal and satellite map and swaps the button image to match.
		statelliteMap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int mapType = bdMap.getMapType();
				if (mapType == BaiduMap.MAP_TYPE_NORMAL) {
					bdMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
					statelliteMap.setBackgroundResource(R.drawable.statellite_press);
				} else {
					bdMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
					statelliteMap.setBackgroundResource(R.drawable.statellite);
				}

			}
		});

		// The press effect keeps the button at 1.2 times its size (fillAfter) until the finger
		// lifts and the animation is cleared.
		final Animation anim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(100);
		anim.setFillAfter(true);

		playBegin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starting needs a GPS reading; the first tap asks to start the race and chains
				// the start-run request, while a retry after that succeeded sends only the
				// start-run request.
				if (gpsLocate) {

					if (gameTaskSuccess) {
						new StartAsyncTask().execute();
					} else {
						new StartGameRaceTask().execute();
					}
				} else if (!gpsLocate) {
					MyToast.showToast(GameRaceActivity.this, 1000, "GPS未定位成功,\n请等待GPS定位成功...");
				}
			}
		});

		playBegin.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					playBegin.startAnimation(anim);
					break;

				case MotionEvent.ACTION_UP:
					playBegin.clearAnimation();
					break;
				}
				// Returning false lets the click listener still receive the tap after the press
				// animation.
				return false;
			}
		});

		locate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Centres the map on the last accepted GPS position.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(currentPoint);

				bdMap.animateMapStatus(u);
			}
		});

		game_return.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideGameOption();
			}
		});

		game_playAgain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideGameOption();
				// Restarting costs power, so at least 1 is required; running tasks are cancelled
				// and the activity relaunches without extras, which makes init restore the saved
				// game ids.
				if (myApp.getUserStatic().getPowers() >= 1) {
					if (myTask != null && myTask.getStatus() == Status.RUNNING) {
						myTask.cancel(true);
					}

					if (pointTask != null && pointTask.getStatus() == Status.RUNNING) {
						pointTask.cancel(true);
					}
					finish();

					Intent intent = new Intent(GameRaceActivity.this, GameRaceActivity.class);
					startActivity(intent);
				} else {
					MyToast.showToast(GameRaceActivity.this, 1000, "体力不足，无法重新开始...");
				}
			}
		});

		game_over.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GameOver();
			}
		});
	}

	/**
	 * Returns false when either point is null, and true when the distance is within radius,
	 * inclusive.
	 */
	public boolean isArrive(LatLng position, LatLng target, float radius) {
		if (position != null && target != null) {
			if (GameUtil.getDistance(position.latitude, position.longitude, target.latitude, target.longitude) <= radius) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Compass heading is used only while stationary; while moving the heading comes from the
		// bearing between GPS readings.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && currentSpeed <= 0) {
			currentOrientation = event.values[0];

		}
	}

	public class MyBDLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location == null || mapView == null) {
				// no usable fix: reset the speed and restart the location client
				speedRatio = 1;
				currentSpeed = 0;
				client.stop();
				client.start();
				return;
			}

			// Satellite count picks one of five signal icons: under 3, 3 to 5, 6 to 8, 9 to 11,
			// and 12 or more.
			GpsNumber = location.getSatelliteNumber();

			if (GpsNumber < 3) {
				gameGps.setImageResource(R.drawable.gps_signal1);
			} else if (GpsNumber >= 3 && GpsNumber < 6) {
				gameGps.setImageResource(R.drawable.gps_signal2);
			} else if (GpsNumber >= 6 && GpsNumber < 9) {
				gameGps.setImageResource(R.drawable.gps_signal3);
			} else if (GpsNumber >= 9 && GpsNumber < 12) {
				gameGps.setImageResource(R.drawable.gps_signal4);
			} else if (GpsNumber >= 12) {
				gameGps.setImageResource(R.drawable.gps_signal5);
			}

			// While the start button is visible it is enabled only by GPS-type readings; any other
			// reading greys it out and clears gpsLocate.
			if (playBegin.getVisibility() == View.VISIBLE && location.getLocType() == BDLocation.TypeGpsLocation) {
				gpsLocate = true;
				playBegin.setBackgroundResource(R.drawable.play_begin);
				playBegin.startAnimation(startAnimSet);

			} else if (playBegin.getVisibility() == View.VISIBLE && location.getLocType() != BDLocation.TypeGpsLocation) {
				gpsLocate = false;
				playBegin.setBackgroundResource(R.drawable.play_begin_can_no);
				playBegin.clearAnimation();
			}

			// During the run a non-GPS reading only zeroes the speed and skips everything below,
			// so position, distance and arrivals use GPS readings only.
			if (runStart && location.getLocType() != BDLocation.TypeGpsLocation) {
				speedRatio = 1;
				currentSpeed = 0;
			} else {
				if (runStart && !isFirstLoc
						&& currentPoint != null) {
					// e.g. 30 m since the last accepted reading over 3 s gives 10.0 m/s, above 8,
					// so the reading is dropped with band 4; currentPoint is not moved, so the
					// next reading is measured over a longer gap. With no tick since then the gap
					// is 0 and any movement gives Infinity, which is also dropped.
					double timeGap = total_time - currentTime;

					currentSpeed = GameUtil.getDistance(currentPoint.latitude,
							currentPoint.longitude, location.getLatitude(),
							location.getLongitude())
							/ timeGap;
					currentSpeed = Math.round(currentSpeed * 10) / 10.0;
					// fixes implying an implausibly high speed are discarded
					if (currentSpeed > 8) {
						if (currentSpeed > 9) {
							speedRatio = 4;
						}
						return;
					}
				}

				// Heading is the bearing from the previous accepted position to the new one.
				if (currentPoint != null) {
					currentOrientation = (float) GameUtil.Azimuth(
							currentPoint.latitude, currentPoint.longitude,
							location.getLatitude(), location.getLongitude());
				}

				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());

				// e.g. accuracy 12 m plus 10 gives 22 m; 20 plus 15 would be 35 and is capped to
				// 30.
				if (location.getRadius() + UserPersonLengthValue <= 30) {
					Totalradius = (float) (location.getRadius() + UserPersonLengthValue);
				} else {
					Totalradius = 30;
				}

				// The first reading closes the loading dialog and seeds currentPoint so later
				// speeds have an origin.
				if (isFirstLoc) {
					pd.dismiss();
					isFirstLoc = false;
					currentPoint = new LatLng(location.getLatitude(),
							location.getLongitude());
				
					near = NearLatLng();

				} else if (runStart) {

					myRoutes.add(ll);

					double dis = GameUtil.getDistance(ll.latitude,
							ll.longitude, currentPoint.latitude,
							currentPoint.longitude);

					double timeGap = total_time - currentTime;

					currentSpeed = Math.round(dis / timeGap * 10) / 10.0;

					// Bands: 1 for 1 to 5 m/s; 2 for just above 0.1 to under 1, or above 5 to 7; 3
					// for 0.1 or less, or above 7 to 9; 4 above 9.
					if (currentSpeed >= 1 && currentSpeed <= 5) {
						speedRatio = 1;
					} else if ((currentSpeed > 0.1 && currentSpeed < 1)
							|| (currentSpeed > 5 && currentSpeed <= 7)) {
						speedRatio = 2;
					} else if ((currentSpeed <= 0.1)
							|| (currentSpeed > 7 && currentSpeed <= 9)) {
						speedRatio = 3;
					} else if (currentSpeed > 9) {
						speedRatio = 4;
					}
					UpdateTotolDistance(
							currentPoint,
							new LatLng(location.getLatitude(), location
									.getLongitude()));

				}

				// Only GPS readings become the new origin, and currentTime is stamped so the next
				// speed divides by the seconds since this one.
				if (location.getLocType() == BDLocation.TypeGpsLocation) {
					currentPoint = new LatLng(location.getLatitude(),
							location.getLongitude());
					currentTime = total_time;
				}

				// Arrivals count only after the start-run request succeeded, and the target is
				// always the head of list.
				if (!gameEnd && sendStartRunSuccess
						&& isArrive(currentPoint, new LatLng(list.get(0).getLat(),
																list.get(0).getLng()),
								Totalradius)) {
					// The first arrival is the start point: it vibrates, plays the sound, shows
					// point 1, starts the countdown and drops the start point; runStart is still
					// false, so the bonus block below is skipped.
					if (!getFirstPoint) {
						long[] pattern = { 100, 400, 100, 400, 100, 400 };
						vibrator.vibrate(pattern, -1);
						mediaPlayer.start();
						nextPointNumber = nextPointNumber + 1;
						nextPointTV.setText(nextPointNumber + "");

						new ReadyTask().execute();
						getFirstPoint = true;
						list.remove(0);

					}

					if (runStart) {
						long[] pattern = { 100, 400, 100, 400, 100, 400 };
						vibrator.vibrate(pattern, -1);
						mediaPlayer.start();
						// Bonus by distance run: under 3000 m gives 500 score and 150 coins, then
						// 750/200, 1000/250, 1250/300, and 20000 m or more gives 1500/350; e.g. at
						// 4200 m a point adds 750 and 200.
						if (total_distance < 3000) {
							awardScore = awardScore + 500;
							awardCoins = awardCoins + 150;
						} else if (total_distance >= 3000
								&& total_distance < 5000) {
							awardScore = awardScore + 750;
							awardCoins = awardCoins + 200;
						} else if (total_distance >= 5000
								&& total_distance < 10000) {
							awardScore = awardScore + 1000;
							awardCoins = awardCoins + 250;
						} else if (total_distance >= 10000
								&& total_distance < 20000) {
							awardScore = awardScore + 1250;
							awardCoins = awardCoins + 300;
						} else if (total_distance >= 20000) {
							awardScore = awardScore + 1500;
							awardCoins = awardCoins + 350;
						}

						// Only one report is kept in flight; the new task captures nextPointNumber
						// in onPreExecute, before it is raised below, so it reports the point just
						// reached.
						if (pointTask != null
								&& pointTask.getStatus() == Status.RUNNING) {
							pointTask.cancel(true);
						}
						pointTask = new UpdateLastPoint();
						pointTask.execute();

						// Removes the reached point; when none are left the game ends.
						if (!list.isEmpty()) {
							list.remove(0);
						}
						if (!list.isEmpty()) {
							MyToast.showToast(GameRaceActivity.this, 1000,
									"恭喜您跑到下一个目标点，开始下一个点！");
							nextPointNumber = nextPointNumber + 1;
							// Three-digit point numbers get a smaller font so they fit.
							if (nextPointNumber >= 100) {
								nextPointTV.setTextSize(
										TypedValue.COMPLEX_UNIT_DIP, 22);
							}
							nextPointTV.setText(nextPointNumber + "");
						} else {
							GameOver();
						}
					}

				}

				// The location marker shows the arrival radius as its accuracy circle and points
				// along the current heading.
				locData = new MyLocationData.Builder().accuracy(Totalradius)
						.direction(currentOrientation)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();

				bdMap.setMyLocationData(locData);
				// Before the run the map follows the player on each reading.
				if (!runStart) {
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(currentPoint);

					bdMap.animateMapStatus(u);
				}

				if (list != null && list.size() >= 1) {
					LatLng nextTarget = new LatLng(list.get(0).getLat(),
							list.get(0).getLng());

					// Before the run the route starts from the raw reading even if it is not GPS;
					// during the run it starts from the accepted position, and the midpoint is
					// kept for the periodic recentring.
					if (!runStart) {
						LatLng latlng = new LatLng(location.getLatitude(),
								location.getLongitude());
						updateRoute(latlng, nextTarget);
					} else {
						updateRoute(currentPoint, nextTarget);
						center = GameUtil.CenterLatLng(currentPoint, nextTarget);
					}

				}

			}
		}

	}

	/**
	 * Counts down 4, 3, 2, 1, 0 at one-second steps, shown as "Ready", three numbers and "GO!",
	 * then hides the text and calls StartRun about five seconds after starting.
	 */
	public class ReadyTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Any loading dialog is closed so it does not cover the countdown.
			pd.dismiss();
			game_ready_msg.setVisibility(View.VISIBLE);

		}

		@Override
		protected Object doInBackground(Object... params) {

			for (int i = 4; i >= 0; --i) {
				publishProgress(i);
				SystemClock.sleep(1000);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			zoomAnim.setDuration(800);
			// 3 is red, 2 orange and 1 green, each popped in with zoomAnim.
			if (values[0] >= 1 && values[0] <= 3) {
				if (values[0] == 1) {
					game_ready_msg.setTextColor(Color.parseColor("#336633"));
				} else if (values[0] == 2) {
					game_ready_msg.setTextColor(Color.parseColor("#FF6600"));
				} else {
					game_ready_msg.setTextColor(Color.RED);
				}
				game_ready_msg.setText(values[0] + "");
			} else if (values[0] == 0) {
				game_ready_msg.setTextColor(Color.parseColor("#336633"));
				game_ready_msg.setText("GO!");
			} else if (values[0] == 4) {
				game_ready_msg.setTextColor(Color.RED);
				game_ready_msg.setText("Ready");
			}
			game_ready_msg.startAnimation(zoomAnim);

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			game_ready_msg.setVisibility(View.INVISIBLE);
			StartRun();
		}

	}

	/**
	 * Game clock: each loop is one second, and the loop runs until gameEnd is set or the task is
	 * cancelled.
	 */
	public class GameAsyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Object doInBackground(Object... params) {

			// SystemClock.sleep ignores interrupts, so a cancel takes effect at the next
			// isCancelled check after the current sleep.
			while (!gameEnd && !isCancelled()) {

				total_time++;
				secondScore = secondScore + 1;

				if (total_distance >= totalLengths && !endScoresGolds) {

					NumberBitmap nb1 = new NumberBitmap(GameRaceActivity.this);
					NumberBitmap nb2 = new NumberBitmap(GameRaceActivity.this);

					// Score is seconds plus 3 per metre plus bonuses, e.g. 120 s, 350 m and 500
					// bonus give 120 + 1050 + 500 = 1670; coins are whole metres plus coin
					// bonuses. Once the route length is reached these are computed a single time
					// and then stay fixed.
					finalScores = secondScore + (int) total_distance * 3 + awardScore;
					finalGolds = (int) Math.round(total_distance) + awardCoins;
					if (scoresBm != null && !scoresBm.isRecycled()) {
						oldScoresBm = scoresBm; // recycled on the UI thread once the new one shows
					}

					if (coinsBm != null && coinsBm.isRecycled()) {
						coinsBm.recycle();
					}

					// The digit bitmaps are built on this background thread and only shown in
					// onProgressUpdate on the UI thread.
					scoresBm = nb1.ChangeNumberToBitmap(finalScores + "");
					coinsBm = nb2.ChangeNumberToBitmap(finalGolds + "");

					endScoresGolds = true;
				} else if (total_distance < totalLengths) {
					NumberBitmap nb1 = new NumberBitmap(GameRaceActivity.this);
					NumberBitmap nb2 = new NumberBitmap(GameRaceActivity.this);
					totalScore = secondScore + (int) total_distance * 3 + awardScore;
					scoresBm = nb1.ChangeNumberToBitmap(totalScore + "");
					golds = (int) Math.round(total_distance) + awardCoins;

					coinsBm = nb2.ChangeNumberToBitmap(golds + "");

				}
				publishProgress(1);
				SystemClock.sleep(1000);

				// Counts 1, 2, 3, 4, 5, then back to 1.
				if (rotateTime >= 5) {
					rotateTime = 1;
				} else {
					rotateTime++;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {

			// Recentring and the periodic local save happen only while targets remain.
			if (list != null && !list.isEmpty()) {
				if (rotateTime == 1 && center != null) {
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(center);
					if (bdMap != null && u != null)
						bdMap.animateMapStatus(u);
				} else if (rotateTime == 5) {
					gameDataSave.SaveGameData(2, 0, 0, 0, 2000, 0, StartTime, totalScore,
							(int) Math.round(total_distance), total_time, golds, 0, nextPointNumber, 0);
				}
			}

			// elapsed seconds shown as HH:mm:ss; the 8 hour shift offsets the UTC+8 local time zone
			Date date = new Date();
			date.setTime(total_time * 1000 - 8 * 60 * 60 * 1000);
			// e.g. 3725 seconds shows as 01:02:05.
			String time = format.format(date);

			timeTV.setText(time);

			showAnimation(currentSpeed);

			if (speedRatio == 1) {
				currentSpeedTV.setTextColor(Color.parseColor("#009900"));
			} else if (speedRatio == 2) {
				currentSpeedTV.setTextColor(Color.YELLOW);
			} else if (speedRatio == 3) {
				currentSpeedTV.setTextColor(Color.parseColor("#FF6600"));
			} else if (speedRatio == 4) {
				currentSpeedTV.setTextColor(Color.RED);
			}
			currentSpeedTV.setText(currentSpeed + "m/s");
			// Average speed over the whole run, e.g. 500 m in 240 s gives 2.08, shown as 2.1 m/s.
			double aveSpeed = total_distance / total_time;
			aveSpeed = Math.round(aveSpeed * 10) / 10.0;
			aveSpeedTV.setText(aveSpeed + "m/s");

			scoreTV.setImageBitmap(scoresBm);
			coinIV.setImageBitmap(coinsBm);
			// The previous score bitmap is recycled only after the image view has been switched to
			// the new one.
			if (oldScoresBm != null && oldScoresBm != scoresBm) {
				oldScoresBm.recycle();
				oldScoresBm = null;
			}

			if (total_distance < 1000) {
				ranDistance.setText(((int) Math.round(total_distance)) + "m");
			} else {
				// Beyond 1000 m the distance is shown in km with two decimals, e.g. 1234 m becomes
				// round(123.4) / 100 = 1.23 km.
				ranDistance.setText(Math.round(total_distance / 10) / 100.0f + "km");
			}

		}

	}

	/**
	 * Swings the speed needle from where it stopped last time to the angle for the current speed
	 * over one second, pivoting at 70 percent of its width.
	 */
	private void showAnimation(double currentSpeed) {
		int endAngle = GameUtil.rotateAngle(currentSpeed);
		RotateAnimation anim = new RotateAnimation(beginAngle, endAngle, Animation.RELATIVE_TO_SELF, 0.7f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(1000);
		speedIndex.startAnimation(anim);

		beginAngle = endAngle;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirmation; confirming before the run stops location and leaves, while
		// after the start it ends the game through GameOver so results are saved.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myDialog = new AlertDialog.Builder(GameRaceActivity.this).create();
			myDialog.show();
			myDialog.setCanceledOnTouchOutside(false);
			myDialog.getWindow().setContentView(R.layout.my_alertdialog);
			myDialog.getWindow().findViewById(R.id.myDialog2btn).setVisibility(View.VISIBLE);
			myDialog.getWindow().findViewById(R.id.myDialog1btn).setVisibility(View.INVISIBLE);
			((TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg)).setText("您确定提前结束游戏!");

			myDialog.getWindow().findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					myDialog.dismiss();
					if (!runStart) {
						client.stop();
						if (myTask != null && myTask.getStatus() == Status.RUNNING) {
							myTask.cancel(true);
						}
						finish();
					} else {
						GameOver();
					}

				}
			});

			myDialog.getWindow().findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});

		}
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	class StartAsyncTask extends AsyncTask<Object, Map<String, Object>, Object> {

		@Override
		protected void onPreExecute() {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// A fresh loading dialog replaces any open one, and the success flag is reset so
			// arrivals are ignored until this request answers.
			pd = new LoadingDialog(GameRaceActivity.this);
			pd.show();
			sendStartRunSuccess = false;

		}

		@Override
		protected Object doInBackground(Object... params) {
			content = myApp.getHttpManager().startRun(0, 1, 1, 0, "");

			if (content != null) {
				try {
					JSONObject jo = new JSONObject(content);
					// On success the server's RunId and StartTime go into the application's run,
					// and StartTime is kept for the saves and the end-time calculation.
					startRequest = jo.getBoolean("Success");

					if (startRequest) {
						JSONObject data = jo.getJSONObject("Data");

						Run r = myApp.getRun();
						r.setRunId(data.getString("RunId"));
						r.setStartTime(data.getString("StartTime"));
						StartTime = data.getString("StartTime");
						myApp.setRun(r);

						sendStartRunSuccess = true;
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

			// No response allows a retry; a refused start closes the activity; otherwise the start
			// button hides, the flag ends up true and one unit of power is deducted.
			if (content == null) {
				MyToast.showToast(GameRaceActivity.this, 2000, "请求开始失败，请重试...");
			} else if (!startRequest) {
				MyToast.showToast(GameRaceActivity.this, 2000, "体力不足，请购买体力或等体力恢复后再进行跑步");
				finish();

			} else {
				if (sendStartRunSuccess) {
					playBegin.setVisibility(View.INVISIBLE);
					playBegin.clearAnimation();
					myApp.getUserStatic().setPowers(myApp.getUserStatic().getPowers() - 1);
				} else {
					sendStartRunSuccess = true;
					playBegin.setVisibility(View.INVISIBLE);
					playBegin.clearAnimation();
					myApp.getUserStatic().setPowers(myApp.getUserStatic().getPowers() - 1);
				}

			}
		}

	}

	/**
	 * Asks the server to start the race for IIDD; only on success does it go on to the start-run
	 * request.
	 */
	public class StartGameRaceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			gameTaskSuccess = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			gameTaskSuccess = myApp.getHttpManager().StartGameRace(IIDD);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (gameTaskSuccess) {
				new StartAsyncTask().execute();
			} else {
				MyToast.showToast(GameRaceActivity.this, 2000, "请求开始失败，请重试...");
			}
		}

	}

	/**
	 * Reports the point just reached with the current distance and time, and shows the returned
	 * ranking.
	 */
	class UpdateLastPoint extends AsyncTask<Void, Void, Void> {
		String content;
		int lastPoint;

		@Override
		protected void onPreExecute() {
			content = null;
			// Snapshot taken on the UI thread when execute is called, before the listener raises
			// nextPointNumber.
			lastPoint = nextPointNumber;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// IIDD is read again from the join table before each report, keeping the previous
			// value if no row is found.
			SQLiteDatabase db = new DBHuntGameHelper(GameRaceActivity.this).getReadableDatabase();
			Cursor cursor = db.rawQuery("select IIDD from JoinHuntGame where GameId=?", new String[] { GameId });
			if (cursor.moveToFirst()) {
				IIDD = cursor.getString(0);
			}
			db.close();

			content = myApp.getHttpManager().UpdateLastPoint(IIDD, (int) Math.round(total_distance), total_time,
					lastPoint);
			if (content == null) {
				SystemClock.sleep(3000); // wait before onPostExecute sends it again
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// A missing response starts a new report after the 3 s wait, repeating until the
			// server answers; each retry snapshots nextPointNumber again.
			if (content == null) {
				pointTask = new UpdateLastPoint();
				pointTask.execute();
			} else {
				try {
					JSONObject json = new JSONObject(content);
					// On success Data holds the player's rank, shown as "第 N 名".
					if (json.getBoolean("Success")) {
						myRanking.setText("第 " + json.getInt("Data") + " 名");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
