/*
 * Runs one map-based running game session: the location listener turns each fix into speed,
 * distance, score and pickups, while a once-per-second LifeAsyncTask advances the clock, drains
 * HP, spawns treasures and props, redraws the HUD and autosaves. A session goes onCreate → init,
 * getApplicationMsg and setOnClick → a GPS fix enables the start button → StartAsyncTask (or
 * refreshList directly in YuePao mode) → ReadyTask countdown → LifeAsyncTask. When HP runs out,
 * LifeAsyncTask.onPostExecute offers up to three paid revives, which go through a worker thread
 * and the handler. Any ending path goes through GameOver, which saves the stats and opens
 * WinActivity. Nearly all game state lives in shared activity fields that these callbacks read and
 * write on the UI thread.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.ArrowCar;
import com.callaren.ipk.DBFriendMsgHelper;
import com.callaren.ipk.GameDataSave;
import com.callaren.ipk.GameUtil;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.ImageLoader;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.NumberBitmap;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.Point;
import com.callaren.ipk.model.Run;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so orientation readings can rotate the player marker while the
 * player stands still.
 */
public class RunningGameActivity extends Activity implements SensorEventListener{
	private Intent music = new Intent("com.callaren.Android.MUSIC");
	private boolean Mute;
	private SharedPreferences preference;
	/**
	 * Created at field-initialisation time with this activity as its context; it holds the
	 * autosave that init and refreshList read back to resume an unfinished game.
	 */
	private GameDataSave gameDataSave=new GameDataSave(this);
	private ImageLoader imageLoader;//创建一个ImageLoader实例;
	private LocationClient client;
	private MyBDLocation listener;
	private BDLocation bdLocation;
	private MapView mapView;
	private BaiduMap bdMap;
	private UiSettings mUiSettings ;
	private MapStatusUpdate u;
	/**
	 * Route points still to visit; index 0 is always the next route target, and it is removed when
	 * that treasure is taken, expires or is skipped.
	 */
	private List<Point> list;
	private List<Point> tempRoutes;
	private List<LatLng> points;
	/**
	 * Filled by setTreasuresLatLng with latitude/longitude offsets under the keys "LatGap" and
	 * "LngGap"; getTreasureLatLng subtracts one of them, picked at random, from the current
	 * position.
	 */
	private List <Map<String,Double>> treasuresLatLngGap;
	/**
	 * eight_Props, propsType and eight_Props_marker are parallel lists: index i in each refers to
	 * the same prop, so an element must be removed from all three at the same index.
	 */
	private List<LatLng> eight_Props;
	private List<Integer> propsType;
	private List<Marker> eight_Props_marker;
	private Matrix matrix;//图片缩放
	private boolean sendStartRunSuccess=false;
	private MediaPlayer mediaPlayer;
	private BDLocation startLocation;
	private boolean gpsLocate=false;
	private AlertDialog myDialog;
	private float zoom;
	private Vibrator vibrator;
	private ProgressDialog pd;
	private BitmapDescriptor locateMarker;
	private TextView hpTV;
	private ProgressBar hpProgress;
	private ImageView score,setting,treasureBg;
	private ImageView getTreasure,headIcon,propsImageView;
	private Bitmap scoresBm,distanceBm,coinsBm;
	private TextView nextPoint,ranDistance,timeTV,nameTV,currentSpeedTV,aveSpeedTV;
	private MyLocationConfiguration.LocationMode currentMode;
	private MyLocationData locationData;
	/**
	 * Last GPS fix seen (or the start location); the basis for currentSpeed, heading and the route
	 * line, updated on every GPS fix.
	 */
	private LatLng preLL=null;
    private BitmapDescriptor coinBD=BitmapDescriptorFactory.fromResource(R.drawable.coin);
    private BitmapDescriptor scoreBD=BitmapDescriptorFactory.fromResource(R.drawable.score),bloodBD=BitmapDescriptorFactory.fromResource(R.drawable.life);
	private Button locate;
	private float currentOrientation;
	private LatLng currentPoint;
	private LatLng currentAwardLatLng;
	private Button playBegin,statelliteMap;
	/**
	 * m/s rounded to one decimal; when it is zero or below, onSensorChanged takes over the marker
	 * heading.
	 */
	private double currentSpeed=0;
	/**
	 * hpTotal is the HP capacity and hpDecrease the damage taken so far; remaining HP is always
	 * computed as hpTotal-hpDecrease rather than stored.
	 */
	private int diamondTimes=0,coins=0,awardCoins=0,hpTotal=1000,totalScore=0,totalDiamonds=0,totalDiamondTreasures=0;
	/**
	 * lifeEndDistance collects distance run while dead, and it is added to totalDistance only when
	 * the player pays to revive.
	 */
	private double totalDistance=0d,lifeEndDistance=0d,dis=0d;
	private int totalTime=0;
	/**
	 * UserRadius is the player's pickup radius (LenValue+6). totalRadius is the effective catch
	 * radius used by isArrive and by the prop checks.
	 */
	private double UserRadius=0d,totalRadius=0d;
	private int hpDecrease=0;
	/**
	 * Speed band from 1 to 4, recomputed on each fix; LifeAsyncTask multiplies it into the
	 * per-second HP drain and uses it to pick the speed text colour.
	 */
	private int speedRatio=1;
	private float radius=0;
	private List<LatLng> twoPoints;
	private int GpsNumber=-1;
	private String StartTime;
	private Integer FieldId=0,fUserId=0,addLife=0; 
	private ImageView digit1,digit10,digit100,digit1000,coinIV;
	private RelativeLayout atePropAmountLayout;
	private LinearLayout propTreasureLayout;
	private RelativeLayout treasureLayout;
	/**
	 * true means no props or no treasure is currently active; LifeAsyncTask spawns new ones only
	 * when the matching flag is true.
	 */
	private boolean awardEnd=true,treasureEnd=true;
	/**
	 * Treasure placement mode read by calculateTreasureLatLng: 1 follows the route head, 2 steers
	 * back towards the route, 3 places the treasure at random around the player.
	 */
	private int treasureRouteType =1;
	private LatLng treasureLatLng=null,center;
	private ViewFlipper treasure; 
	private SensorManager sm;
	private int gotProps=0,totalAwardTimes=0;
	/**
	 * Countdown seconds for the active prop ring (set to 80) and treasure (set to 120),
	 * decremented once per LifeAsyncTask tick; -1 before the first spawn.
	 */
	private long awardLeftTimes=-1,treasureLeftTimes=-1;
	private Marker treasureMarker;
	private int eatType=1;
	private ImageView speedIndex;
	private RelativeLayout gameOptions,gameNextPointLayout;
	/**
	 * Set when HP hits zero; while it is true, accepted GPS distance goes to lifeEndDistance
	 * instead of totalDistance and HP.
	 */
	private boolean lifeEnd=false;
	private long lifeEndTime;
	private Button gameReturn,gamePlayAgain,gameOver;
	private Button gameNextPoint;
	private TextView ReadyMsg;
	private boolean isFirstLocate=true;//首次定位
	private boolean gameStart=false;
	/**
	 * false when the saved game was left unfinished, which makes refreshList and ReadyTask restore
	 * the saved progress instead of starting fresh.
	 */
	private boolean lastGameOver=true;
	/**
	 * Game-second value (totalTime) of the previous GPS fix; it is reset to 0 after a non-GPS fix,
	 * so the next GPS fix skips the speed calculation.
	 */
	private long currentTime=0;
	private long currentGpsTime=0;
	/**
	 * Cycles 1..5 in the LifeAsyncTask loop, so the map recentres on tick 1 and the game autosaves
	 * on tick 5, each about once every five seconds.
	 */
	private int rotateTime=1;
	private LifeAsyncTask myTask;
	private TranslateAnimation moveAnim;
	/**
	 * Receives the result of a revive payment from a worker thread: what 0 means the request or
	 * its reply failed, and what 1 carries the new diamond balance in arg1. It dismisses pd first
	 * because pd is shown before each payment thread starts.
	 */
	public Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			pd.dismiss();
			switch(msg.what){
			case 0:
				if(myDialog!=null&&myDialog.isShowing()){
					myDialog.dismiss();
				}
				// Retry dialog for a failed revive payment; pressing its button repeats the
				// diamondsNeed spend on a new thread and posts the result back to this same
				// handler.
				myDialog=new AlertDialog.Builder(RunningGameActivity.this).create();
	        	myDialog.show();
	        	myDialog.setCanceledOnTouchOutside(false);
	        	myDialog.getWindow().setContentView(R.layout.my_alertdialog);
	        	TextView mydialogMsg=(TextView)myDialog.getWindow().findViewById(R.id.myDialogMsg);
	        	mydialogMsg.setText("网络连接不佳，请重试...");
	        	myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
						pd.show();
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								HttpManager hm=myApp.getHttpManager();
								String content=hm.SpendDiamond(-diamondsNeed);
								try {
									Message msg = new Message();
									if(content==null){
										msg.what=0;
									}else{
										JSONObject json=new JSONObject(content);
										if(json.getBoolean("Success")){
											myApp.getDiamond();
											Integer diamond=json.getInt("Data");
											msg.what=1;
											msg.arg1=diamond;
										}else{
											msg.what=0;
										}
									}
								    handler.sendMessage(msg);  //向Handler发送消息,更新UI
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				});
	        	break;
	        case 1:
	        		// Revive succeeded: store the new balance, clear the dead state and count one
	        		// more revive, which raises the next revive price in
	        		// LifeAsyncTask.onPostExecute.
	        		int diamond=msg.arg1;
	        		myApp.getUserStatic().setDiamonds(diamond);
					lifeEnd=false;
					lifeTimes++;
					time10=10;
					// Adds the time spent dead, rounded to tenths of a second: 7,340 ms gives
					// 7340/100=73, then 7.3, and the compound assignment to the int field
					// truncates the sum back to whole seconds.
					totalTime+=Math.round((System.currentTimeMillis()-lifeEndTime)/100)/10.0f;
					totalDistance+=lifeEndDistance;
					lifeEndDistance=0;
					myDialog.dismiss();
					diamondTimes++;
					// Resetting hpDecrease to zero restores full HP, and a new LifeAsyncTask
					// restarts the clock because the previous one ended when HP ran out.
					hpDecrease=0;
					myTask=new LifeAsyncTask();
	        		myTask.executeOnExecutor(Executors.newCachedThreadPool(),0);
	        	break;
			}
		}
	};
	
	private int beginAngle=0;
	private Random random;
	private boolean LevelFinish=false;
	private RotateAnimation treasureAnim;
	/**
	 * Diamonds charged to skip the current target; each successful skip raises it by 10, so the
	 * cost runs 5, 15, 25 and so on.
	 */
	private int costDiamonds=5;//跳过下一点的钻石消耗
	private boolean startRequest=false;
	private String content=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		myApp=(MyApplication) getApplication();
		//在使用SDK各组件之前初始化context信息，传入ApplicationContext
		//注意该方法要再setContentView方法之前实现
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_running_game);
		// A null current user means application state was lost (for example after the process was
		// killed and recreated), so the activity closes instead of building the game screen.
		if(myApp.getCurrentUser()==null){
			MyToast.showToast(RunningGameActivity.this,2000, "您的应用已经被\n后台进程杀掉\n正在重启应用!");
			RunningGameActivity.this.finish();
		}else{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
	                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			preference=this.getSharedPreferences("config", Context.MODE_PRIVATE);
			Mute=preference.getBoolean("Mute", false);
			mediaPlayer=GameUtil.getMediaPlayerResource(RunningGameActivity.this, 1);			
			init();//初始化
		    getApplicationMsg();
		    setOnClick();
		    pd.show();
		    pd.setCanceledOnTouchOutside(false);
		    pd.setCancelable(true);
		    // Cancelling the first-fix loading dialog leaves the game: location updates stop and
		    // the activity finishes. The dialog is dismissed automatically by the first usable
		    // location.
		    pd.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					client.stop();
					RunningGameActivity.this.pd.dismiss();
					RunningGameActivity.this.finish();
				}
			});
		}
  
	}
	
	/** 
	 * 地图放大
	 */
	public void ZoomIn(View view){
		// Zooms in one step only below level 20, the maximum set in init with
		// setMaxAndMinZoomLevel.
		zoom = bdMap.getMapStatus().zoom;
		if(zoom<20){
			u = MapStatusUpdateFactory.zoomIn();
	        bdMap.animateMapStatus(u);
	        zoom = bdMap.getMapStatus().zoom;
		}     
    }
	
	/** 
	 * 地图缩小
	 */
    public void ZoomOut(View view){     
		// Zooms out one step only above level 11, the minimum set in init.
		zoom = bdMap.getMapStatus().zoom;
		if(zoom>11){
			u = MapStatusUpdateFactory.zoomOut();
	        bdMap.animateMapStatus(u);
	        zoom = bdMap.getMapStatus().zoom;
		}
    }   
    /**
     * Each button slides up from a different distance below its place (8, 7, 6 and 5 of its own
     * heights) over the same 300 ms, so they arrive in a staggered fan.
     */
    public void showGameOption(){
		gameOptions.setVisibility(View.VISIBLE);
		gameNextPointLayout.startAnimation(showButton1);
		gameReturn.startAnimation(showButton2);
		gamePlayAgain.startAnimation(showButton3);
		gameOver.startAnimation(showButton4);
	}
    public void hideGameOption(){
		// The options panel is hidden only after 300 ms, the length of the hide animations, so the
		// buttons stay visible while they slide out.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				gameOptions.setVisibility(View.INVISIBLE);
			}
		}, 300);
		gameNextPointLayout.startAnimation(hideButton1);
		gameReturn.startAnimation(hideButton2);
		gamePlayAgain.startAnimation(hideButton3);
		gameOver.startAnimation(hideButton4);
	}
    public void SettingClick(View view){
    	// The options menu works only after ReadyTask has set gameStart; before that the menu's
    	// actions would act on a game that has not begun.
    	if(!gameStart){
			MyToast.showToast(RunningGameActivity.this, 1000, "您必须成功开始游戏后方可点击此处...");
		}else{
			if(gameOptions.getVisibility()==View.INVISIBLE){
				showGameOption();
			}else{
				hideGameOption();
			}
		}
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// The music service is started and stopped only when the "Mute" preference is true; it is
    	// tied to onResume and onPause so the music stops while the activity is in the background.
    	if(Mute==true){
    	   startService(music);
    	}
    }
    @Override
    protected void onPause(){
    	super.onPause();
    	if(Mute==true){
    	   stopService(music);
    	}  
    }
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if(pd!=null&&pd.isShowing()){
			pd.dismiss();
		}
		if(scoresBm!=null){
			scoresBm.recycle();
			scoresBm=null;
		}
		if(distanceBm!=null){
			distanceBm.recycle();
			distanceBm=null;
		}
		if(bdMap!=null){
			bdMap.clear();
			bdMap=null;
		}
		if(mapView!=null){
			mapView.onDestroy();
		}
		if(sm!=null){
			sm.unregisterListener(this);
		}
		if(client!=null){
			client.stop();
		}
		if(scoresBm!=null){
			scoresBm.recycle();
			scoresBm=null;
		}

		if(vibrator!=null){
			vibrator.cancel();
			vibrator=null;
		}
		music=null;
		System.gc();//提醒系统回收
	}

	/**
	 * Builds all state that does not depend on the server: saved-game flag, copied route points,
	 * run mode, animations, view references, map settings, location client and player marker. It
	 * must run before getApplicationMsg and setOnClick, which use the views and map set up here.
	 */
	public void init(){
		mediaPlayer=GameUtil.getMediaPlayerResource(RunningGameActivity.this, 1);
		pd = new LoadingDialog(this);
		matrix = new Matrix();
		matrix.postScale(0.6f, 0.6f); //长和宽放大缩小的比例
		
		// For an unfinished previous game, the count of treasures already collected is restored so
		// the HUD continues from it.
		lastGameOver=gameDataSave.getIsGameOver();
		if(!lastGameOver)
 		totalDiamondTreasures=gameDataSave.getCurrentPointId();
		// The application's point list is copied into a new list, so removing visited points here
		// does not change the application's list.
		if(myApp.getPoints()!=null){
			list=new ArrayList<Point>();
			for(Point point:myApp.getPoints()){
				list.add(point);
			}
		}
		// A missing run mode defaults to "Running"; "YuePao" mode additionally reads a field id
		// and skips the server start request in setOnClick.
		RunMode=myApp.getRun().getRunMode();
		if(RunMode==null){
			RunMode="Running";
		}	
		Level_Length=myApp.getRun().getLevel_Length();//关卡长度
		if(RunMode.equals("YuePao")){
			FieldId=myApp.getField().getFieldId();
		}
		fUserId=myApp.getRun().getfUserId();
		addLife=myApp.getAddLife();
		setTreasuresLatLng();
		//参数initAngle:初始角度,参数toDegrees:结束角度 ;参数pivotXType 和pivotYType 表示以自身的哪个位置为锚点 
		//INFINITE(无限循环),RESTART(从头播放),REVERSE(倒序播放)
		treasureAnim = new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim = new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setDuration(3000);//动画播放时间
		rotateAnim.setRepeatCount(Animation.INFINITE);
		rotateAnim.setInterpolator(new LinearInterpolator());
		
		showButton1=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 8, Animation.RELATIVE_TO_SELF, 0);
		showButton2=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 7, Animation.RELATIVE_TO_SELF, 0);
		showButton3=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 6, Animation.RELATIVE_TO_SELF, 0);
		showButton4=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 5, Animation.RELATIVE_TO_SELF, 0);
		hideButton1=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 8);
		hideButton2=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 7);
		hideButton3=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 6);
		hideButton4=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 5);
		showButton1.setDuration(300);
		showButton2.setDuration(300);
		showButton3.setDuration(300);
		showButton4.setDuration(300);
		hideButton1.setDuration(300);
		hideButton2.setDuration(300);
		hideButton3.setDuration(300);
		hideButton4.setDuration(300);
		
		// startAnim2 begins when startAnim1 ends and scales by about the inverse factors
		// (1.4×0.714 and 1.2×0.833 are both about 1.0), so the start button pulses out and returns
		// to its original size over 3 seconds.
		startAnim1=new ScaleAnimation(1, 1.4f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		startAnim2=new ScaleAnimation(1, 0.714f, 1, 0.833f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		startAnim1.setDuration(1500);
		startAnim2.setDuration(1500);
		startAnim2.setStartOffset(1500);
		startAnimSet.addAnimation(startAnim1);
		startAnimSet.addAnimation(startAnim2);
		startAnimSet.setInterpolator(new LinearInterpolator());
		
		Display display=getWindowManager().getDefaultDisplay();
		int width=display.getWidth();
        vibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);//初始化震动
        random=new Random();
		format=new SimpleDateFormat("HH:mm:ss");
		hpProgress=(ProgressBar) findViewById(R.id.free_game_hpProgress);
		headIcon=(ImageView) findViewById(R.id.free_game_headIcon);
		nameTV=(TextView) findViewById(R.id.free_game_nameTV);
		nextPoint=(TextView) findViewById(R.id.free_game_nextPoint);
		propsImageView=(ImageView) findViewById(R.id.free_game_propsImageView);
		score=(ImageView) findViewById(R.id.free_game_score);
		ranDistance=(TextView) findViewById(R.id.free_game_ranDistance);
		propLeftTimes=(TextView) findViewById(R.id.free_game_propLeftTimes);
		treasureLeftTimesTV=(TextView) findViewById(R.id.free_game_treasureTimes);
		propTreasureLayout=(LinearLayout) findViewById(R.id.propAndTreasureLayout);
		mapView=(MapView)findViewById(R.id.free_game_mapView);
		locate=(Button) findViewById(R.id.free_game_locate);
		playBegin=(Button) findViewById(R.id.free_game_begin);
		statelliteMap=(Button) findViewById(R.id.free_game_statellite_map);
		atePropAmountLayout=(RelativeLayout) findViewById(R.id.free_game_atePropAmount);
		digit1000=(ImageView) findViewById(R.id.addDigit1000);
		digit100=(ImageView) findViewById(R.id.addDigit100);
		digit10=(ImageView) findViewById(R.id.addDigit10);
		digit1=(ImageView) findViewById(R.id.addDigit1);
		treasureLayout=(RelativeLayout) findViewById(R.id.treasureLayout);
		treasureBg=(ImageView) findViewById(R.id.treasure_bg);
		getTreasure=(ImageView) findViewById(R.id.getTreasure);
		treasure=(ViewFlipper) findViewById(R.id.treasure);
		ImageView treasure1=new ImageView(this);
		ImageView treasure2=new ImageView(this);
		ImageView treasure3=new ImageView(this);
		ImageView treasure4=new ImageView(this);
		treasure1.setImageResource(R.drawable.treasure_close);
		treasure2.setImageResource(R.drawable.treasure_close2);
		treasure3.setImageResource(R.drawable.treasure_close3);
		treasure4.setImageResource(R.drawable.treasure_open);
		treasure.addView(treasure1);
		treasure.addView(treasure2);
		treasure.addView(treasure3);
		treasure.addView(treasure4);
	    treasure.setFlipInterval(500);
		
		gameOptions=(RelativeLayout) findViewById(R.id.free_game_options);
		gameNextPointLayout=(RelativeLayout) findViewById(R.id.running_game_nextPointLayout);
		gameNextPoint=(Button) findViewById(R.id.free_game_next_point);
		gameCostDiamonds=(TextView) findViewById(R.id.game_costDiamonds);
		gameReturn=(Button) findViewById(R.id.free_game_return);
		gamePlayAgain=(Button) findViewById(R.id.free_game_playAgain);
		gameOver=(Button) findViewById(R.id.free_game_over);
		TouchAnimation.setOnTouchAnim(gameNextPointLayout, 200);
		TouchAnimation.setOnTouchAnim(gameReturn, 200);
		TouchAnimation.setOnTouchAnim(gamePlayAgain, 200);
		TouchAnimation.setOnTouchAnim(gameOver, 200);
		
		ReadyMsg=(TextView) findViewById(R.id.free_game_ready_msg);
		timeTV=(TextView) findViewById(R.id.free_game_time);
		// On displays narrower than 720 pixels, the timer text is reduced to 26dp.
		if(width<720){
			timeTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
		}
		currentSpeedTV=(TextView) findViewById(R.id.free_game_currentSpeed);
		aveSpeedTV=(TextView) findViewById(R.id.free_game_aveSpeed);
		hpTV=(TextView) findViewById(R.id.free_game_hpTV);
		gameGps=(ImageView) findViewById(R.id.free_game_gps);
		coinIV=(ImageView) findViewById(R.id.free_game_coins);
		
		speedIndex=(ImageView) findViewById(R.id.free_game_speed_index);
		setting=(ImageView) findViewById(R.id.free_game_setting);
		points=new ArrayList<LatLng>();
		// Preallocated with two null slots.
		twoPoints=new ArrayList<LatLng>();
		twoPoints.add(null);
		twoPoints.add(null);
		mapView.showZoomControls(false);//放大，缩小按钮
		bdMap=mapView.getMap();
		// The zoom range 11..20 matches the bounds checked by ZoomIn and ZoomOut; the game opens
		// at level 19.
		bdMap.setMaxAndMinZoomLevel(20, 11);
		u = MapStatusUpdateFactory.zoomTo(19);
		bdMap.setMapStatus(u);
		mUiSettings =bdMap.getUiSettings();
		mUiSettings.setCompassEnabled(true); //设置是否允许指南针
		mUiSettings.setOverlookingGesturesEnabled(false); //设置是否允许俯视手势
		bdMap.setMyLocationEnabled(true);//定位开关打开
		listener=new MyBDLocation();
		//注册监听函数
		client=new LocationClient(this);
		client.registerLocationListener(listener);
		//选择定位方式
		LocationClientOption option=new LocationClientOption();
		option.setAddrType("all"); 
		option.setOpenGps(true);
		option.setLocationMode(LocationMode.Hight_Accuracy);
		option.setNeedDeviceDirect(false);
		option.setCoorType("bd09ll");
		// A fix is requested every 3000 ms in bd09ll coordinates; the game's speed, distance and
		// HP rules assume this steady stream of fixes to onReceiveLocation.
		option.setScanSpan(3000);
		client.setLocOption(option);
		client.start();//百度地图开关打开
		
		
		// The avatar image is chosen by personId-1, so person ids are 1-based. It is turned into
		// an arrow marker and scaled to 20% for the map's location layer.
		Bitmap locateIcon = BitmapFactory.decodeResource(this.getResources(), MyApplication.personDImgArr[myApp.getUserStatic().getPersonId()-1]);
		locateIcon = ArrowCar.MakeArrowCar(this, locateIcon); 
		Matrix matrix = new Matrix();
		matrix.postScale(0.2f, 0.2f); //长和宽放大缩小的比例
		locateIcon= Bitmap.createBitmap(locateIcon,0,0,locateIcon.getWidth(),locateIcon.getHeight(), matrix, true);
		locateMarker = BitmapDescriptorFactory.fromBitmap(locateIcon);
		bdMap.setMyLocationConfigeration(new MyLocationConfiguration(currentMode,true, locateMarker));
	}
	
	
	public void getApplicationMsg(){
		// Sets provisional HP and pickup radius from the locally stored user stats; StartAsyncTask
		// overwrites both with the server's values when a run starts.
		UserRadius=myApp.getUserStatic().getLastPersonLenValue()+6;
		hpTotal=myApp.getUserStatic().getLastPersonLifeValue();
		String nickName=myApp.getCurrentUser().getNickName();
		//查询数据库中保存的头像
		DBFriendMsgHelper helper=new DBFriendMsgHelper(this);
		SQLiteDatabase sqLiteDatabase=helper.getReadableDatabase();
		// Reads the avatar URL for the current user from the local friends database; only the
		// first row is used.
		Cursor c=sqLiteDatabase.rawQuery("select HeadImgUrl from FriendsMsg where UserID="+myApp.getUserID(), null);
		c.moveToFirst();
		imageLoader = new ImageLoader(this);
		String imgLink=c.getString(0);
        imageLoader.DisplayImage(imgLink, headIcon, false);
        c.close();
        sqLiteDatabase.close();
		nameTV.setText(nickName);	
		hpProgress.setMax(hpTotal);
  	    hpProgress.setProgress(hpTotal); 	        
	}
	/**
	 * Wires every button: map type toggle, the start button, recentre, skip point, options menu
	 * actions and the map click listener.
	 */
	public void setOnClick(){
		//显示/隐藏卫星图
		statelliteMap.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v){
		    	int mapType=bdMap.getMapType();
		    	if(mapType==BaiduMap.MAP_TYPE_NORMAL){
		    		bdMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);//正常矢量图和卫星图之间切换 
		    		statelliteMap.setBackgroundResource(R.drawable.statellite_press);
		    	}else {
					bdMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
					statelliteMap.setBackgroundResource(R.drawable.statellite);
				}			
			}
		});
		//首次开始游戏
		playBegin.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v){
		    		// Starting needs a GPS fix (gpsLocate is set by the location listener). preLL
		    		// is seeded with the start location so the first in-game fix can measure speed
		    		// from it.
		    		if(gpsLocate){
		    			preLL=new LatLng(startLocation.getLatitude(), startLocation.getLongitude());
		    			// YuePao mode goes straight to refreshList, which itself runs the
		    			// countdown; other modes first ask the server to start a run.
		    			if(RunMode.equals("YuePao")){
		    				refreshList();
		    			}else{
		    				new StartAsyncTask().execute();
		    			}
		    		}else{
		    			MyToast.showToast(RunningGameActivity.this, 1000, "GPS未定位成功,\n请等待GPS定位成功...");
		    		}
		    	}		
		});
		//"播放开始"微动效
		final Animation anim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(100);
		anim.setFillAfter(true);
		playBegin.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						playBegin.startAnimation(anim);
					break;
					case MotionEvent.ACTION_UP:
						playBegin.clearAnimation();
						break;
				  default:
					  break;
				}
				return false;
			}
		});
		//定位当前位置
		locate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Centres the map on the latest fix without changing zoom or rotation.
				MapStatusUpdate u=MapStatusUpdateFactory.newLatLng(currentPoint);
				bdMap.animateMapStatus(u);
			}
			});
		
		//游戏中，跳过下一点
		gameNextPoint.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideGameOption();
				// Needs strictly more diamonds than the current skip cost; the request starts 300
				// ms later, after the options panel has slid away.
				if(myApp.getUserStatic().getDiamonds()>costDiamonds){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							new costNextpointDiamondTask().execute();
						}
					}, 300);
				}else{
					MyToast.showToast(RunningGameActivity.this, 1000, "钻石不够...");
				}
			}
		});		
		
		final Animation anim2 = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim2.setDuration(200);
		anim2.setFillAfter(true);
		
		gameNextPoint.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						gameNextPointLayout.startAnimation(anim2);
					break;
					case MotionEvent.ACTION_UP:
						gameNextPointLayout.clearAnimation();
						break;
					case MotionEvent.ACTION_CANCEL:
						gameNextPointLayout.clearAnimation();
						break;
					case MotionEvent.ACTION_OUTSIDE:
						gameNextPointLayout.clearAnimation();
						break;
				  default:
					  break;
				}
				return false;
			}
		});
		
		//游戏中，返回
		gameReturn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideGameOption();
			}
		});		
		
		//游戏中，重新开始
		gamePlayAgain.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideGameOption();
				// Restarting needs at least one power point; the old activity stops location
				// updates and its life loop before a fresh instance is launched.
				if(myApp.getUserStatic().getPowers()>=1){
					client.stop();
					if(myTask!=null&&myTask.getStatus()==AsyncTask.Status.RUNNING){
						myTask.cancel(true);
					}
					RunningGameActivity.this.finish();
					//重新开始游戏
					Intent intent=new Intent(RunningGameActivity.this, RunningGameActivity.class);
					startActivity(intent);
				}else{
					MyToast.showToast(RunningGameActivity.this, 1000, "体力不足，无法重新开始...");
				}
			}
		});		
		
		//游戏中，结束游戏
		gameOver.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GameOver();
			}
		});	
		
		bdMap.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}
			@Override
			public void onMapClick(LatLng location) {

			}
		});
	}
	/**
	 * Returns true only when an active network exists and reports itself available.
	 */
	public boolean isNetworkConnected(){
		ConnectivityManager cm=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo=cm.getActiveNetworkInfo();
		if(networkInfo!=null){
			return networkInfo.isAvailable();
		}
		return false;//无网络
	}
	
	/**
	 * Linear scan for the route point closest to myLatLng; returns null when the route list is
	 * null or empty. ReadyTask uses the distance to this point to choose the treasure mode.
	 */
	private LatLng NearLatLng(LatLng myLatLng){
		LatLng near=null;
		if(list!=null&&list.size()>=1){
			near=new LatLng(list.get(0).getLat(),list.get(0).getLng());
			double nearDistance=GameUtil.getDistance(near.latitude, near.longitude, myLatLng.latitude, myLatLng.longitude);
			for(int i=1;i<list.size();i++){
				double distance=GameUtil.getDistance(myLatLng.latitude, myLatLng.longitude, list.get(i).getLat(),list.get(i).getLng());
				if(distance<nearDistance){
					near=new LatLng(list.get(i).getLat(), list.get(i).getLng());
					nearDistance=distance;
				}
			}
			
		}
		return near;
	}

	/**
	 * Adds a treasure icon marker at latlng; currentOrNext does not change the result.
	 */
	public void setFlag(LatLng latlng,int currentOrNext){
		if(bdMap!=null){
			Bitmap flag=BitmapFactory.decodeResource(getResources(), R.drawable.treasure);
			BitmapDescriptor flagIcon=BitmapDescriptorFactory.fromBitmap(flag);
			OverlayOptions oo=new MarkerOptions().icon(flagIcon).position(latlng);
			bdMap.addOverlay(oo);
		}
	}
	
	/**
	 * Redraws the target view from scratch: clearing the map also removes every marker, so the
	 * line, flag, distance label and any live props are all re-added here. For points 137.6 m
	 * apart, the label shows "138" at the midpoint, scaled to 60% by matrix.
	 */
	private void updateRoute(LatLng currentPoint,LatLng nextPoint){//画线
		bdMap.clear(); //清除地图覆盖物	
		
		List<LatLng> linePoints=new ArrayList<LatLng>();
		linePoints.add(currentPoint);
		linePoints.add(nextPoint);
		
		OverlayOptions oo=new PolylineOptions().width(5).color(Color.RED).points(linePoints);
		bdMap.addOverlay(oo);
		setFlag(nextPoint, 1);//画旗子
		NumberBitmap nb=new NumberBitmap(RunningGameActivity.this);
		int distance=(int)Math.round(GameUtil.getDistance(currentPoint.latitude, currentPoint.longitude, nextPoint.latitude, nextPoint.longitude));
		Bitmap bmDistance=nb.ChangeNumberToBitmap(distance+"");
		BitmapDescriptor bd=BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(bmDistance, 0,0,
				bmDistance.getWidth(),bmDistance.getHeight(), matrix, true));
		LatLng centerLatLng=GameUtil.CenterLatLng(currentPoint,nextPoint);
		OverlayOptions disOO=new MarkerOptions().icon(bd).position(centerLatLng);
		bdMap.addOverlay(disOO);
		// center is stored for LifeAsyncTask, which recentres the map only after a route has been
		// drawn.
		center=GameUtil.CenterLatLng(currentPoint,nextPoint);
		// Props are drawn again only while a prop ring is active, because bdMap.clear() removed
		// their markers.
		if(!awardEnd){
			Draw8Awards();
		}
	}
	
	/**
	 * Returns false for a null position or target; otherwise true when the distance is at most
	 * radius, so a point exactly at the radius counts as arrived.
	 */
	public boolean isArrive(LatLng position,LatLng target,float radius){
		if(position==null||target==null) return false;
		if(GameUtil.getDistance(position.latitude,position.longitude,target.latitude,target.longitude)<=radius) return true;
		else return false;
	}
	
	//显示吃到的道具或宝藏，1.9秒后显示获得数量
	private void showAteType(int eatType){
		// eatType is stored in a field because the delayed hide phase of showAwardsOrTreasure
		// reads it 1.9 s later to pick the reward icon and amount.
		this.eatType=eatType;
		showAwardsOrTreasure(true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showAwardsOrTreasure(false);
			}
		}, 1900);
	}
	
	/**
	 * Handles every location fix: GPS signal icon, start-button state, catch radius, speed and
	 * speed band, then (only for accepted in-game GPS fixes) score, treasure and prop pickup, HP
	 * drain, and finally the route line and the location marker.
	 */
	public class MyBDLocation implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			bdLocation=location;
			//判断GPS信号强度

			GpsNumber=bdLocation!=null?bdLocation.getSatelliteNumber():-1;
			if(GpsNumber<3){
				gameGps.setImageResource(R.drawable.gps_signal1);
			}else if(GpsNumber>=3&&GpsNumber<6){
				gameGps.setImageResource(R.drawable.gps_signal2);
			}else if(GpsNumber>=6&&GpsNumber<9){
				gameGps.setImageResource(R.drawable.gps_signal3);
			}else if(GpsNumber>=9&&GpsNumber<12){
				gameGps.setImageResource(R.drawable.gps_signal4);
			}else if(GpsNumber>=12){
				gameGps.setImageResource(R.drawable.gps_signal5);
			}
			
			// With no location or no map view, speed is zeroed and the client is restarted so that
			// fixes keep arriving.
			if(bdLocation==null||	mapView==null){
				speedRatio=1;
				currentSpeed=0;
				client.stop();
				client.start();
			}
			else{		
				// During a game, any non-GPS fix is ignored for movement apart from zeroing speed,
				// so network positions can never add distance or score.
				if(gameStart&&bdLocation.getLocType()!=BDLocation.TypeGpsLocation){
					speedRatio=1;
					currentSpeed=0;
				}else {
					// Before the game, the start button is enabled and pulses only while fixes are
					// GPS fixes; a later non-GPS fix greys it out and clears gpsLocate again.
					if(playBegin.getVisibility()==View.VISIBLE&&bdLocation.getLocType()==BDLocation.TypeGpsLocation){
						playBegin.startAnimation(startAnimSet);
						playBegin.setBackgroundResource(R.drawable.play_begin);
						startLocation=bdLocation;
						gpsLocate=true;
					}else if(playBegin.getVisibility()==View.INVISIBLE&&bdLocation.getLocType()==BDLocation.TypeGpsLocation&&!gameStart){
						startLocation=bdLocation;
					}else if(playBegin.getVisibility()==View.VISIBLE&&bdLocation.getLocType()!=BDLocation.TypeGpsLocation){
						playBegin.clearAnimation();
						playBegin.setBackgroundResource(R.drawable.play_begin_can_no);
						gpsLocate=false;
					}
					
					if(isFirstLocate){
						pd.dismiss();
						isFirstLocate=false;
					}
					
					// Catch radius: network fixes use their reported accuracy alone, while GPS
					// fixes add the player's pickup radius and cap the sum at 20 m; for example,
					// UserRadius 10 with accuracy 8 gives 18, and accuracy 15 gives 20.
					radius=bdLocation.getRadius();
					if(bdLocation.getLocType()==BDLocation.TypeNetWorkLocation){
						totalRadius=radius;
					}else if(bdLocation.getLocType()==BDLocation.TypeGpsLocation){
						//半径之和不得大于20m
						totalRadius=UserRadius+radius;
						if(totalRadius>20){
							totalRadius=20;
						}
					}
					
					
					double GpsSpeed=0.0;
					double distance=0.0;
					if(preLL!=null){
						// Speed is the distance from preLL divided by game seconds since the
						// previous GPS fix, rounded to 0.1: 12.3 m over 3 s gives 4.1 m/s, which
						// is band 1.
						if(currentTime>0&&bdLocation.getLocType()==BDLocation.TypeGpsLocation){
							dis=GameUtil.getDistance(Double.valueOf(bdLocation.getLatitude()), Double.valueOf(bdLocation.getLongitude()),
							preLL.latitude,preLL.longitude);
							double timeGap=totalTime-currentTime;
							currentSpeed=Math.round((dis/timeGap)*10)/10.0;
							if(!gameStart){
								//游戏开始前显示速度
								showAnimation(currentSpeed); 
								currentSpeedTV.setText(currentSpeed+"m/s");
							}
							// Bands: 1–5 m/s is 1; 0.1–1 or 5–7 is 2; 0.1 or less, or 7–9, is 3;
							// above 9 is 4. LifeAsyncTask multiplies the band into the per-second
							// HP drain.
							if(currentSpeed>=1&&currentSpeed<=5){
								speedRatio=1;
							}else if(((currentSpeed>0.1)&&(currentSpeed<1))||((currentSpeed>5)&&(currentSpeed<=7))){
								speedRatio=2;
							}else if(((currentSpeed<=0.1)||((currentSpeed>7)&&(currentSpeed<=9.0)))){
								speedRatio=3;
							}else if(currentSpeed>9.0){
								speedRatio=4;
							}
							
							//实现默认显示车头朝向
							currentOrientation=(float)GameUtil.Azimuth(preLL.latitude,preLL.longitude, 
									Double.valueOf(bdLocation.getLatitude()),Double.valueOf(bdLocation.getLongitude()));
						}
						// Speeds over 100 m/s and network fixes reset the band to 1, so an outlier
						// reading does not raise the HP drain.
						if(currentSpeed>100||bdLocation.getLocType()==BDLocation.TypeNetWorkLocation){
							speedRatio=1;
						}
					}
					
					double GpsTime=0.0;
					// GpsSpeed is measured from the last accepted fix (lastGpsLatLng and
					// currentGpsTime), not from preLL, so skipped fast fixes do not shorten the
					// measured span.
					if(lastGpsLatLng!=null&&bdLocation.getLocType()==BDLocation.TypeGpsLocation){
						distance=GameUtil.getDistance(lastGpsLatLng.latitude,lastGpsLatLng.longitude, 
								Double.valueOf(bdLocation.getLatitude()),Double.valueOf(bdLocation.getLongitude()));
						GpsTime=totalTime-currentGpsTime;
						GpsSpeed=Math.round((distance/GpsTime)*10)/10.0;
					}
					
					Toast.makeText(RunningGameActivity.this, "currentSpeed:"+currentSpeed+", GpsSpeed:"+GpsSpeed, Toast.LENGTH_SHORT);
					
					currentPoint= new LatLng(Double.valueOf(bdLocation.getLatitude()),Double.valueOf(bdLocation.getLongitude()));
					//速度过快的定位不计入
					if(gameStart==true&&bdLocation.getLocType()==BDLocation.TypeGpsLocation&&currentSpeed<=8.0&&GpsSpeed<=8.0){
						currentSpeed=GpsSpeed;
						// Each metre run scores 3 points: a 10.4 m step adds round(31.2)=31.
						totalScore+=(int)Math.round(distance*3);
						points.add(currentPoint);//保存下来
						if(treasureLatLng!=null&&!treasureEnd){
							if(isArrive(currentPoint,treasureLatLng,(float) totalRadius)){
								treasureEnd=true;
								treasureLeftTimesTV.setText("已获得宝藏");
								bdMap.clear();
								if(!awardEnd){
									Draw8Awards();
								}
								vibrator.vibrate(new long[]{100,400,100,400,100,400},-1);
								mediaPlayer.start();				
								// The treasure bonus grows with distance already run: below 3 km
								// it gives 500 score and 150 coins, rising by 250 score and 50
								// coins for each tier (5, 10, 20 km).
								if(totalDistance<3000){
									totalScore+=500;
									awardCoins+=150;
								}else if(totalDistance>=3000&&totalDistance<5000){
									totalScore+=750;
									awardCoins+=200;
								}else if(totalDistance>=5000&&totalDistance<10000){
									totalScore+=1000;
									awardCoins+=250;
								}else if(totalDistance>=10000&&totalDistance<20000){
									totalScore+=1250;
									awardCoins+=300;
								}else if(totalDistance>=20000){
									totalScore+=1500;
									awardCoins+=350;
								}
								
								// In route mode the treasure was the route head, so the head is
								// removed and the next treasure takes the following route point.
								if(treasureRouteType==1 && list!=null && !list.isEmpty()){
									list.remove(0);
								}
								showAteType(4);
								totalDiamondTreasures+=1;	
								treasureEnd=true;
								nextPoint.setText(totalDiamondTreasures+"");
							}
						}
							
						if(currentSpeed>=1&&currentSpeed<=5){
							speedRatio=1;
						}else if(((currentSpeed>0.1)&&(currentSpeed<1))||((currentSpeed>5)&&(currentSpeed<=7))){
							speedRatio=2;
						}else if(((currentSpeed<=0.1)||((currentSpeed>7)&&(currentSpeed<=9.0)))){
							speedRatio=3;
						}else if(currentSpeed>9.0){
							speedRatio=4;
						}
						// Per-metre HP cost also grows with total distance: 1 per metre below 2
						// km, then 2, 3, 4 and 5 at the 2, 5, 10 and 20 km tiers; a 10.7 m step at
						// 3 km costs (int)21.4=21.
						if(!lifeEnd){
							totalDistance+=distance;
							if(totalDistance<2000){
								hpDecrease+=(int)(1.0*distance);
							}else if(totalDistance>=2000&&totalDistance<5000){
								hpDecrease+=(int)(2.0*distance);
							}else if(totalDistance>=5000&&totalDistance<10000){
								hpDecrease+=(int)(3.0*distance);
							}else if(totalDistance>=10000&&totalDistance<20000){
								hpDecrease+=(int)(4.0*distance);
							}else if(totalDistance>=20000){
								hpDecrease+=(int)(5.0*distance);
							}
						}else{
							lifeEndDistance+=distance;
						}				
									
						// At most two props can be collected per ring; after the second, the rest
						// vanish and the ring is marked ended.
						if(!awardEnd&&gotProps<2){
							for(int i=0;i<eight_Props.size();i++){
								LatLng latlng=eight_Props.get(i);
								if(GameUtil.getDistance(currentPoint.latitude, currentPoint.longitude, latlng.latitude,latlng.longitude) < totalRadius){
									int eatType = propsType.get(i);
									showAteType(eatType);
									if(eatType==1){
										propsImageView.setImageResource(R.drawable.life);
									}else if(eatType==2){
										propsImageView.setImageResource(R.drawable.coin);
									}else if(eatType==3){
										propsImageView.setImageResource(R.drawable.score);
									}
									// The same index is removed from all three parallel lists so
									// that positions, types and markers stay aligned; the loop
									// then breaks, so one fix collects at most one prop.
									eight_Props.remove(i);
									eight_Props_marker.get(i).remove();
									propsType.remove(i);
									vibrator.vibrate(new long[]{100,400,100,400,100,400},-1);
									gotProps++;
									if(gotProps>=2){
										awardEnd=true;
										for(int k=0; k<eight_Props_marker.size();k++){
											eight_Props_marker.get(k).remove();
										}
										propLeftTimes.setText("道具已消失");
									}									
									break;
								}
							}
						}
						
						lastGpsLatLng=currentPoint; //更新GpsLatLng
						currentGpsTime=totalTime;   //更新Gps时间
					}
					// preLL and currentTime move on every GPS fix, accepted or not; a non-GPS fix
					// zeroes currentTime so the next speed reading is skipped.
					if(bdLocation.getLocType()==BDLocation.TypeGpsLocation){
						currentTime=totalTime;
						preLL=currentPoint;
						if(treasureLatLng!=null){
							updateRoute(preLL, treasureLatLng);
						}
					}else{
						currentTime=0;
					}
					
					locationData=new MyLocationData.Builder().accuracy((float) totalRadius).
							direction(currentOrientation).latitude(currentPoint.latitude).longitude(currentPoint.longitude).build();
					//定位数据设置
					bdMap.setMyLocationData(locationData);
					// Before the game starts, the map follows each fix; during the game,
					// LifeAsyncTask recentres it every five ticks instead.
					if(gameStart==false){
						//将地图动态平移到当前位置
						MapStatusUpdate u=MapStatusUpdateFactory.newLatLng(currentPoint);
						bdMap.animateMapStatus(u);
					}
						
				}
			} 

		}

	}
	
	//在地图上绘制剩余的道具
	public void Draw8Awards() {
		// Rebuilds the marker list in the same order as eight_Props, choosing the icon by
		// propsType (1 life, 2 coin, 3 score), so marker i always matches prop i after the map has
		// been cleared.
		eight_Props_marker=null;
		eight_Props_marker=new ArrayList<Marker>();
		OverlayOptions oo=null;
		for(int i=0;i<eight_Props.size();i++){
			if(propsType.get(i)==1){
				oo = new MarkerOptions().icon(bloodBD).position(eight_Props.get(i));
				}
			else if(propsType.get(i)==2){
				oo = new MarkerOptions().icon(coinBD).position(eight_Props.get(i));
				}
			else if(propsType.get(i)==3){
				oo = new MarkerOptions().icon(scoreBD).position(eight_Props.get(i));
				}
			eight_Props_marker.add((Marker)bdMap.addOverlay(oo));
		}	
	}
	
	/**
	 * Places a fresh ring of eight props around preLL (four on the axes, four on the diagonals)
	 * with types 1,2,3,2,1,3,2,3, resets the per-ring catch count and gives the ring 80 ticks.
	 */
	public void set8Awards(){
		//以当前位置为中心设置8个道具位置
		currentAwardLatLng=preLL;//记录当前位置
		gotProps=0;
		
		eight_Props=null;
		propsType=null;
		eight_Props=new ArrayList<LatLng>();
		propsType=new ArrayList<Integer>();
       	eight_Props.add(new LatLng(currentAwardLatLng.latitude+0.00095, currentAwardLatLng.longitude));
       	propsType.add(1);
		eight_Props.add(new LatLng(currentAwardLatLng.latitude+0.00068, currentAwardLatLng.longitude+0.00068));
		propsType.add(2);
		eight_Props.add(new LatLng(currentAwardLatLng.latitude, currentAwardLatLng.longitude+0.001));
		propsType.add(3);
		eight_Props.add(new LatLng(currentAwardLatLng.latitude-0.00068, currentAwardLatLng.longitude+0.00068));
		propsType.add(2);
		eight_Props.add(new LatLng(currentAwardLatLng.latitude-0.00095, currentAwardLatLng.longitude));
		propsType.add(1);
		eight_Props.add(new LatLng(currentAwardLatLng.latitude-0.00068, currentAwardLatLng.longitude-0.00068));
		propsType.add(3);
		eight_Props.add(new LatLng(currentAwardLatLng.latitude, currentAwardLatLng.longitude-0.001));	
		propsType.add(2);
		eight_Props.add(new LatLng(currentAwardLatLng.latitude+0.00068, currentAwardLatLng.longitude-0.00068));
		propsType.add(3);
		//绘制8个道具
		totalAwardTimes+=1;//记录道具出现次数
		awardEnd=false;
		vibrator.vibrate(new long[]{100,300,100,300},-1);//震动2次
		awardLeftTimes=80;
		propTreasureLayout.setVisibility(View.VISIBLE);
		Draw8Awards();
	}

	//宝藏相对当前位置的经纬度差
	public void setTreasuresLatLng(){
		// Builds 23 offset entries; getTreasureLatLng picks among them uniformly, so a random
		// treasure always lands at one of these fixed offsets from the player.
		treasuresLatLngGap=new ArrayList<Map<String,Double>>();
		
		Map<String,Double> map0=new HashMap<String,Double>();
		map0.put("LatGap", 0.000099);
		map0.put("LngGap", -0.001869);
		treasuresLatLngGap.add(map0);
		
		Map<String,Double> map1=new HashMap<String,Double>();
		map1.put("LatGap", -0.000440);
		map1.put("LngGap", -0.001709);
		treasuresLatLngGap.add(map1);
		
		Map<String,Double> map2=new HashMap<String,Double>();
		map2.put("LatGap", -0.001230);
		map2.put("LngGap", -0.001702);
		treasuresLatLngGap.add(map2);
		
		Map<String,Double> map3=new HashMap<String,Double>();
		map3.put("LatGap", -0.001733);
		map3.put("LngGap", -0.001235);
		treasuresLatLngGap.add(map3);
		
		Map<String,Double> map4=new HashMap<String,Double>();
		map4.put("LatGap", -0.002128);
		map4.put("LngGap", -0.000634);
		treasuresLatLngGap.add(map4);
		
		Map<String,Double> map5=new HashMap<String,Double>();
		map5.put("LatGap", -0.002274);
		map5.put("LngGap", 0.000033);
		treasuresLatLngGap.add(map5);
		
		Map<String,Double> map6=new HashMap<String,Double>();
		map6.put("LatGap", -0.002308);
		map6.put("LngGap", 0.000634);
		treasuresLatLngGap.add(map6);
		
		Map<String,Double> map7=new HashMap<String,Double>();
		map7.put("LatGap", -0.002021);
		map7.put("LngGap", 0.001168);
		treasuresLatLngGap.add(map7);
		
		Map<String,Double> map8=new HashMap<String,Double>();
		map8.put("LatGap", -0.001625);
		map8.put("LngGap", 0.001702);
		treasuresLatLngGap.add(map8);
		
		Map<String,Double> map9=new HashMap<String,Double>();
		map9.put("LatGap", -0.001015);
		map9.put("LngGap", 0.001936);
		treasuresLatLngGap.add(map9);
		
		Map<String,Double> map10=new HashMap<String,Double>();
		map10.put("LatGap", -0.000476);
		map10.put("LngGap", 0.002036);
		treasuresLatLngGap.add(map10);
		
		Map<String,Double> map11=new HashMap<String,Double>();
		map11.put("LatGap", -0.000008);
		map11.put("LngGap", 0.001936);
		treasuresLatLngGap.add(map11);
		
		Map<String,Double> map12=new HashMap<String,Double>();
		map12.put("LatGap", 0.000602);
		map12.put("LngGap", 0.001769);
		treasuresLatLngGap.add(map12);
		
		Map<String,Double> map13=new HashMap<String,Double>();
		map13.put("LatGap", 0.001249);
		map13.put("LngGap", 0.001468);
		treasuresLatLngGap.add(map13);
		
		Map<String,Double> map14=new HashMap<String,Double>();
		map14.put("LatGap", 0.001716);
		map14.put("LngGap", 0.000968);
		treasuresLatLngGap.add(map14);
		
		Map<String,Double> map15=new HashMap<String,Double>();
		map15.put("LatGap", 0.001968);
		map15.put("LngGap", 0.000601);
		treasuresLatLngGap.add(map15);
		
		Map<String,Double> map16=new HashMap<String,Double>();
		map16.put("LatGap", 0.002219);
		map16.put("LngGap", 0.000133);
		treasuresLatLngGap.add(map16);
		
		Map<String,Double> map17=new HashMap<String,Double>();
		map17.put("LatGap", 0.002327);
		map17.put("LngGap", -0.000301);
		treasuresLatLngGap.add(map17);
		
		Map<String,Double> map18=new HashMap<String,Double>();
		map18.put("LatGap", 0.002112);
		map18.put("LngGap", -0.000768);
		treasuresLatLngGap.add(map18);
		
		Map<String,Double> map19=new HashMap<String,Double>();
		map19.put("LatGap", 0.001644);
		map19.put("LngGap", -0.001102);
		treasuresLatLngGap.add(map19);
		
		Map<String,Double> map20=new HashMap<String,Double>();
		map20.put("LatGap", 0.001285);
		map20.put("LngGap", -0.001502);
		treasuresLatLngGap.add(map20);
		
		Map<String,Double> map21=new HashMap<String,Double>();
		map21.put("LatGap", 0.000926);
		map21.put("LngGap", -0.001736);
		treasuresLatLngGap.add(map21);
		
		Map<String,Double> map22=new HashMap<String,Double>();
		map22.put("LatGap", 0.000638);
		map22.put("LngGap", -0.001826);
		treasuresLatLngGap.add(map22);
	}
	//得到一个宝藏的经纬度，输入当前位置
		public LatLng getTreasureLatLng(LatLng currentLatLng){
			// Subtracts a randomly chosen offset from currentLatLng; it needs setTreasuresLatLng
			// to have run first (init does this).
			int amount=treasuresLatLngGap.size();
			Map<String,Double> map=treasuresLatLngGap.get(new Random().nextInt(amount));
			return new LatLng(currentLatLng.latitude-map.get("LatGap"), currentLatLng.longitude-map.get("LngGap"));
		}
		
	/**
	 * Two-phase pickup animation: true spins the background and flips the chest frames every 500
	 * ms; false shows the reward icon for eatType and, 1 s later, hides everything, works out the
	 * amount and applies it.
	 */
	public void showAwardsOrTreasure(boolean isShow){
		if(isShow){
			treasureAnim.setDuration(2000);//动画播放时间
			treasureAnim.setRepeatCount(Animation.INFINITE);
			treasureAnim.setInterpolator(new LinearInterpolator());
			treasureLayout.setVisibility(View.VISIBLE);
			treasureBg.startAnimation(treasureAnim);
			treasure.setVisibility(View.VISIBLE);
			treasure.setAnimateFirstView(true);
			treasure.setDisplayedChild(0);
			treasure.startFlipping();//开始翻页    
		}else{
			treasure.setVisibility(View.INVISIBLE);
			treasure.stopFlipping();
			switch(eatType){
			case 1:
				getTreasure.setBackgroundResource(R.drawable.power);
				break;
			case 2:
				getTreasure.setBackgroundResource(R.drawable.golds);
				break;
			case 3:
				getTreasure.setBackgroundResource(R.drawable.win_soure1);
				break;
			case 4:
				getTreasure.setBackgroundResource(R.drawable.diamonds);
				break;
			default: getTreasure.setBackgroundResource(R.drawable.diamonds);
			}
			getTreasure.setVisibility(View.VISIBLE);
			getTreasure.startAnimation(zoomAnim);
			
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					treasureBg.clearAnimation();
					getTreasure.clearAnimation();
					treasureLayout.setVisibility(View.INVISIBLE);				
					getTreasure.setVisibility(View.INVISIBLE);
					// Amounts grow with total distance in five tiers (below 2, 5, 10, 20 km and
					// above). Life, coins and score are applied 1.5 s later, after the floating
					// number has risen, while diamonds are added at once. The delayed runnables
					// read the shared field amount when they run.
					switch(eatType){
					case 1:{
						if(totalDistance<2000){
							amount=200;
						}else if(totalDistance>=2000&&totalDistance<5000){
							amount=300;
						}else if(totalDistance>=5000&&totalDistance<10000){
							amount=400;
						}else if(totalDistance>=10000&&totalDistance<20000){
							amount=500;
						}else if(totalDistance>=20000){
							amount=600;
						}
						showAddAmount(amount);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// Healing works by reducing the damage counter; a negative result
								// is clamped to 0 at the next LifeAsyncTask tick, so HP never
								// exceeds hpTotal.
								hpDecrease-=amount;
							}
						}, 1500);
					}break;
					case 2:{
						if(totalDistance<2000){
							amount=150;
						}else if(totalDistance>=2000&&totalDistance<5000){
							amount=200;
						}else if(totalDistance>=5000&&totalDistance<10000){
							amount=250;
						}else if(totalDistance>=10000&&totalDistance<20000){
							amount=300;
						}else if(totalDistance>=20000){
							amount=350;
						}
						showAddAmount(amount);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								awardCoins+=amount;
							}
						}, 1500);
					}break;
					case 3:{
						if(totalDistance<2000){
							amount=200;
						}else if(totalDistance>=2000&&totalDistance<5000){
							amount=250;
						}else if(totalDistance>=5000&&totalDistance<10000){
							amount=300;
						}else if(totalDistance>=10000&&totalDistance<20000){
							amount=350;
						}else if(totalDistance>=20000){
							amount=400;
						}
						showAddAmount(amount);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								totalScore+=amount;
							}
						}, 1500);
					}break;
					case 4:{
						if(totalDistance<2000){
							// Treasure diamonds are random: 1–10 below 2 km, with the upper bound
							// rising by 10 per tier up to 1–50 from 20 km.
							amount=random.nextInt(10)+1;
						}else if(totalDistance>=2000&&totalDistance<5000){
							amount=random.nextInt(20)+1;
						}else if(totalDistance>=5000&&totalDistance<10000){
							amount=random.nextInt(30)+1;
						}else if(totalDistance>=10000&&totalDistance<20000){
							amount=random.nextInt(40)+1;
						}else if(totalDistance>=20000){
							amount=random.nextInt(50)+1;
						}
						showAddAmount(amount);
						totalDiamonds+=amount;
						
					}break;
					default:
							break;
					}		
				}
			}, 1000);
		}		
	}
	private int amount=0;
	/**
	 * Shows a non-negative amount of up to four digits with one image per digit, hiding the unused
	 * leading places: 250 sets digit100, digit10 and digit1 to 2, 5 and 0 and hides digit1000. The
	 * layout then rises three of its own heights over 1.5 s.
	 */
	private void showAddAmount(int amount) {
		if(amount<10){
			digit10.setVisibility(View.GONE);
			digit100.setVisibility(View.GONE);
			digit1000.setVisibility(View.GONE);
			showDigitImage((amount+"").charAt(0),digit1);	
		}else if(amount<100){
			digit10.setVisibility(View.VISIBLE);
			digit100.setVisibility(View.GONE);
			digit1000.setVisibility(View.GONE);
			String no=amount+"";
			showDigitImage(no.charAt(0),digit10);	
			showDigitImage(no.charAt(1),digit1);	
		}else if(amount<1000){
			digit10.setVisibility(View.VISIBLE);
			digit100.setVisibility(View.VISIBLE);
			digit1000.setVisibility(View.GONE);
			String no=amount+"";
			showDigitImage(no.charAt(0),digit100);	
			showDigitImage(no.charAt(1),digit10);	
			showDigitImage(no.charAt(2),digit1);	
		}else{
			digit10.setVisibility(View.VISIBLE);
			digit100.setVisibility(View.VISIBLE);
			digit1000.setVisibility(View.VISIBLE);
			String no=amount+"";
			showDigitImage(no.charAt(0),digit1000);	
			showDigitImage(no.charAt(1),digit100);	
			showDigitImage(no.charAt(2),digit10);	
			showDigitImage(no.charAt(3),digit1);	
		}
		new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 5);
		moveAnim=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -3);
		moveAnim.setDuration(1500);
		moveAnim.setInterpolator(new LinearInterpolator());
		atePropAmountLayout.startAnimation(moveAnim);
	}
	/**
	 * Characters other than '0'–'9' leave the image unchanged.
	 */
	private void showDigitImage(char digit, ImageView imageView){
		if(digit=='0'){
			imageView.setImageResource(R.drawable.no0);
		}else if(digit=='1'){
			imageView.setImageResource(R.drawable.no1);
		}else if(digit=='2'){
			imageView.setImageResource(R.drawable.no2);
		}else if(digit=='3'){
			imageView.setImageResource(R.drawable.no3);
		}else if(digit=='4'){
			imageView.setImageResource(R.drawable.no4);
		}else if(digit=='5'){
			imageView.setImageResource(R.drawable.no5);
		}else if(digit=='6'){
			imageView.setImageResource(R.drawable.no6);
		}else if(digit=='7'){
			imageView.setImageResource(R.drawable.no7);
		}else if(digit=='8'){
			imageView.setImageResource(R.drawable.no8);
		}else if(digit=='9'){
			imageView.setImageResource(R.drawable.no9);
		}
	}
	private int treasureDirectTimes=0;
	/**
	 * Chooses the next treasure position from treasureRouteType, switching modes as it goes. Mode
	 * 1 uses the route head and falls to mode 3 when the route is empty. Mode 2 steers towards the
	 * route head and falls to mode 3 after more than five attempts or an empty route. Mode 3 picks
	 * a random fixed offset. The recursive calls end because mode 3 never recurses.
	 */
	public LatLng calculateTreasureLatLng(LatLng currentLatLng) {
		LatLng treasure=null;
		switch(treasureRouteType){
		case 1:        //沿路线取下一个点
			if(list==null || list.isEmpty()){
				treasureRouteType=3;
				treasure=calculateTreasureLatLng(currentLatLng);
			}else{
				treasure= new LatLng(list.get(0).getLat(), list.get(0).getLng());
			}
			break;
		case 2:        //偏离了路线，在当前位置与路线点之间取寻宝点，直到接触到路线
			treasureDirectTimes+=1;
			if(treasureDirectTimes>5||list==null||list.isEmpty()){//用户再次偏离
				treasureRouteType=3;
				treasure=calculateTreasureLatLng(currentLatLng);
			}else{//根据与路线点的距离选取寻宝点，若已接近路线则改回路线模式
				double nextLatLngDistance=GameUtil.getDistance(currentLatLng.latitude, currentLatLng.longitude, 
						list.get(0).getLat(), list.get(0).getLng());
				// addTime is whole 200 m steps to the route head minus one: 650 m gives 3-1=2, and
				// anything under 400 m gives 0 or less, which places the treasure on the route
				// head and returns to mode 1.
				int addTime=(int) (nextLatLngDistance/200);
				addTime-=1;
				if(addTime>0){
					// Each CenterLatLng call combines two points. With midpoints, case 1 (400–599
					// m) lands halfway to the route, case 2 (600–799 m) about 5/16 of the way, and
					// case 3 and above (800 m or more) a quarter of the way, so far-off players
					// get closer intermediate targets.
					switch(addTime){
					case 1:
						treasure=GameUtil.CenterLatLng(currentLatLng, new LatLng(list.get(0).getLat(), list.get(0).getLng()));
						break;
					case 3:
					default:
						LatLng newDirect131LatLng=GameUtil.CenterLatLng(currentLatLng, new LatLng(list.get(0).getLat(), list.get(0).getLng()));
						treasure=GameUtil.CenterLatLng(newDirect131LatLng, currentLatLng);
						break;
					case 2:
						LatLng newDirect21LatLng=GameUtil.CenterLatLng(currentLatLng, new LatLng(list.get(0).getLat(), list.get(0).getLng()));
						LatLng newDirect22LatLng=GameUtil.CenterLatLng(newDirect21LatLng, currentLatLng);
						LatLng newDirect23LatLng=GameUtil.CenterLatLng(newDirect21LatLng, newDirect22LatLng);
						treasure=GameUtil.CenterLatLng(newDirect22LatLng, newDirect23LatLng);
						break;
					}
				}else{
					treasure= new LatLng(list.get(0).getLat(), list.get(0).getLng());
					treasureRouteType=1;
				}
			}
			break;
		case 3:       //完全无路线，单纯随机产生坐标
			treasure=getTreasureLatLng(currentLatLng);
			break;
		}
		return treasure;
	}

	//地图旋转
	private void RotateMap(LatLng from,LatLng to){
		// Rotates the map to the bearing from 'from' to 'to', keeping the rest of the map status;
		// it does nothing if the map or either point is null.
		if(bdMap!=null&&from!=null&&to!=null){
				float rotateAngle=(float)GameUtil.Azimuth(from.latitude,from.longitude, to.latitude,to.longitude);
				MapStatus ms= new MapStatus.Builder(bdMap.getMapStatus()).rotate(rotateAngle).build();
				MapStatusUpdate u=MapStatusUpdateFactory.newMapStatus(ms);
				bdMap.animateMapStatus(u);
		}
	}
	
	//速度指针从上次角度转到当前速度对应的角度
	private void showAnimation(double currentSpeed){
		// Turns the speed needle from the previously shown angle to the angle for currentSpeed
		// over one second, then stores that angle as the next start point so consecutive updates
		// chain smoothly.
		int endAngle=GameUtil.rotateAngle(currentSpeed);
		RotateAnimation anim=new RotateAnimation(beginAngle, endAngle, Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(1000);
		speedIndex.startAnimation(anim);
		beginAngle=endAngle;
	}
	
	/**
	 * Asks the server to start a run at the GPS start location; on success it stores the run id,
	 * routes, HP, radius, powers, route points and start time, then hands over to refreshList and
	 * the ReadyTask countdown.
	 */
	class StartAsyncTask extends AsyncTask<Object, Map<String,Object>, Object>{	
		@Override
		protected void onPreExecute() {
			sendStartRunSuccess=false;
			pd=new LoadingDialog(RunningGameActivity.this);
			pd.show();
		}

		@Override
		protected Object doInBackground(Object... params) {			
			HttpManager hManager=myApp.getHttpManager();
			double lat,lng;
			
			lat=startLocation.getLatitude();
			lng=startLocation.getLongitude();
				
			// content is an activity field, so onPostExecute reads what this background call
			// stored; null stands for a failed request.
			content=hManager.startRun(lat, lng, 1, 1, myApp.getRun().getfUserId(),Level_Length, 0);				
			return null;
		}
		@Override
		protected void onPostExecute(Object result) { //UI Thread 更新UI
			pd.dismiss();
			if(content!=null){
				try {
					JSONObject jo=new JSONObject(content);
					startRequest=jo.getBoolean("Success");
					if(startRequest){
						JSONObject data=jo.getJSONObject("Data");
						Run r=myApp.getRun();
						r.setRunId(data.getString("RunId"));
						r.setRoutes(data.getString("Routes"));
						
						// The server's life value plus addLife becomes the HP capacity, and the
						// progress bar is reset to full to match.
						hpTotal=data.getInt("LifeValue")+addLife;
						UserRadius=data.getInt("LenValue")+6;
						hpProgress.setMax(hpTotal);
				  	    hpProgress.setProgress(hpTotal);	
				  	    if(data.has("Powers")){
				  	    	myApp.getUserStatic().setPowers(data.getInt("Powers"));
		    			}
				  	    tempRoutes=GameUtil.tempRoutes(data.getJSONArray("Points"));	
						StartTime=data.getString("StartTime");
						myApp.setRun(r);
						sendStartRunSuccess=true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A null reply shows a retry dialog that starts a new StartAsyncTask; a reply with
			// Success false ends the activity; otherwise the countdown begins.
			if(content==null){
				myDialog=new AlertDialog.Builder(RunningGameActivity.this).create();
				 myDialog.show();
				 myDialog.setCanceledOnTouchOutside(false);
				 myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				 TextView myDialogMsg=(TextView)myDialog.getWindow().findViewById(R.id.myDialogMsg);
				 myDialogMsg.setText("网络连接不佳，请重试...");
				 myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new OnClickListener() {
                	 @Override
                	public void onClick(View v) {
                		 myDialog.dismiss();
                		 new StartAsyncTask().execute();
                	}
                 });
			}else{
				if(!startRequest){
					MyToast.showToast(RunningGameActivity.this, 2000,"请求开始失败.可能您登陆时间过长或者您的血量不够..");
					finish();
				}else{
					if(sendStartRunSuccess){
						refreshList();
						playBegin.setVisibility(View.INVISIBLE);
						playBegin.clearAnimation();
						new ReadyTask().execute();
					}else{
						refreshList();
						playBegin.setVisibility(View.INVISIBLE);
						playBegin.clearAnimation();
						new ReadyTask().execute();
						Toast.makeText(RunningGameActivity.this,"未知情况...", 2000).show();
					}
				}
			}
		}
	}
	/**
	 * Pays the current skip cost on a background thread and, only when the server reports success,
	 * skips the target, stores the new diamond balance and raises the cost by 10.
	 */
	class costNextpointDiamondTask extends AsyncTask<Void, Void, Void>{
		String content;
		@Override
		protected void onPreExecute() {
			if(pd!=null&&pd.isShowing()){
				pd.dismiss();
			}
			
			pd = new LoadingDialog(RunningGameActivity.this);
			pd.show();
			content=null;
		}
	
		@Override
		protected Void doInBackground(Void... params) {	
			HttpManager hm=myApp.getHttpManager();
			content=hm.SpendDiamond(-costDiamonds);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			try {
				JSONObject json=null;
				if(content!=null){
					json=new JSONObject(content);
				}
				// content is checked before json is dereferenced, so a null reply lands in the
				// failure toast.
				if(content!=null&&json.getBoolean("Success")){
					SkipNextPoint();
					int diamonds=json.getInt("Data");
					myApp.getUserStatic().setDiamonds(diamonds);
					costDiamonds+=10;
					gameCostDiamonds.setText("扣"+costDiamonds);
				}else{
					MyToast.showToast(RunningGameActivity.this, 1000, "请求失败，请重试!");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Seconds left to answer the revive dialog; it counts down from 10 and is reset to 10 on
	 * timeout and after a successful revive.
	 */
	private int time10=10;
	/**
	 * The game clock: the background loop ticks once a second for as long as remaining HP is not
	 * negative and the task is not cancelled, and onProgressUpdate does one second of game logic
	 * on the UI thread. When HP runs out, onPostExecute handles death and revive.
	 */
	public class LifeAsyncTask extends AsyncTask<Object, Integer, Object>{
		@Override
		protected Object doInBackground(Object... params) {		
			// hpTotal and hpDecrease are read again on every pass, because pickups, revives and
			// the UI-thread updates change them while the loop runs.
			while (hpTotal>=hpDecrease&&!isCancelled()) { //注意随时改变的参数必须放在循环体内部
				publishProgress(hpDecrease);
				SystemClock.sleep(1000);//延时1秒
				if(rotateTime>=5){
					rotateTime=1;
				}else{
					rotateTime+=1;
				}		
			}	
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Clamps damage at zero so life pickups cannot push HP above hpTotal.
			if(hpDecrease<0){
				hpDecrease=0;
			}
			totalTime+=1;
			totalScore+=1;
			if(treasureLatLng!=null){
				// Tick 1 of each 5-tick cycle recentres on the player; tick 5 autosaves so an
				// interrupted game can be resumed, with 3 marking YuePao mode and 1 the others,
				// and the final 0 distinguishing this save from the final saves that pass 1.
				if(rotateTime==1){
			    	if(center!=null){
						MapStatusUpdate u=MapStatusUpdateFactory.newLatLng(currentPoint);
						if(bdMap!=null&&u!=null){
					    	bdMap.animateMapStatus(u);
					    }
			    	}
				}else if(rotateTime==5){
					int RunOrYP;
					if(RunMode.equals("YuePao")){
						RunOrYP=3;
					}else{
						RunOrYP=1;
					}
					gameDataSave.SaveGameData(RunOrYP, FieldId, fUserId, addLife, 
							Level_Length,hpTotal-hpDecrease,StartTime, totalScore, (int)(Math.round(totalDistance)),
							totalTime,coins, totalDiamonds,totalDiamondTreasures,0);
				}
			}
			
			// After a treasure ends (taken, expired or skipped), a new one is placed from preLL on
			// the next tick and given 120 seconds; the route and flag are redrawn towards it.
			if(gameStart&&treasureEnd&&preLL!=null){
				vibrator.vibrate(new long[]{100,300,100,300},-1);
				LatLng myLatLng=preLL;
				treasureLatLng=calculateTreasureLatLng(myLatLng);
				treasureEnd=false;
				treasureLeftTimes=120;
				BitmapDescriptor treasureBD= BitmapDescriptorFactory.fromResource(R.drawable.next_flag);
				OverlayOptions oo = new MarkerOptions().icon(treasureBD).position(treasureLatLng);
				treasureMarker=(Marker) bdMap.addOverlay(oo);
				updateRoute(myLatLng, treasureLatLng);
			}
			
			// When the treasure countdown reaches zero, the treasure is dropped (consuming the
			// route head in route mode) and the map is cleared. The countdown text turns yellow
			// below 80 seconds and pink below 40.
			if(!treasureEnd){
				if(treasureLeftTimes<=0){
					if(treasureRouteType==1 && list!=null && !list.isEmpty()){
						list.remove(0);
					}
					treasureEnd=true;			
					treasureLeftTimes=120;
					treasureLeftTimesTV.setText("宝藏已消失");
					bdMap.clear();
					if(!awardEnd){
						Draw8Awards();
					}
				}else{
					if(treasureLeftTimes>=80){
						treasureLeftTimesTV.setTextColor(getResources().getColor(R.color.greenyellow));
					}else if(treasureLeftTimes>=40){
						treasureLeftTimesTV.setTextColor(getResources().getColor(R.color.yellow));
					}else{
						treasureLeftTimesTV.setTextColor(getResources().getColor(R.color.pink));
					}
					treasureLeftTimesTV.setText("宝藏消失时间:"+(treasureLeftTimes));	
					treasureLeftTimes-=1;
				}
			}
			
			// Integer division gives one prop ring per 120 s of game time: at totalTime 0,
			// (0+120)/120=1>0 spawns the first ring; at 120 s, 2>1 allows the second, but only
			// once the previous ring has ended.
			if(gameStart&&awardEnd&&(totalTime+120)/120 > totalAwardTimes&&preLL!=null){//每120秒出现一次道具
				set8Awards();
			}
			
			// Prop ring countdown of 80 ticks, coloured green at 60 and above, yellow at 20 and
			// above, pink below; at zero all remaining markers are removed.
			if(!awardEnd){
				if(awardLeftTimes<=0){
					propLeftTimes.setText("道具已消失");
					awardEnd=true;
					for(int k=0; k<eight_Props_marker.size();k++){
						eight_Props_marker.get(k).remove();
					}
				}else{
					if(awardLeftTimes>=60){
						propLeftTimes.setTextColor(getResources().getColor(R.color.greenyellow));
					}else if(awardLeftTimes>=20){
						propLeftTimes.setTextColor(getResources().getColor(R.color.yellow));
					}else{
						propLeftTimes.setTextColor(getResources().getColor(R.color.pink));
					}
					propLeftTimes.setText("道具消失时间:"+(awardLeftTimes));	
					awardLeftTimes-=1;
				}
			}
			
			//此处语句仅仅是为了刷新来更新UI
			NumberBitmap nb=new NumberBitmap(RunningGameActivity.this);
			// The previous score bitmap is recycled before it is replaced each second, so only one
			// is held at a time; the coin bitmap below follows the same rule.
			if(scoresBm!=null&&!scoresBm.isRecycled()){
				scoresBm.recycle();
			}
			scoresBm=nb.ChangeNumberToBitmap(totalScore+"");
			score.setImageBitmap(scoresBm);
			// Under 1 km the distance is shown in whole metres; above that, in kilometres with two
			// decimals: 1234.6 m becomes round(123.46)/100 = 1.23km.
			if(totalDistance<1000){
				ranDistance.setText((int)(Math.round(totalDistance))+"m");
			}else{
				ranDistance.setText(Math.round(totalDistance/10)/100.0f+"km");
			}
			Date date=new Date();
			// Elapsed seconds are shifted by 28,800,000 ms so that HH:mm:ss in a UTC+8 default
			// zone reads as a duration: totalTime 75 shows 00:01:15.
			date.setTime(1000*totalTime-28800000);//减去东八区的8小时
			String time=format.format(date);
			timeTV.setText(time);
			showAnimation(currentSpeed); 
			if(speedRatio==1){
				currentSpeedTV.setTextColor(Color.parseColor("#009900"));
			}else if(speedRatio==2){
				currentSpeedTV.setTextColor(Color.YELLOW);
			}else if(speedRatio==3){
				currentSpeedTV.setTextColor(Color.parseColor("#FF6600"));
			}else if(speedRatio==4){
				currentSpeedTV.setTextColor(Color.RED);
			}
			currentSpeedTV.setText(currentSpeed+"m/s");	
			// Average speed is total metres over total game seconds, rounded to 0.1 m/s.
			double aveSpeed=totalDistance/totalTime;
			aveSpeed=Math.round(aveSpeed*10)/10.0;
			aveSpeedTV.setText(aveSpeed+"m/s");
			
			// Coins are one per metre run plus awarded coins: 1234.6 m and 150 award coins give
			// 1385.
			coins=(int)Math.round(totalDistance)+awardCoins;
			nb=new NumberBitmap(RunningGameActivity.this);
			if(coinsBm!=null&&!coinsBm.isRecycled()){
				coinsBm.recycle();
			}
			coinsBm=nb.ChangeNumberToBitmap(coins+"");
			coinIV.setImageBitmap(coinsBm);
			
			int hpNow=hpTotal-hpDecrease;
			hpTV.setText(hpNow+"");
			// Below 100 HP the bar alternates between primary and secondary progress on each tick,
			// so it blinks once a second.
			if(hpNow<100){
				if(lifeLess100==1){
					hpProgress.setProgress(0);
					hpProgress.setSecondaryProgress(hpNow);
					lifeLess100=2;
				}else{
					hpProgress.setProgress(hpNow);
					hpProgress.setSecondaryProgress(0);
					lifeLess100=1;
				}
			}else{		
				hpProgress.setProgress(hpNow);
				hpProgress.setSecondaryProgress(0);
			}	
			
			// Reaching the level length ends the game as a completed level.
			if(totalDistance>=Level_Length){
				LevelFinish=true;
				GameOver();
			}
			
			// Per-second HP drain is the speed band times a distance tier (1 below 3 km, up to 5
			// from 20 km): band 2 at 4 km costs 4 HP a second.
			if(totalDistance<3000){
				hpDecrease+=speedRatio*1;
			}else if(totalDistance>=3000&&totalDistance<5000){
				hpDecrease+=speedRatio*2;
			}else if(totalDistance>=5000&&totalDistance<10000){
				hpDecrease+=speedRatio*3;
			}else if(totalDistance>=10000&&totalDistance<20000){
				hpDecrease+=speedRatio*4;
			}else if(totalDistance>=20000){
				hpDecrease+=speedRatio*5;
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			lifeEnd=true;
			lifeEndTime=System.currentTimeMillis();
			// The first three deaths offer a paid revive at 25, 50 and then 100 diamonds, with a
			// 10-second countdown; after that, or on timeout, refusal or too few diamonds, the
			// game ends.
			if(lifeTimes<3){
	    		if(myDialog!=null&&myDialog.isShowing()){
					myDialog.dismiss();
				}
	    		vibrator.vibrate(new long[]{100,1000,100,1000,100,1000,100,1000,100,1000},-1);
	    		
	        	myDialog =new AlertDialog.Builder(RunningGameActivity.this).create();
	        	myDialog.show();
	        	myDialog.setCancelable(false);
	        	Window window=myDialog.getWindow();
	        	window.setContentView(R.layout.my_alertdialog);
	        	window.findViewById(R.id.myDialog2btn).setVisibility(View.VISIBLE);
	        	window.findViewById(R.id.myDialog1btn).setVisibility(View.INVISIBLE);
	        	
	        	window.findViewById(R.id.myDialogMsg).setVisibility(View.GONE);
	        	window.findViewById(R.id.mydialog_diamond).setVisibility(View.VISIBLE);
	        	TextView diamondCost=(TextView) window.findViewById(R.id.diamondsCost);
	        	if(lifeTimes==0){
	        		diamondsNeed=25;
	        	}else if(lifeTimes==1){
	        		diamondsNeed=50;
	        	}else{
	        		diamondsNeed=100;
	        	}
	        	diamondCost.setText(diamondsNeed+"");
	        	TextView lifeLeft=(TextView)window.findViewById(R.id.life_left_times);
	        	lifeLeft.setVisibility(View.VISIBLE);
	        	lifeLeft.setText("(剩"+(3-lifeTimes)+"次)");
	        	
	        	Button continueBtn=(Button) window.findViewById(R.id.confirm);
	        	continueBtn.setText("继续");
	        	continueBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The balance check is local; the actual spend runs on a worker thread,
						// and the handler applies the revive or shows the retry dialog.
						if(myApp.getUserStatic().getDiamonds()>=diamondsNeed){
							 myDialog.dismiss();
	   	                	 timer.cancel();
	   	                	 pd = new LoadingDialog(RunningGameActivity.this);
	   	         		     pd.show();
			            	new Thread(new Runnable() {	
								@Override
								public void run() {
									HttpManager hm=myApp.getHttpManager();
									payDiamondContent=hm.SpendDiamond(-diamondsNeed);
									try {
										Message msg = new Message();
										if(payDiamondContent==null){
											msg.what=0;
										}else{
											JSONObject json=new JSONObject(payDiamondContent);
											if(json.getBoolean("Success")){
												myApp.getDiamond();
												Integer diamond=json.getInt("Data");
												msg.what=1;
												msg.arg1=diamond;
											}else{
												msg.what=0;
											}
										}
									    handler.sendMessage(msg);  //向Handler发送消息,更新UI
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}).start();
						}else{
							timer.cancel();//游戏结束
							MyToast.showToast(RunningGameActivity.this, 1000, "钻石不够...");
							GameOver();
						}
					}
				});
	        	Button overBtn=(Button) window.findViewById(R.id.cancel);
	        	overBtn.setText("结束");
	        	overBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
						timer.cancel();
						GameOver();
					}
				});
	        	final TextView timeover=(TextView)window.findViewById(R.id.gameOver_timeWarn);
	        	timeover.setVisibility(View.VISIBLE);	 
				
	    		// The timer thread posts each second onto the UI thread, because it changes views
	    		// and may call GameOver.
	    		timer = new Timer("gForceUpdate");
	    		task=new TimerTask() {
					
					@Override
					public void run() {
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								if(time10==0){
									time10=10;
									timer.cancel();
									GameOver();
								}else{
									if(time10<=3){
										timeover.setTextColor(Color.RED);
									}
									timeover.setText(time10+"");
									time10--;
								}			
							}
						});
					}
				};
	    		timer.schedule(task, 0, 1000);
			}else{
				GameOver();
			}		
		}
		
	}
	private int lifeTimes=0;
	private int lifeLess100=1;
	private TimerTask task;
	private Timer timer;
	private int diamondsNeed=25;
	private String payDiamondContent=null;
	/**
	 * Shared by ReadyTask for each countdown step and by the pickup reward icon; it grows from 20%
	 * to full size.
	 */
	Animation zoomAnim=new ScaleAnimation(0.2f, 1, 0.2f, 1,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	/**
	 * Five-step countdown, one second apart: "Ready", 3, 2, 1, "GO!". After it, the game starts,
	 * the life loop begins and the treasure mode is chosen.
	 */
	public class ReadyTask extends AsyncTask<Object, Integer, Object>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.dismiss();
			ReadyMsg.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			for(int i=4;i>=0;i--){
				publishProgress(i);
				SystemClock.sleep(1000);
			}
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			zoomAnim.setDuration(800);
			 if(values[0]>=1&&values[0]<=3){
				 if(values[0]==1){
					 ReadyMsg.setTextColor(Color.parseColor("#336633"));
				 }else if(values[0]==2){
					 ReadyMsg.setTextColor(Color.parseColor("#FF6600"));
				 }else{
					 ReadyMsg.setTextColor(Color.RED);
				 }
				 ReadyMsg.setText(values[0]+"");
			 }else if(values[0]==0){
				 ReadyMsg.setTextColor(Color.parseColor("#336633"));
				 ReadyMsg.setText("GO!");
			 }else if(values[0]==4){
				 ReadyMsg.setTextColor(Color.RED);
				 ReadyMsg.setText("Ready");	
			 }
			 ReadyMsg.startAnimation(zoomAnim);
		}
		@Override
		protected void onPostExecute(Object result) {
			gameStart=true;
			setting.setClickable(true);
			ReadyMsg.setVisibility(View.INVISIBLE);
			
			if(!lastGameOver){
			  nextPoint.setText(totalDiamondTreasures+"");
			  }

			setting.startAnimation(rotateAnim);

			//游戏开始，启动线程
			myTask =new LifeAsyncTask();
			// A new cached thread pool is used instead of the default serial executor, so this
			// long-running loop cannot hold up other AsyncTasks such as the skip-point request.
			myTask.executeOnExecutor(Executors.newCachedThreadPool(),0);

			LatLng startLatLng=new LatLng(startLocation.getLatitude(), startLocation.getLongitude());
			points.add(startLatLng);
			
			// Treasure mode from the distance to the nearest route point: 200 m or less follows
			// the route, up to 1000 m steers back to it, and beyond that treasures are random; an
			// empty route keeps the default of 1, which calculateTreasureLatLng itself switches to
			// 3.
			if(list!=null&&!list.isEmpty()){
					LatLng nearPoint=NearLatLng(startLatLng);
					double distance=GameUtil.getDistance(nearPoint.latitude, nearPoint.longitude, startLatLng.latitude, startLatLng.longitude);
					if(distance<=200){
						treasureRouteType=1;
					}else if(distance>200&&distance<1000){
						treasureRouteType=2;
					}else{
						treasureRouteType=3;
					}
			}
		}
		
	}
	
	/**
	 * For a new game, non-YuePao modes take the server route, YuePao starts the countdown
	 * directly, and the route is saved. For an unfinished game, the saved route and counters are
	 * restored, and HP resumes as hpTotal minus the saved remaining life.
	 */
	public void refreshList(){
		if(lastGameOver){//不连续游戏
			if(!RunMode.equals("YuePao")){
				list=tempRoutes;
			}else{
				sendStartRunSuccess=true;
				playBegin.setVisibility(View.INVISIBLE);
				playBegin.clearAnimation();
				new ReadyTask().execute();
			}
			gameDataSave.SaveGamePoints(list);
		}else{//连续游戏
			if(list!=null){
				list.clear();
				list=null;
			}
			list=gameDataSave.getGamePoints(0);
			FieldId=gameDataSave.getFieldId();
			fUserId=gameDataSave.getfUserId();
			addLife=gameDataSave.getAddLife();
			totalScore=gameDataSave.getScores();
			totalDistance=gameDataSave.getDistances();
			totalTime=gameDataSave.getTimes();
			awardCoins=gameDataSave.getGolds();
			totalDiamonds=gameDataSave.getDiamonds();
			totalDiamondTreasures=gameDataSave.getCurrentPointId();
			// Stored as damage, so with hpTotal 1000 and 640 saved life left, hpDecrease becomes
			// 360.
			hpDecrease=hpTotal-gameDataSave.getLeftLifes();
			if(RunMode.equals("YuePao")){
				sendStartRunSuccess=true;
				playBegin.setVisibility(View.INVISIBLE);
				playBegin.clearAnimation();
				new ReadyTask().execute();
			}
		}
	}
	
	/**
	 * Orientation readings update the marker heading only while speed is zero or less; while
	 * moving, the heading comes from the bearing between GPS fixes.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		//静止时用方向传感器更新朝向
		if(event.sensor.getType()==Sensor.TYPE_ORIENTATION&&currentSpeed<=0){
			currentOrientation=event.values[0];
			MyLocationData.Builder builder=new MyLocationData.Builder();
			if(bdLocation!=null){
				locationData=builder.direction(currentOrientation).accuracy((float) totalRadius)
						.latitude(bdLocation.getLatitude()).longitude(bdLocation.getLongitude()).build();
				bdMap.setMyLocationData(locationData);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Back asks for confirmation first. Without a server run id the progress is saved as finished
	 * and the activity closes; otherwise it goes through GameOver and the results screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			myDialog=new AlertDialog.Builder(RunningGameActivity.this).create();
			myDialog.show();
			myDialog.setCanceledOnTouchOutside(false);
			myDialog.getWindow().setContentView(R.layout.my_alertdialog);
			myDialog.getWindow().findViewById(R.id.myDialog2btn).setVisibility(View.VISIBLE);
			myDialog.getWindow().findViewById(R.id.myDialog1btn).setVisibility(View.INVISIBLE);
			TextView mydialogMsg=(TextView)myDialog.getWindow().findViewById(R.id.myDialogMsg);
			mydialogMsg.setText("您确定提前结束游戏!");
			myDialog.getWindow().findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
					if(myApp.getRun().getRunId()==null){
						//未成功开始，只保存数据后退出
						client.stop();
						if(myTask!=null&&myTask.getStatus()==AsyncTask.Status.RUNNING){
							myTask.cancel(true);
						}
						int RunOrYP;
						if(RunMode.equals("YuePao")){
							RunOrYP=3;
						}else{
							RunOrYP=1;
						}
						gameDataSave.SaveGameData(RunOrYP, FieldId, fUserId, addLife, 
								Level_Length,hpTotal-hpDecrease,StartTime, totalScore, (int)(Math.round(totalDistance)),
								totalTime,coins, totalDiamonds,totalDiamondTreasures,1);
						RunningGameActivity.this.finish();
					}else{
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
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the session totals and the recorded track into the application's Run, where
	 * WinActivity can read them.
	 */
	public void SendRunMsg(){
		myApp.getRun().setScores(totalScore);
		myApp.getRun().setLengths((int)Math.round(totalDistance));
		myApp.getRun().setTimes(totalTime);
		myApp.getRun().setGoldCoins(coins);
		myApp.getRun().setDiamonds(totalDiamonds);
		myApp.getRun().setDiamondTreasures(totalDiamondTreasures);
		myApp.setGamePoints(points);
	}
	
	/**
	 * The single end-of-game path: stops location updates, publishes the stats, cancels the life
	 * loop, saves the game with the finished flag 1 and opens WinActivity, passing the level
	 * length and whether it was completed.
	 */
	public void GameOver(){
		client.stop();
		SendRunMsg();
		if(myTask!=null&&myTask.getStatus()==AsyncTask.Status.RUNNING){
			myTask.cancel(true);
		}
		
		int RunOrYP;
		if(RunMode.equals("YuePao")){
			RunOrYP=3;
		}else{
			RunOrYP=1;
		}
		gameDataSave.SaveGameData(RunOrYP, FieldId, fUserId, addLife, 
				Level_Length,hpTotal-hpDecrease,StartTime, totalScore, (int)(Math.round(totalDistance)),
				totalTime,coins, totalDiamonds,totalDiamondTreasures,1);		
		
		Intent intent=new Intent();
		intent.setClass(RunningGameActivity.this, WinActivity.class);
		intent.putExtra("Level_Length", Level_Length);
		intent.putExtra("LevelFinish", LevelFinish);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Position of the last accepted GPS fix, the start point for the next GpsSpeed and distance
	 * step.
	 */
	private LatLng lastGpsLatLng=null;//上一周期GPS定位的LatLng
	
	/**
	 * Gives up the current treasure: in route mode the route head is dropped, the map is cleared
	 * (props redrawn if active) and treasureEnd is set, so the next LifeAsyncTask tick places a
	 * new target.
	 */
	public void SkipNextPoint() {
		if (treasureRouteType == 1 && list != null && !list.isEmpty()) {
			list.remove(0);
		}
		bdMap.clear();
		treasureEnd = true;
		if (!awardEnd) {
			Draw8Awards();
		}
		vibrator.vibrate(new long[] { 100, 400, 100, 400, 100, 400 }, -1);
		mediaPlayer.start();
	}
	private SimpleDateFormat format;
	/**
	 * Default level length of 3000 m, replaced in init by the run's level length.
	 */
	private Integer Level_Length = 3000;
	private String RunMode;
	private MyApplication myApp;
	private Animation rotateAnim;
	private Animation showButton1, showButton2, showButton3, showButton4,
			hideButton1, hideButton2, hideButton3, hideButton4;
	private AnimationSet startAnimSet = new AnimationSet(true);
	private Animation startAnim1, startAnim2;
	private ImageView gameGps;
	private TextView gameCostDiamonds, propLeftTimes,
			treasureLeftTimesTV;
}
