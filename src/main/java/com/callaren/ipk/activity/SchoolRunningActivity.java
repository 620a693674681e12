/*
 * Runs one timed running session on a map. It waits for a GPS fix, then gets a list of target
 * points, either from a server start request or, in the YuePao mode, from points the application
 * already holds. After a countdown, a background loop ticks once per second and adds to time,
 * score and coins. Location callbacks arrive about every 3 s and update current speed, total
 * distance and the route drawn to the next target. Coming within 20 of the head of the point list
 * removes that point and grants a bonus. When the list empties, the run ends at once, goes through
 * a photo upload, or carries on until the required length is covered. GameOver then saves progress
 * and passes the totals to WinActivity. The timer's background loop and the main-thread callbacks
 * read and write the same fields: list, total_distance, total_time, currentPoint and TakePhotoing.
 */
package com.callaren.ipk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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
import com.callaren.ipk.FileImageUpload;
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

import java.io.File;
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

/**
 * Implements SensorEventListener so onSensorChanged can feed the marker heading while the runner
 * stands still; onDestroy unregisters from sm when sm is set.
 */
public class SchoolRunningActivity extends Activity implements SensorEventListener{
	/**本地数据库*/
	private SQLiteDatabase db;
	
	/**
	 * Reassigned to different preference files ("config", "uploadImage", "YuePao"), so it holds
	 * whichever file was opened last.
	 */
	private SharedPreferences preference;
	
	private Button game_over, game_return, game_playAgain, playBegin, locate,
	statelliteMap;
	/**
	 * scoreTV and coinIV are ImageViews because score and coins are drawn as digit bitmaps built
	 * by NumberBitmap, not as text.
	 */
	private ImageView coinIV, speedIndex, scoreTV, gameGps, setting;
	private TextView leftPointsAmount, nextPointTV, aveSpeedTV, ranDistance,
	currentSpeedTV, game_ready_msg, timeTV, nameTV;
	// 拍照布局
	private RelativeLayout takePhotoLayout,gameOptions;
	// 拍照(上传照片)
	private Button takePhoto;
	
	//加载对话框
	private ProgressDialog pd;
	
	//地图及定位
	private MapView mapView;
	/**
	 * Map controller for mapView; onDestroy clears it and sets it to null, and several methods
	 * check for null before drawing.
	 */
	private BaiduMap bdMap;
	private MyLocationData locData;
	private UiSettings mUiSettings;
	private BDLocation startLocation;
	private LocationClient client;
	/**
	 * Shared by the zoom buttons and init to hold the last map status update that was built.
	 */
	private MapStatusUpdate u;
	private float zoom;
	/**
	 * Latest fix from every location callback, GPS or not; the locate button, the start request
	 * and the timer's recentring all use it.
	 */
	private LatLng myLatlng;
	private MyLocationConfiguration.LocationMode currentMode;
	private BitmapDescriptor locateMarker;
	
	// GameDate所有游戏数据
	private List<Point> points;
	/**
	 * tempRoutes holds the points from the start reply, or a copy of points in YuePao mode; list
	 * is the working queue, and its element 0 is always the next target, removed when reached.
	 */
	private List<Point> tempRoutes,list;
	/**
	 * Track of every fix accepted during the run; SendRunMsg hands it to the application.
	 */
	private List<LatLng> myRoutes;
	/**
	 * center is the midpoint between currentPoint and the next target, used to pan the map;
	 * currentPoint is the last accepted GPS fix and the origin for speed and distance legs.
	 */
	private LatLng center,currentPoint=null;
	/**
	 * isFirstLoc seeds currentPoint on the first callback; gameEnd marks the distance-only phase
	 * after all points are done; runStart becomes true in StartRun; sendStartRunSuccess marks a
	 * successful start; gpsLocate enables the play button.
	 */
	private boolean isFirstLoc = true,gameEnd=false,runStart=false,sendStartRunSuccess=false,gpsLocate=false,isNeedPhoto=false;
	private double currentSpeed=0;
	
	private MyBDLocationListener listener;
	
	
	/**
	 * 方向角
	 */
	private float currentOrientation=0;
	
	// 总分数
	private int totalScore = 0;
	/**
	 * Bonus score from reaching points, added to the timer's score formula on every tick; a
	 * resumed game loads the saved score into it.
	 */
	private int awardScore=0;

	/**
	 * Grows by one per counted second and is the time part of totalScore.
	 */
	private int secondScore;
	// 总金币
	private int golds = 0;
	
	/**
	 * Bonus coins from reaching points, added to distance to form golds.
	 */
	private int awardCoins=0;
	
	// 自定义的应用类
	private MyApplication myApp;

	// 下一个地址,自增变量,记录下一个点的编号
	private int nextPointNumber=1;
	// 总共的点的数量
	private int TotalPoints=0;

	// 记录总距离
	private double total_distance =0;
	// 记录总时间
	private int total_time=0;
	//记录上个目标点时间
	private long currentTime=0;

	/**
	 * True while the photo step is pending; it freezes the timer's counting and stops track,
	 * distance and currentPoint updates in the location listener.
	 */
	private boolean TakePhotoing=false;

	/**
	 * Read from GameDataSave in init; false means a saved, unfinished run is resumed in
	 * refreshList and the countdown starts at once in startGame.
	 */
	private boolean lastGameOver=true;
	
	/**
	 * Sent to WinActivity; set only when the run ends with the required length and an average
	 * speed inside the configured range, or at the end of a YuePao route.
	 */
	private boolean LevelFinish=false;
	
	// 用于定义计时器显示的方式
	private SimpleDateFormat format;
	/** 程序开始和结束时间*/
	private String StartTime,EndTime;
	
	/**.是否静音标示**/
	private boolean Mute;

	// 保存游戏数据
	private GameDataSave gameDataSave;
	/**
	 * Becomes true once the start point is reached or a saved run is resumed; it decides which
	 * flag images setFlag draws before the run starts.
	 */
	private boolean getFirstPoint;
	
	/**
	 * Scales the distance-label bitmaps in updateRoute to 60%.
	 */
	private Matrix matrix;

	/**
	 * Arrival radius for isArrive and the accuracy circle of the location marker, in the units
	 * GameUtil.getDistance returns, which the screen shows as metres.
	 */
	private final float Totalradius=20;
	
	private ImageLoader imageLoader;
	private ImageView headIcon;
	private Bitmap coinsBm;
	// 界面上数字图片
	private Bitmap headImage, distanceBm = null,
			scoresBm = null;
	
	/**
	 * Satellite count of the last fix; -1 until the first callback.
	 */
	private int GpsNumber=-1;
	// 要求跑步的总距离
	private int Lengths=2000;
	/**
	 * rotateTime cycles 1 to 5 with the timer ticks; beginAngle is the speed needle's last angle,
	 * so each needle animation starts where the previous one ended.
	 */
	private int rotateTime=1, beginAngle;
	/**
	 * Set by the location listener from the current speed band and read by the timer to colour the
	 * speed text: 1 green, 2 yellow, 3 orange, 4 red.
	 */
	private int speedRatio=1;// 当前速度的级别 4级别从低到高

	// 旗标上是否显示编号
	private boolean markNumber=true;
	// 震动器
	private Vibrator vibrator;
	/**
	 * Value of the "Success" field in the start reply; it stays false when no reply was parsed.
	 */
	private boolean startRequest=false;
	/**
	 * Raw start-request reply, written on the background thread and read in onPostExecute.
	 */
	private String content;
	private int FieldId;
	/**
	 * Running timer; GameOver, restart and the back dialog cancel it when it is running.
	 */
	private GameAsyncTask myTask;
	private AlertDialog myDialog;
	
	/**游戏编号**/
	private String GameId;
	/**参与狩猎ID*/
	private String IIDD;

	/**
	 * Sound played on every point arrival.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * "IsSchool" and "YuePao" choose different start, save and finish paths; any other value
	 * follows the non-IsSchool ones.
	 */
	private String GameMode="IsSchool";
	// 游戏计时
	public class GameAsyncTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object... params) {
			if (isCancelled()) {
				return null;
			}
			// While TakePhotoing is true, nothing is counted or published, so time, score and
			// coins stay frozen until the photo step ends.
			while (!isCancelled()) {
				if (!TakePhotoing) {
					total_time++;
					secondScore++;
					// Example: 600 s, 1500 m and a 500 bonus give 600 + 4500 + 500 = 5600, which
					// is capped to 5000.
					totalScore=(int)Math.round(secondScore + total_distance*3+awardScore);
					if (totalScore>5000) {
						totalScore=5000;
					}
					// Coins are one per unit of distance plus bonus coins, capped at 2000; 1500 m
					// with 150 bonus coins gives 1650.
					golds=(int)Math.round(total_distance+awardCoins);
					if (golds>2000) {
						golds=2000;
					}
					System.gc();
					// Hands one UI refresh to onProgressUpdate on the main thread before sleeping
					// a second.
					publishProgress(1);
					SystemClock.sleep(1000);
					// rotateTime goes 1, 2, 3, 4, 5, 1, and so on, one step per tick, so the
					// recentre and autosave branches in onProgressUpdate each fire about once
					// every five seconds.
					if (rotateTime >= 5) {
						rotateTime = 1;
						continue;
					}
					rotateTime++;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (!this.isCancelled()) {
				// Map recentring and autosave happen only while a target list exists and is not
				// empty, so the distance-only phase with a cleared list skips them.
				if (list!=null&&!list.isEmpty()) {
					if (rotateTime == 1&&center!=null) {
						MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(myLatlng);
						if (bdMap != null && u != null){
							bdMap.animateMapStatus(u);
						}
					} else if (rotateTime == 2 && mapView != null
							&& bdMap != null) {
					} else if (rotateTime == 5) {
						// Periodic autosave with a final argument of 0; GameOver and the back
						// dialog save the same values with 1.
						if (GameMode.equals("IsSchool")) {
							// 保存游戏数据
							gameDataSave.SaveGameData(0, FieldId, 0, 0, Lengths, 0, StartTime,
									totalScore,(int) Math.round(total_distance), total_time, golds,
									0, nextPointNumber, 0);
						}else{
							// 保存游戏数据
							gameDataSave.SaveGameData(3, FieldId, 0, 0, 0, 0, StartTime,
									totalScore, (int) Math.round(total_distance), total_time, golds,
									0, nextPointNumber, 0);
						}
					}
				}
				Date date = new Date();  
		        // Elapsed seconds become milliseconds, shifted by a fixed 28,800,000 ms, before
		        // SimpleDateFormat renders them as HH:mm:ss in the default time zone.
		        date.setTime(total_time*1000-28800000);   
		        String time =format.format(date);
				timeTV.setText(time);
				showAnimation(currentSpeed);
				if (speedRatio==1) {
					currentSpeedTV.setTextColor(Color.parseColor("#009900"));
				}else if (speedRatio==2) {
					currentSpeedTV.setTextColor(Color.YELLOW);
				}else if (speedRatio==3) {
					currentSpeedTV.setTextColor(Color.parseColor("#FF6600"));
				}else if (speedRatio==4) {
					currentSpeedTV.setTextColor(Color.RED);
				}
				currentSpeedTV.setText(currentSpeed+"m/s");
				// Example: 1234 m over 400 s is 3.085, round(30.85) = 31, shown as 3.1 m/s.
				double aveSpeed=total_distance/total_time;
				aveSpeed=(double)Math.round(aveSpeed*10)/10;
				aveSpeedTV.setText(aveSpeed+"m/s");
				// Both speed bounds are inclusive here, but TakePhotoDone and UpdateTotolDistance
				// use a strict upper bound, so a speed equal to the maximum shows green yet does
				// not set LevelFinish.
				if (aveSpeed>=myApp.getSchoolRun().getMinSpeed()&&aveSpeed<=myApp.getSchoolRun().getMaxSpeed()) {
					aveSpeedTV.setTextColor(Color.parseColor("#ADFF2F"));
				}else {
					aveSpeedTV.setTextColor(Color.parseColor("#FF4455"));
				}
				NumberBitmap nb1 = new NumberBitmap(SchoolRunningActivity.this);
				NumberBitmap nb2=new NumberBitmap(SchoolRunningActivity.this);
				// The previous score bitmap is recycled before a new one replaces it on each tick.
				if (scoresBm != null && !scoresBm.isRecycled()) {
					scoresBm.recycle();
					scoresBm = null;
				}
				if (coinsBm!=null&&coinsBm.isRecycled()) {
					coinsBm.recycle();
					coinsBm = null;
				}
				scoresBm = nb1.ChangeNumberToBitmap(totalScore+"");
				coinsBm=nb2.ChangeNumberToBitmap(golds+"");
				scoreTV.setImageBitmap(scoresBm);
				coinIV.setImageBitmap(coinsBm);

				// Below 1000 it shows whole metres; otherwise 1234 becomes round(123.4) = 123,
				// then 123 / 100 = 1.23 km.
				if (total_distance < 1000) {
					ranDistance.setText((int)Math.round(total_distance) + "m");
				} else {
					ranDistance.setText(Math.round(total_distance / 10.0) / 100.0f
							+ "km");
				}
				// The distance turns green once the required Lengths is reached.
				if (total_distance>=Lengths) {
					ranDistance.setTextColor(Color.parseColor("#ADFF2F"));
				}else {
					ranDistance.setTextColor(Color.parseColor("#FF4455"));
				}
				// In the distance-only phase the points label turns into remaining metres; for
				// example, Lengths 2000 and 1650 covered show 350.
				if (gameEnd&&total_distance<Lengths) {
					leftPointsAmount.setText("剩"+(Lengths-Math.round(total_distance))+"米");
				}
			}
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}
	
	
	/**动画展示**/
	private Animation startAnim1, startAnim2,rotateAnim,showButton1,showButton2,showButton3,showButton4,hideButton1,
	 hideButton2,hideButton3,hideButton4;

	/**
	 * Grows the countdown text from 20% to full size around its centre; ReadyTask sets its
	 * duration.
	 */
	Animation zoomAnim = new ScaleAnimation(0.2f, 1, 0.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);

	/**
	 * Pulse on the play button, started when a GPS fix arrives; init fills it.
	 */
	private AnimationSet startAnimSet=new AnimationSet(true);
	/**
	 * Music service intent; onResume starts it and onPause stops it when Mute is true.
	 */
	private Intent music = new Intent("com.callaren.Android.MUSIC");

	/**
	 * Request code checked in onActivityResult for the camera screen GameUtil.TakePhoto opens.
	 */
	private final int TAKE_PHOTO = 1;

	private Animation photoAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init must run before getApplicationMsg and setOnClick because it creates pd and finds
		// headIcon, nameTV and the buttons those methods use.
		super.onCreate(savedInstanceState);
		myApp=(MyApplication)getApplication();
		//初始化地图资源
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_school_running);
		// Without a current user, the activity finishes before init, so fields such as pd, client
		// and bdMap stay null; onDestroy checks them for null.
		if (myApp.getCurrentUser()==null) {
			MyToast.showToast(SchoolRunningActivity.this, 2000, "您的应用已经被\n后台进程杀掉\n正在重启应用!");
			finish();
		}else {
			//设置屏幕常亮
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			preference = getSharedPreferences("config", MODE_PRIVATE);
			Mute = preference.getBoolean("Mute", false);
			mediaPlayer=GameUtil.getMediaPlayerResource(this,1);
			init();
			getApplicationMsg();
			setOnClick();
			
			
			// The loading dialog stays up until the first location callback dismisses it in the
			// isFirstLoc branch.
			pd.show();
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(true);
			// Cancelling the loading dialog with back stops location updates and leaves the
			// activity.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					client.stop();
					pd.dismiss();
					SchoolRunningActivity.this.finish();
				}
			});
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called when the point list has emptied, either straight away or after a successful photo
	 * upload. With Lengths reached, LevelFinish is set from the average speed in [min, max) and
	 * the run ends; otherwise the distance-only phase begins and UpdateTotolDistance ends the run
	 * later.
	 */
	public void TakePhotoDone() {
		if (total_distance>=Lengths) {
			double aveSpeed=total_distance/total_time;
			if (aveSpeed>=myApp.getSchoolRun().getMinSpeed()&&aveSpeed<myApp.getSchoolRun().getMaxSpeed()) {
				LevelFinish=true;
			}else {
				LevelFinish=false;
			}
			GameOver();
		} else {
			// 跑完所有点后依旧要跑完全部距离后结束游戏
			gameEnd = true;
			// Removes all flags and route lines because no targets remain; the listener stops
			// redrawing routes once list is empty.
			bdMap.clear();
			leftPointsAmount.setText("已跑完全程");
			leftPointsAmount.setTextColor(Color.YELLOW);
			MyToast.showToast(SchoolRunningActivity.this, 1000, "恭喜跑完全程跑点，\n但未达到"+Lengths+"米，\n请继续跑到"+Lengths+"米为止!");
			// Turns the map back to north-up for the free-running phase.
			MapStatus ms = new MapStatus.Builder(bdMap.getMapStatus())
			.rotate(0).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
			bdMap.animateMapStatus(u);
		}
	}

	// 拍照返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 (Activity.RESULT_FIRST_USER, not RESULT_OK) from the TAKE_PHOTO
		// request counts as a photo taken.
		if (resultCode == 1 && requestCode == TAKE_PHOTO) {
			// 保存已拍照并没有成功上传
			preference = getSharedPreferences("uploadImage", MODE_PRIVATE);
			Editor editor = preference.edit();
			editor.putString("file", myApp.getRun().getRunId());
			editor.putBoolean("uploaded", false);
			editor.commit();
			uploadAlert();
		} else {
			MyToast.showToast(SchoolRunningActivity.this, 1000, "拍照不成功，请重拍...");
		}
	}

	// 提示上传照片
	public void uploadAlert() {
		// The dialog cannot be cancelled, so uploading is the only way on; every failed upload
		// calls this method again.
		new AlertDialog.Builder(this)
				.setTitle("上传照片")
				.setMessage("请先上传照片方可继继续游戏哦...")
				.setCancelable(false)
				.setPositiveButton("立刻上传", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new UploadPohotTask().execute();
					}
				}).show();
	}

	// 放大
	public void ZoomIn(View v) {
		
			// The limit of 20 matches setMaxAndMinZoomLevel(20, 11) in init.
			zoom=bdMap.getMapStatus().zoom;
			if (zoom<20) {
			u = MapStatusUpdateFactory.zoomIn();
			bdMap.animateMapStatus(u);
			zoom=bdMap.getMapStatus().zoom;
			}
	}
	// 缩小
	public void ZoomOut(View v) {
		zoom=bdMap.getMapStatus().zoom;
		// Zooming out stops at level 11, the minimum set in init.
		if (zoom>11) {
			u = MapStatusUpdateFactory.zoomOut();
			bdMap.animateMapStatus(u);
			zoom=bdMap.getMapStatus().zoom;
		}
	}
	
	// 游戏选项的显示
	public void showGameOption() {
		// The three buttons slide up from 7, 6 and 5 of their own heights below, so they arrive
		// one after another.
		gameOptions.setVisibility(View.VISIBLE);
		game_return.startAnimation(showButton2);
		game_playAgain.startAnimation(showButton3);
		game_over.startAnimation(showButton4);
	}

	// 游戏选项的隐藏
	public void hideGameOption() {
		// The layout is hidden after 300 ms, the length of the hide animations, so the buttons
		// finish sliding down before they vanish.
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
	
	public void SettingClick(View v) {
		// The options menu can open only after StartRun has set runStart.
		if (runStart) {
			if (gameOptions.getVisibility()==View.INVISIBLE) {
				showGameOption();
			}else {
				hideGameOption();
			}
		}else {
			MyToast.showToast(SchoolRunningActivity.this, 1000, "您必须成功开始游戏后方可点击此处...");
		}
	}

	//用户信息
	public void getApplicationMsg() {
		String nickname=myApp.getCurrentUser().getNickName();
		//本地数据库
		DBFriendMsgHelper helper=new DBFriendMsgHelper(this);
		SQLiteDatabase db=helper.getReadableDatabase();
		// Reads the head-image URL of the current user from the local FriendsMsg table, using the
		// first column of the first row.
		Cursor cursor=db.rawQuery("select HeadImgUrl from FriendsMsg where UserID="+myApp.getUserID(), null);
		cursor.moveToFirst();
		imageLoader=new ImageLoader(this);
		/*设置图标*/
		String headUrl=cursor.getString(0);
		// ImageLoader loads headUrl into headIcon; the cursor and database are closed right after
		// the call.
		imageLoader.DisplayImage(headUrl, headIcon, false);
		cursor.close();
		db.close();
		nameTV.setText(nickname);
	}
	
	private SensorManager sm;
	
	private void init() {
		pd=new LoadingDialog(this);
		
		gameDataSave = new GameDataSave(this);
		/**区域信息*/
		Lengths=myApp.getSchoolRun().getLengths();
		
		if (myApp.getSchoolRun().getIsNeedPhoto()==1) {
			isNeedPhoto=true;
		}else {
			isNeedPhoto=false;
		}
		
		// Whether the last saved game finished; refreshList and setFlag branch on it.
		lastGameOver = gameDataSave.getIsGameOver();

		GameId=this.getIntent().getStringExtra("GameId");
		//查询数据库
		db=new DBHuntGameHelper(this).getReadableDatabase();
		// Looks up the participation id for the GameId passed in the intent; with no matching row,
		// IIDD stays null and goes to WinActivity as null.
		Cursor cursor=db.rawQuery("select IIDD from JoinHuntGame where GameId=?", new String[] { String.valueOf(GameId) });
		if (cursor.moveToFirst()) {
			IIDD=cursor.getString(0);
		}
		db.close();
	    //点标记
		points=myApp.getPoints();
		// Null, empty and "Running" all become "IsSchool"; "YuePao" and any other value keep their
		// name.
		GameMode=myApp.getRun().getRunMode();
		if (GameMode==null||GameMode.equals("")) 
			GameMode="IsSchool";
		else if (GameMode.equals("Running")) 
			GameMode="IsSchool";
		if (GameMode.equals("YuePao")) {
			// YuePao sends no start request, so its start time comes from the Run the application
			// already holds.
			StartTime=myApp.getRun().getStartTime();
		}
		
		//路线信息
		myRoutes=new ArrayList<LatLng>();
		
		//加载动画
		startAnim1 = new ScaleAnimation(1, 1.4f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		startAnim2 = new ScaleAnimation(1, 0.714f, 1, 0.833f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		startAnim1.setDuration(1500);
		startAnim2.setDuration(1500);
		startAnim2.setStartOffset(1500);
		startAnimSet.addAnimation(startAnim1);
		startAnimSet.addAnimation(startAnim2);
		startAnimSet.setInterpolator(new LinearInterpolator());
		// Spins the setting icon every 3 s for as long as the run lasts; StartRun starts it.
		rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setDuration(3000);
		rotateAnim.setRepeatCount(Animation.INFINITE);

		rotateAnim.setInterpolator(new LinearInterpolator());
		// Show animations start 8, 7, 6 and 5 view heights below and slide into place; the hide
		// animations reverse this over the same 300 ms.
		showButton1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,8.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		showButton2= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,7.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		showButton3= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,6.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		showButton4= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,5.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		hideButton1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF, 8.0f);
		hideButton2= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF, 7.0f);
		hideButton3= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF, 6.0f);
		hideButton4= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF, 5.0f);
		showButton1.setDuration(300);
		showButton2.setDuration(300);
		showButton3.setDuration(300);
		showButton4.setDuration(300);
		hideButton1.setDuration(300);
		hideButton2.setDuration(300);
		hideButton3.setDuration(300);
		hideButton4.setDuration(300);
		// 画面大小
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		

		format = new SimpleDateFormat("HH:mm:ss");

		matrix = new Matrix();

		matrix.postScale(0.6f, 0.6f); // 长和宽放大缩小的比例
		
		gameOptions = (RelativeLayout) findViewById(R.id.school_options);
		game_return = (Button) findViewById(R.id.school_return);
		game_playAgain = (Button) findViewById(R.id.school_playAgain);
		game_over = (Button) findViewById(R.id.school_game_over);

		TouchAnimation.setOnTouchAnim(game_return,200);
		TouchAnimation.setOnTouchAnim(game_playAgain,200);
		TouchAnimation.setOnTouchAnim(game_over,200);
		
		locate = (Button) findViewById(R.id.school_locate);
		playBegin = (Button) findViewById(R.id.school_begin);
		statelliteMap=(Button)findViewById(R.id.school_statellite_map);
		takePhotoLayout = (RelativeLayout) findViewById(R.id.school_take_photoLayout);
		takePhoto = (Button) findViewById(R.id.school_take_photo);
		ranDistance = (TextView) findViewById(R.id.school_ranDistance);
		scoreTV = (ImageView) findViewById(R.id.school_score);
		gameGps = (ImageView) findViewById(R.id.school_gps);
		timeTV = (TextView) findViewById(R.id.school_time);
		// Screens narrower than 720 pixels get a 26dip timer text so the clock fits.
		if (width < 720) {
			timeTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
		}
		leftPointsAmount = (TextView) findViewById(R.id.school_leftPointsAmount);
		currentSpeedTV = (TextView) findViewById(R.id.school_currentSpeed);
		aveSpeedTV = (TextView) findViewById(R.id.school_aveSpeed);
		coinIV = (ImageView) findViewById(R.id.school_coins);
		nextPointTV =(TextView)findViewById(R.id.school_nextPoint);
		nameTV=(TextView)findViewById(R.id.school_nameTV);
		game_ready_msg = (TextView) findViewById(R.id.school_ready_msg);
		speedIndex = (ImageView) findViewById(R.id.school_speed_index);
		setting=(ImageView)findViewById(R.id.school_setting);
		headIcon=(ImageView)findViewById(R.id.school_headIcon);
		// 设置地图属性
		mapView = (MapView) findViewById(R.id.school_mapView);
		bdMap = mapView.getMap();
		//设置最大最小缩放级别
		bdMap.setMaxAndMinZoomLevel(20, 11);
		//设置缩放级别19
		u = MapStatusUpdateFactory.zoomTo(19);
		bdMap.setMapStatus(u);
		//开启定位图层
		bdMap.setMyLocationEnabled(true);
		//定位模式
		currentMode = MyLocationConfiguration.LocationMode.NORMAL;
		//隐藏缩放控件
		mapView.showZoomControls(false);
		//地图UI设置
		mUiSettings=bdMap.getUiSettings();
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setOverlookingGesturesEnabled(false);
		//定位初始化
		listener=new MyBDLocationListener();
		client=new LocationClient(this);
		client.registerLocationListener(listener);
		LocationClientOption option = new LocationClientOption();
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setOpenGps(true);// 打开gps

		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setNeedDeviceDirect(false);// 返回的定位结果是否包含手机机头的方向
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(3000);
		client.setLocOption(option);
		client.start();
		
		//加载自定义定位图标
		Bitmap locateS = BitmapFactory.decodeResource(getResources(),
				MyApplication.personDImgArr[myApp.getUserStatic().getPersonId()-1].intValue());
		// The avatar is turned into the arrow marker, then scaled to 20% for the location layer.
		locateS=ArrowCar.MakeArrowCar(this,locateS);
		Matrix matrix = new Matrix();//缩放图标
		matrix.postScale(.2f, .2f);
		locateMarker = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(locateS, 0, 0, locateS.getWidth(), locateS.getHeight(), matrix, true));
		// NORMAL mode with direction enabled, so the marker turns with the direction put into
		// MyLocationData.
		bdMap.setMyLocationConfigeration(new MyLocationConfiguration(currentMode, true, locateMarker));
		
	}
	
	public void setOnClick(){
		
		takePhoto.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// Taps count only while the photo step is active; the camera result comes back to
				// onActivityResult with TAKE_PHOTO.
				if (TakePhotoing) {
					GameUtil.TakePhoto(
							SchoolRunningActivity.this,
							myApp.getRun().getRunId());
				}
			}
		});
		
		statelliteMap.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int mapType=bdMap.getMapType();
				if (mapType==BaiduMap.MAP_TYPE_NORMAL) {
					bdMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
					statelliteMap.setBackgroundResource(R.drawable.statellite_press);
				} else {
					bdMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
					statelliteMap.setBackgroundResource(R.drawable.statellite);
				}
			}
		});
		
		// Press feedback: grows the button to 120% in 100 ms and holds it until ACTION_UP clears
		// it.
		final Animation anim=new ScaleAnimation(1,1.2f,1,1.2f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		anim.setDuration(100);
		anim.setFillAfter(true);
		//启动游戏按钮
		playBegin.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// gpsLocate is set from the listener, so starting needs a GPS-type fix while the
				// play button is visible.
				if (gpsLocate) {
					// YuePao skips the server: it copies the preloaded points into tempRoutes and
					// marks the start as successful itself before startGame.
					if (GameMode.equals("YuePao")) {
						sendStartRunSuccess=true;
						//赛跑点信息
						tempRoutes=new ArrayList<Point>();
						for (Point point:points) {
							tempRoutes.add(point);
						}
						startGame();
					}else {
						// Other modes ask the server to start; StartAsyncTask calls startGame only
						// after a successful reply.
						new StartAsyncTask().execute();
					}
				} else {
					MyToast.showToast(
							SchoolRunningActivity.this, 1000,
							"GPS未定位成功,\n请等待GPS定位成功...");
				}
			}
		});
		playBegin.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN://按下
						playBegin.startAnimation(anim);
						break;
					case MotionEvent.ACTION_UP://弹起
						playBegin.clearAnimation();
						break;
					default:
						break;
				}
				// Returning false lets the click listener still receive the tap after the press
				// animation.
				return false;
			}
		});
				
		//点击定位
		locate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(myLatlng);
				bdMap.animateMapStatus(u);	
			}
		});
		
		//设置返回游戏
		game_return.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				hideGameOption();
			}
		});
				
		// 重新开始游戏
		game_playAgain.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						hideGameOption();
						// A restart needs at least 1 power. It cancels the timer, stops location
						// and opens a fresh instance of this activity, which reads the saved state
						// through GameDataSave.
						if (myApp.getUserStatic().getPowers() >= 1) {
							if (myTask!=null&&myTask.getStatus()==AsyncTask.Status.RUNNING) {
								myTask.cancel(true);
							}
							client.stop();
							finish();
							Intent intent = new Intent(SchoolRunningActivity.this,	SchoolRunningActivity.class);
							startActivity(intent);
						} else {
							MyToast.showToast(SchoolRunningActivity.this, 1000, "体力不足，无法重新开始...");
						}
					}
				});
		// 游戏结束
		game_over.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						GameOver();
					}
				});
		
	}
	
	public void showTakePhoto() {
		// Setting TakePhotoing freezes the timer and location tracking until hideTakePhoto clears
		// it after a successful upload.
		TakePhotoing = true;
		// Endless 500 ms pulse to 130% that draws attention to the photo button.
		photoAnim = new ScaleAnimation(1, 1.3f, 1, 1.3f,Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		photoAnim.setDuration(500);
		photoAnim.setRepeatCount(Animation.INFINITE);
		takePhotoLayout.setVisibility(View.VISIBLE);
		takePhoto.startAnimation(photoAnim);
	}

	public void hideTakePhoto() {
		TakePhotoing = false;
		takePhotoLayout.setVisibility(View.INVISIBLE);
		takePhoto.clearAnimation();
	}
	
	public boolean isNetworkConnected() {
        // Returns false when there is no active network, otherwise the active network's
        // availability.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {// 表示有网络
            return networkInfo.isAvailable();
        }
        return false;	
	}
	
	// 检查GPS是否开启
	public void isGpsOpen() {
		LocationManager manager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// Offers the system location settings when the GPS provider is off; choosing cancel just
		// closes the dialog.
		if (!manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("您未开启GPS，是否进入GPS设置界面？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(intent);
								}
							}).setNegativeButton("取消", null).show();
		}
	}

	public void getPoints() {
		// Builds a new list holding the same Point objects as points, so removing entries leaves
		// points whole.
		list=new ArrayList<Point>();
		for (Point point : points) {
			list.add(point);
		}
	}
	@SuppressLint("InlinedApi")
	public void StartRun() {
		if (bdMap!=null) {
			if (list!=null) {
				list.isEmpty();
			}
			// YuePao runs store their YPID in the "YuePao" preferences once the run begins.
			if (GameMode.equals("YuePao")) {
				preference = getSharedPreferences("YuePao", MODE_PRIVATE);
				Editor editor = preference.edit();
				editor.putString("YPID", myApp.getRun().getYPID());	
				editor.commit();
			}
			setting.startAnimation(rotateAnim);
			runStart=true;
			// The timer loop never returns until cancelled, so it gets its own thread pool; on the
			// default serial executor it would block ReadyTask, StartAsyncTask and
			// UploadPohotTask.
			myTask=new GameAsyncTask();
			myTask.executeOnExecutor(Executors.newCachedThreadPool(), 0);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The music service runs only while the activity is in the foreground and Mute is true.
		if (Mute) {
			startService(music);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Mute) {
			stopService(music);
		}
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (pd!=null&&pd.isShowing()) {
			pd.dismiss();
		}
		if (headImage!=null) {
			headImage=null;
		}
		
		if (scoresBm != null) {
			scoresBm.recycle();
			scoresBm = null;
		}
		if (distanceBm != null) {
			distanceBm.recycle();
			distanceBm = null;
		}
		if (bdMap!=null) {
			bdMap.clear();
			bdMap=null;
		}
		if (mapView!=null) {
			// The map view is destroyed together with the activity, after the map overlays are
			// cleared.
			mapView.onDestroy();
		}
		if (sm!=null) {
			sm.unregisterListener(this);
		}
		if (vibrator!=null) {
			vibrator.cancel();
			vibrator=null;
		}
		if (client!=null) {
			client.stop();
		}
		if (scoresBm!=null) {
			scoresBm.recycle();
			scoresBm=null;
		}
		
		music=null;
		System.gc();
	}
	
	/**
	 * Draws a flag marker. currentOrNext 1 is the next target and 2 is the one after it. During
	 * the run, 1 uses next_flag while more than one point remains and end_point for the last one,
	 * and 2 uses a flag numbered nextPointNumber + 1. Before the run, a fresh game shows a plain
	 * start_point and a flag numbered 1; a resumed game shows numbered next and following flags.
	 */
	public void setFlag(LatLng latlng, int currentOrNext) {
		if (bdMap != null) {
			Bitmap flag = null;
			InputStream is = null;
			int number = nextPointNumber;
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
				if (!getFirstPoint || (getFirstPoint && lastGameOver)) {
					if (currentOrNext == 1) {
						is = getResources().openRawResource(R.drawable.start_point);
						markNumber = false;
					} else if (currentOrNext == 2) {
						is = getResources().openRawResource(R.drawable.flag);
						flag = GameUtil.NumberFlag(BitmapFactory.decodeStream(is), 1);
						markNumber = false;
					}
				} else {
					if (currentOrNext == 1) {
						is = getResources().openRawResource(R.drawable.next_flag);
						flag = BitmapFactory.decodeResource(getResources(), R.drawable.next_flag);
						markNumber = true;
					} else if (currentOrNext == 2) {
						is = getResources().openRawResource(R.drawable.flag);
						markNumber = true;
						number = number + 1;
					}
				}
			}
			// Before the run, a number is drawn whenever markNumber is set.
			if (!runStart && markNumber) {
				flag = GameUtil.NumberFlag(BitmapFactory.decodeStream(is), number);
			}
			// During the run, numbers are drawn only while more than one point remains, so the end
			// point is unnumbered.
			if (runStart && list.size() > 1 && markNumber) {
				flag = GameUtil.NumberFlag(BitmapFactory.decodeStream(is), number);
			}
			// With no numbered bitmap made, the plain image is decoded from the chosen stream.
			if (flag==null) {
				flag=BitmapFactory.decodeStream(is);
			}
			BitmapDescriptor flagIcon = BitmapDescriptorFactory
					.fromBitmap(flag);
			OverlayOptions oo = new MarkerOptions().icon(flagIcon).position(latlng);
			bdMap.addOverlay(oo);
			flag.recycle();
		}
	}

	//更新路线
	private void updateRoute(LatLng currentPoint, LatLng nextPoint) {
		//清除历史记录
		bdMap.clear();
		List<LatLng> linePoints = new ArrayList<LatLng>();
		linePoints.add(currentPoint);
		linePoints.add(nextPoint);
		// With three points left, for example, a red line runs from the runner to list[0] and a
		// blue line from list[1] to list[0]; with one point left, a single blue line reaches it.
		if (list != null && list.size() >1 ) {
			// 绘制路线
			OverlayOptions oo = new PolylineOptions().width(5)
					.color(Color.RED).points(linePoints);
			bdMap.addOverlay(oo);
			setFlag(nextPoint, 1);
			// 绘制下一个点
					LatLng nextNextLatlng = new LatLng(list.get(1).getLat(), list
							.get(1).getLng());
					// Reuses the two-element list by replacing its first entry, so the blue line
					// runs from the following point to the next target.
					linePoints.set(0, nextNextLatlng);
					oo = new PolylineOptions().width(5).color(Color.BLUE)
							.points(linePoints);
					bdMap.addOverlay(oo);
					setFlag(nextNextLatlng, 2);
			}else if(list!=null&&list.size()==1){
				// 绘制路线
				OverlayOptions oo = new PolylineOptions().width(5)
						.color(Color.BLUE).points(linePoints);
				bdMap.addOverlay(oo);
				
				setFlag(nextPoint, 1);	
			}
		
		NumberBitmap nb = new NumberBitmap(SchoolRunningActivity.this);
		// The straight-line distance to the next target, rounded and drawn as a scaled digit
		// marker at the midpoint of the two points.
		int distance = (int) Math.round(GameUtil.getDistance(
				currentPoint.latitude, currentPoint.longitude, nextPoint.latitude,
				nextPoint.longitude));
		Bitmap bmDistance = nb.ChangeNumberToBitmap(distance + "");
		
		BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(Bitmap
				.createBitmap(bmDistance, 0, 0, bmDistance.getWidth(),
						bmDistance.getHeight(), matrix, true));
		LatLng cenLatLng = GameUtil
				.CenterLatLng(currentPoint, nextPoint);
		//显示两点间距离
		OverlayOptions disOO = new MarkerOptions().icon(bd).position(cenLatLng);
		bdMap.addOverlay(disOO);
	}
	
	// 更新总距离长度
	private void UpdateTotolDistance(LatLng from, LatLng to) {
		// Adds one leg between accepted fixes; the running total is rounded to a whole number each
		// time, so 100 + 0.4 stays 100 and 100 + 0.6 becomes 101.
		double distanceBetween = GameUtil.getDistance(from.latitude,
				from.longitude, to.latitude, to.longitude);
		total_distance = (int) Math.round(total_distance + distanceBetween);
		// Only in the distance-only phase does reaching Lengths end the run; for example, 2003 m
		// in 800 s averages 2.5 and sets LevelFinish when 2.5 is within [min, max).
		if (gameEnd&&total_distance>=Lengths) {
			double aveSpeed=total_distance/total_time;
			if (aveSpeed>=myApp.getSchoolRun().getMinSpeed()&&aveSpeed<myApp.getSchoolRun().getMaxSpeed()) {
				LevelFinish=true;
			}else {
				LevelFinish=false;
			}
			GameOver();
		}
	}
	//旋转地图
	private void RotateMap(LatLng from, LatLng to) {
		if (bdMap != null && from != null && to != null) {
			// Turns the map so the bearing from from to to points up; a null map or null endpoint
			// does nothing.
			float rotateAngle = (float) GameUtil.Azimuth(from.latitude,
					from.longitude, to.latitude, to.longitude);
			MapStatus ms = new MapStatus.Builder(bdMap.getMapStatus())
					.rotate(rotateAngle).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
			bdMap.animateMapStatus(u);
		}
	}

	// 是否作弊
	public boolean isCheat(LatLng latlng, long time, int speed) {
		// Elapsed timer seconds since currentPoint was last set; a gap of 0 makes the double
		// division give Infinity, or NaN when the distance is also 0.
		long timeGap = total_time - currentTime;
		double distance = GameUtil.getDistance(latlng.latitude,
				latlng.longitude, currentPoint.latitude, currentPoint.longitude);
		return distance / timeGap > speed;
	}
	
	// 保存跑步数据到应用
	public void SendRunMsg() {
		// Copies the final totals and the recorded track into the application's Run for later
		// screens.
		myApp.getRun().setLengths((int) total_distance);
		myApp.getRun().setTimes(total_time);
		myApp.setGamePoints(myRoutes);
		myApp.getRun().setScores(totalScore);
		myApp.getRun().setGoldCoins(golds);
	}

	public void GameOver() {
		// Location updates stop first so no further callback can trigger another GameOver while
		// this one finishes.
		client.stop();
		SendRunMsg();
		if (myTask!=null&&myTask.getStatus()==AsyncTask.Status.RUNNING) {
			myTask.cancel(true);
		}
		// 保存游戏数据
		if (GameMode.equals("IsSchool")) {
			// Final save with last argument 1; IsSchool saves with code 0 and Lengths, other modes
			// with code 3 and 0.
			gameDataSave.SaveGameData(0, FieldId, 0, 0,Lengths,0,StartTime, totalScore,
    				(int)Math.round(total_distance), total_time, golds, 0,nextPointNumber, 1);
		}else {
			gameDataSave.SaveGameData(3, FieldId, 0, 0,0,0,StartTime, totalScore,
    				(int)Math.round(total_distance), total_time, golds, 0,nextPointNumber, 1);
		}
		
		// 计算结束时间
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(myApp.getRun().getStartTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(date);
		// The end time is the Run's start time plus the counted seconds; a start of 08:00:00 and
		// 1500 s give 08:25:00.
		calendar.add(Calendar.SECOND,total_time);  //加上秒数
		date=calendar.getTime();
		EndTime=format.format(date);
		
		Intent intent = new Intent();
		intent.setClass(SchoolRunningActivity.this, WinActivity.class);
		intent.putExtra("GameId", GameId);//游戏编号
		intent.putExtra("IIDD", IIDD);//参与编号
		intent.putExtra("StartTime", StartTime);//开始时间
		intent.putExtra("EndTime", EndTime);//结束时间
		intent.putExtra("LevelFinish", LevelFinish);//赛跑是否达到要求
		intent.putExtra("Lengths", (int)Math.round(total_distance));//总距离
		intent.putExtra("Scores", totalScore);//分数
		intent.putExtra("Times", total_time);//秒数
		intent.putExtra("LastPoint", nextPointNumber);//最后一个点
		startActivity(intent);
		finish();
	}

	// 判断是否到达目的地
	public boolean isArrive(LatLng position, LatLng target, float radius) {
		// A missing position or target never counts as arrived; distance equal to the radius does
		// count.
		if (position == null || target == null)
			return false;
		else {
			return GameUtil.getDistance(position.latitude, position.longitude, target.latitude,
					target.longitude) <= radius;
		}
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// The device heading is used only while the runner is not moving; once moving, the
			// listener sets the heading from successive fixes.
			if (currentSpeed <= 0) {
				currentOrientation = event.values[0];
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	private void showAnimation(double currentSpeed) {
		 // GameUtil.rotateAngle maps the speed to a dial angle, and the needle turns there over 1
		 // s around a pivot at 70% width and 50% height.
		 int endAngle=GameUtil.rotateAngle(currentSpeed);
		 RotateAnimation anim = new RotateAnimation(beginAngle, endAngle,
		 Animation.RELATIVE_TO_SELF, 0.7f,
		 Animation.RELATIVE_TO_SELF, 0.5f);
		 anim.setDuration(1000);
		 speedIndex.startAnimation(anim);
		 beginAngle = endAngle;
	}

	// 开始游戏
	@SuppressLint("InlinedApi")
	public void startGame() {
		// Vibrates the pattern once, since -1 means no repeat.
		long[] pattern = { 100, 400, 100, 400, 100, 400 };
		vibrator.vibrate(pattern, -1);
		// Fills list before anything else reads it, either from the start reply or from the saved
		// game.
		refreshList();
		// A resumed game needs no arrival at the start point, so the countdown begins at once.
		if (!lastGameOver) {
			getFirstPoint = true;
			new ReadyTask().execute();
		}
		playBegin.setVisibility(View.INVISIBLE);
		playBegin.clearAnimation();
		// A route of exactly two points is run by distance only: the list is cleared, gameEnd is
		// set and the countdown starts without any targets.
		if (list.size()==2) {
			list.clear();
			gameEnd=true;
			leftPointsAmount.setText("剩"+Lengths+"米");
			new ReadyTask().execute();
		}else {
			//更新路线
			updateRoute(new LatLng(startLocation.getLatitude(), startLocation.getLongitude()), new LatLng(list.get(0).getLat(),list.get(0).getLng()));
			center = GameUtil.CenterLatLng(currentPoint,
					new LatLng(list.get(0).getLat(),
							list.get(0).getLng()));
			// runStart is still false here, so after a successful start the map pans to the
			// midpoint of the first leg.
			if (!runStart && sendStartRunSuccess) {
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(center);
				bdMap.animateMapStatus(u);
			}
				
		}
	}

	// 获取列表
	public void getList() {
		// list becomes the same object as tempRoutes, so removing targets also shortens
		// tempRoutes.
		list=tempRoutes;
		TotalPoints = list.size();
	}
	public void refreshList() {
		// A fresh game takes the new points and saves them. A resumed game loads the points after
		// the saved nextPointNumber together with the saved totals, and starts over with the new
		// points when none are stored.
		if (lastGameOver) {
			getList();
            gameDataSave.SaveGamePoints(list);
            TotalPoints=gameDataSave.getGamePointsAmount();
		} else {
			nextPointNumber = gameDataSave.getCurrentPointId();
			list = gameDataSave.getGamePoints(nextPointNumber + 1);
			if (list == null) {
				getList();
	            gameDataSave.SaveGamePoints(list);
	            MyToast.showToast(SchoolRunningActivity.this, 1000, "上次跑步数据丢失，\n游戏重新开始...");
	            TotalPoints=gameDataSave.getGamePointsAmount();
			}else {
				// The saved score and coins go into awardScore and awardCoins, which the timer
				// adds on top of newly counted seconds and distance.
				awardScore=gameDataSave.getScores();
				total_distance=gameDataSave.getDistances();
				total_time=gameDataSave.getTimes();
				awardCoins=gameDataSave.getGolds();
				TotalPoints=gameDataSave.getGamePointsAmount();
				nextPointTV.setText("" + nextPointNumber);
				// For example, 10 points with nextPointNumber 4 shows 6 left.
				leftPointsAmount.setText("剩"+(TotalPoints - nextPointNumber)+"个点");
				// A saved two-point route resumes in distance-only form with an empty list,
				// matching startGame.
				if (gameDataSave.getGamePointsAmount()==2) {
					list.clear();
				}
			}
		}
	}
	//倒计时
	public class ReadyTask extends AsyncTask<Object, Integer, Object> {
 			/**
 			 * Counts down 4 to 0 at one per second, showing Ready, 3, 2, 1 and GO!, then starts
 			 * the timer through StartRun.
 			 */
 			@Override
 			protected void onPreExecute() {
 				super.onPreExecute();
 				pd.dismiss();
 				game_ready_msg.setVisibility(View.VISIBLE);
 			}
 			@Override
 			protected Object doInBackground(Object... params) {
 				for (int i = 4; i >= 0; i--) {
 					publishProgress(i);
 					SystemClock.sleep(1000);
 				}
 				return null;
 			}
 			@Override
 			protected void onProgressUpdate(Integer... values) {
 				super.onProgressUpdate(values);
 				zoomAnim.setDuration(800);
 				// 1 is green, 2 orange and 3 red; Ready is red and GO! green.
 				if (values[0] >= 1 && values[0] <= 3) {
 					if (values[0] == 1) {
 						game_ready_msg.setTextColor(Color.parseColor("#336633"));
 					} else if (values[0] == 2) {
 						game_ready_msg.setTextColor(Color.parseColor("#FF6600"));
 					} else {
 						game_ready_msg.setTextColor(Color.RED);
 					}
 					game_ready_msg.setText("" + values[0] );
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
 				// Runs on the main thread after the last tick, so the timer always starts after
 				// GO! is shown.
 				StartRun();
 			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirm dialog instead of leaving at once; the method returns false for
		// every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myDialog = new AlertDialog.Builder(this).create();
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
							// Before the run starts, confirming stops location, saves with the
							// final flag and leaves without the result screen; during the run it
							// goes through GameOver.
							if (!runStart) {
								client.stop();
								if (myTask!=null&&myTask.getStatus()==AsyncTask.Status.RUNNING) {
									myTask.cancel(true);
								}
								if (GameMode.equals("IsSchool")) {
									gameDataSave.SaveGameData(0, FieldId, 0, 0,Lengths,0,StartTime, totalScore,
						    				(int)Math.round(total_distance), total_time, golds, 0,nextPointNumber, 1);
								}else {
									gameDataSave.SaveGameData(3, FieldId, 0, 0,0,0,StartTime, totalScore,
						    				(int)Math.round(total_distance), total_time, golds, 0,nextPointNumber, 1);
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


	/**
	 * Sends the start request from the current fix and, on success, fills the Run and tempRoutes
	 * before startGame.
	 */
	class StartAsyncTask extends AsyncTask<Object, Map<String, Object>, Object> {
		@Override
		protected void onPreExecute() {
			if (pd!=null&&pd.isShowing()) {
				pd.dismiss();
			}
			// Replaces any showing loading dialog with a new one for the request and clears the
			// success flag.
			pd=new LoadingDialog(SchoolRunningActivity.this);
			pd.show();
			sendStartRunSuccess = false;
		}
		@Override
		protected Object doInBackground(Object... params) {
			// myLatlng is set by the listener before gpsLocate can be true, so it holds the latest
			// fix here.
			if (GameMode.equals("IsSchool")) 
				content = myApp.getHttpManager().startRunForSchool(
						myLatlng.latitude, myLatlng.longitude,1,1,0,Lengths,1);
			else 
				content = myApp.getHttpManager().startRun(
						myLatlng.latitude, myLatlng.longitude,1,1,0,Lengths,1);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			pd.dismiss();
			if (content!=null) {
				try {
					// The reply needs "Success" and, when true, "Data" with RunId, StartTime,
					// Points and Routes; Powers is optional.
					JSONObject jo  = new JSONObject(content);
					startRequest=jo.getBoolean("Success");
					if (startRequest) {
						JSONObject data=jo.getJSONObject("Data");
						Run r = myApp.getRun();
						// 生成本次跑步的ID
						r.setRunId(data.getString("RunId"));
						// 开始时间
						r.setStartTime(data.getString("StartTime"));
						tempRoutes = GameUtil.tempRoutes(data
								.getJSONArray("Points"));
						// 获取体力值剩余
						if (data.has("Powers")) {
							myApp.getUserStatic().setPowers(data.getInt("Powers"));
						}
						r.setRunMode(GameMode);
						r.setRoutes(data.getString("Routes"));
						StartTime=data.getString("StartTime");
						myApp.setRun(r);
						sendStartRunSuccess = true;
					}else {
						MyToast.showToast(SchoolRunningActivity.this, 2000, "请求开始失败，请重试...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
			// Outcomes are checked in order: no reply shows retry; success with no points tells
			// the user to stand inside the field; Success false shows the retry toast in the try
			// block, then this branch shows the power toast and finishes; otherwise the game
			// starts.
			if (content==null) {
				MyToast.showToast(SchoolRunningActivity.this, 2000, "请求开始失败，请重试...");
			}else if (sendStartRunSuccess&&tempRoutes.isEmpty()) {
					MyToast.showToast(SchoolRunningActivity.this, 2000, "附近暂时没有场地哦，请确定您已经在场地内再开始!");
			}else if (!startRequest) {
				MyToast.showToast(SchoolRunningActivity.this, 2000, "体力不足，请购买体力或等体力恢复后再进行跑步");
				finish();
			}else {
				startGame();
			}
		}
	}
	/**定位类*/
	public class MyBDLocationListener implements BDLocationListener{
		/**
		 * Called about every 3 s; it drives GPS state, speed, distance, arrival checks and route
		 * drawing on the main thread.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			myLatlng=new LatLng(location.getLatitude(), location.getLongitude());
			GpsNumber=location.getSatelliteNumber();
			// Signal icon bands by satellite count: under 3, 3-5, 6-8, 9-11 and 12 or more.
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
			// While the play button is shown, only a GPS-type fix enables it and becomes the route
			// start; any other fix type disables it.
			if (playBegin.getVisibility() == View.VISIBLE && location.getLocType()==BDLocation.TypeGpsLocation) {
				gpsLocate = true;
				startLocation = location;
				playBegin.setBackgroundResource(R.drawable.play_begin);
				playBegin.startAnimation(startAnimSet);
			} else if (playBegin.getVisibility() == View.VISIBLE&& location.getLocType()!=BDLocation.TypeGpsLocation) {
				gpsLocate = false;
				playBegin.setBackgroundResource(R.drawable.play_begin_can_no);
				playBegin.clearAnimation();
			}
			// 设置locData
			if (location != null && mapView != null) {
				// 未开始游戏或GPS定位成功时处理定位结果
				if ((!sendStartRunSuccess && !runStart)
						|| location.getLocType() == BDLocation.TypeGpsLocation) {
					// 实时更新速度
					if (runStart && !isFirstLoc && currentPoint!=null) {
						// Speed is the leg from currentPoint divided by timer seconds since it was
						// set; 12 over 3 s gives 4.0, and above 8 the needle is moved at once.
						double timeGap = total_time - currentTime;
						currentSpeed = GameUtil.getDistance(
									currentPoint.latitude,
									currentPoint.longitude, location.getLatitude(),
									location.getLongitude()) / timeGap;
						//保留一位小数
						currentSpeed=(double)Math.round(currentSpeed*10)/10;
						if (currentSpeed>8) {
							if (currentSpeed>9) {
								speedRatio= 4;
							}
							showAnimation(currentSpeed);
						}
					}
					//方向角
					if (currentPoint!=null) {
						// The marker heading is the bearing from the previous accepted point to
						// this fix.
						currentOrientation = (float) GameUtil.Azimuth(
								currentPoint.latitude, currentPoint.longitude, location.getLatitude(), location.getLongitude());
					}
	
					//第一次定位
					if (isFirstLoc) {
						// The first fix closes the loading dialog and seeds currentPoint, so later
						// legs have an origin.
						pd.dismiss();
						isFirstLoc = false;
						currentPoint = new LatLng(location.getLatitude(),
								location.getLongitude());
					} else if (runStart && !TakePhotoing) {
						myRoutes.add(new LatLng(location.getLatitude(),
								location.getLongitude()));
						double dis = GameUtil.getDistance(
								location.getLatitude(), location.getLongitude(),
								currentPoint.latitude, currentPoint.longitude);
						double timeGap = total_time - currentTime;
						// Speed bands: 1 to 5 gives 1; between 0.1 and 1, or above 5 up to 7,
						// gives 2; 0.1 or less, or above 7 up to 9, gives 3; above 9 gives 4. For
						// example, 6.2 gives 2.
						currentSpeed= (double)Math.round((dis / timeGap)*10)/10;
						if (currentSpeed >= 1 && currentSpeed<= 5) {
							speedRatio= 1;
						} else if ((currentSpeed > 0.1 && currentSpeed < 1)||(currentSpeed > 5
								&& currentSpeed <= 7)) {
							speedRatio= 2;
						} else if ((currentSpeed <= 0.1) ||(currentSpeed>7&&currentSpeed<=9)) {
							speedRatio= 3;
						} else if (currentSpeed > 9) {
							speedRatio= 4;
						}
						// 更新总距离
						UpdateTotolDistance(currentPoint, new LatLng(location.getLatitude(), location.getLongitude()));
					}
					//更新拐点
					if (!TakePhotoing && location.getLocType() == BDLocation.TypeGpsLocation) {
						currentPoint = new LatLng(location.getLatitude(),location.getLongitude());
						currentTime = total_time;
					}
					// Arrival is tested against list[0] only while targets remain, the start has
					// succeeded and no photo is pending.
					if (!gameEnd && !TakePhotoing && sendStartRunSuccess&& list!=null&&!list.isEmpty()) {
						if (isArrive(currentPoint, new LatLng(list.get(0).getLat(),list.get(0).getLng()), Totalradius)) {
							// Arriving at the start point of a fresh game starts the countdown and
							// drops that point; runStart is still false here, so the bonus block
							// below does not run on the same fix.
							if (!getFirstPoint) {
								vibrator.vibrate(new long[] { 100, 400, 100, 400,100, 400 }, -1);
								mediaPlayer.start();
								nextPointTV.setText(nextPointNumber+"");
								leftPointsAmount.setText("剩"+(TotalPoints-nextPointNumber)+"个点");
								new ReadyTask().execute();
								getFirstPoint = true;// 第一次进游戏
								lastGameOver = false;
								// 删除已经得到的坐标点
								list.remove(0);
								if (!list.isEmpty()) {	
									updateRoute(currentPoint, new LatLng(list.get(0).getLat(),list.get(0).getLng()));
									center = GameUtil.CenterLatLng(currentPoint,
											new LatLng(list.get(0).getLat(),
													list.get(0).getLng()));
								} else {
									GameOver();
								}
							}
							
							// Bonus tiers by distance so far: under 3000 gives 500 and 150;
							// 3000-4999 gives 750 and 200; 5000-9999 gives 1000 and 250;
							// 10000-19999 gives 1250 and 300; 20000 or more gives 1500 and 350.
							if (runStart) {
								vibrator.vibrate(new long[] { 100, 400, 100, 400,100, 400 }, -1);
								mediaPlayer.start();
								if (total_distance<3000) {
									awardScore+=500;
									awardCoins+=150;
								}else if (total_distance>=3000&&total_distance<5000) {
									awardScore+=750;
									awardCoins+=200;
								}else if (total_distance>=5000&&total_distance<10000) {
									awardScore+=1000;
									awardCoins+=250;
								}else if (total_distance>=10000&&total_distance<20000) {
									awardScore+=1250;
									awardCoins+=300;
								}else if (total_distance>=20000) {
									awardScore+=1500;
									awardCoins+=350;
								}
								if (!list.isEmpty()) {
									list.remove(0);
								}
								if (!list.isEmpty()) {
									MyToast.showToast(
											SchoolRunningActivity.this,
											1000,
											"恭喜您跑到下一个目标点，开始下一个点！");
									nextPointNumber++;
									center = GameUtil.CenterLatLng(currentPoint,
											new LatLng(list.get(0).getLat(),
													list.get(0).getLng()));
									updateRoute(currentPoint, new LatLng(list.get(0).getLat(),list.get(0).getLng()));
									nextPointTV.setText(nextPointNumber+"");
									leftPointsAmount.setText("剩"+(TotalPoints-nextPointNumber)+"个点");
									
								} else {
									if (GameMode.equals("YuePao")) {
										LevelFinish = true;
										GameOver();
									}else if (isNeedPhoto) {
										showTakePhoto();
									} else {
										TakePhotoDone();
									}
								}
							}
						}
					}
					// 设置定位数据
					locData = new MyLocationData.Builder()
					.accuracy(Totalradius)
					// 此处设置开发者获取到的方向信息，顺时针0-360
							.direction(currentOrientation)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
					bdMap.setMyLocationData(locData);
					//定位自身
					if (!runStart||gameEnd) {
						MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
						bdMap.animateMapStatus(u);
					}
					
					if (list != null && list.size() >= 1) {
						LatLng nextLatLng = new LatLng(list.get(0).getLat(), list
								.get(0).getLng());
						// Once a start has succeeded, the route is redrawn on every handled fix;
						// before the run it also pans to the leg midpoint.
						if (sendStartRunSuccess) {
							LatLng latlngs = new LatLng(location.getLatitude(),
									location.getLongitude());
							updateRoute(currentPoint, nextLatLng);
							
							center = GameUtil.CenterLatLng(currentPoint, nextLatLng);
							if (!runStart && sendStartRunSuccess) {
								MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(center);
								bdMap.animateMapStatus(u);
							}
						}
					}
				} else {
					speedRatio = 1;
					currentSpeed = 0;
				}
			} else {
				//定位不成功，速度清零并重启定位
				speedRatio= 1;
				currentSpeed = 0;
				client.stop();
				client.start();
			}
		}
	}
	
	
	/***拍照上传**/
	public class UploadPohotTask extends AsyncTask<Void, Void, Void> {

		/**
		 * This field hides the activity's content, so upload replies do not overwrite the start
		 * reply.
		 */
		String content = null;

		@Override
		protected void onPreExecute() {
			if (pd!=null&&pd.isShowing()) {
				pd.dismiss();
			}
			pd.show();
			content = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 上传的文件
			File file = new File("/sdcard/qmpb/school/" + myApp.getRun().getRunId()
					+ ".txt");
			if (file.isFile()) {
				String fileUrl = myApp.getHttpManager().getRootUrl()
						+ myApp.getHttpManager().getToken()
						+ "/QM_Runs/UploadPhoto?RunId="+ myApp.getRun().getRunId();
				content = FileImageUpload.uploadFile(file, fileUrl);
			}else {
				// The "noFile" marker leads to a toast with no retry dialog, and the photo button
				// stays visible for another shot.
				content="noFile";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			// A null reply or a false Success calls uploadAlert again; success marks the photo as
			// uploaded, ends the photo step and checks the distance through TakePhotoDone.
			if (content!=null&&content.equals("noFile")) {
				MyToast.showToast(
						SchoolRunningActivity.this,
						1000, "没有拍照文件...");
			}else if (content==null) {
				MyToast.showToast(
						SchoolRunningActivity.this,
						1000, "上传失败，请重试...");
				uploadAlert();
			}else {
				try {
					JSONObject jo = new JSONObject(content);
					if (jo.getBoolean("Success")) {
						MyToast.showToast(SchoolRunningActivity.this,
								1000, "上传成功...");
						// 保存照片已上传
						preference = getSharedPreferences( "uploadImage", MODE_PRIVATE);
						Editor editor = preference.edit();
						editor.putBoolean("uploaded", true);
						editor.commit();
						hideTakePhoto();
						TakePhotoDone();
					} else {
						MyToast.showToast(
								SchoolRunningActivity.this,
								1000,
								"上传失败，请重试...");
						uploadAlert();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					uploadAlert();
				}
			}
		}
	}
}
