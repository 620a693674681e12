/*
 * Shows the result screen after a run, then reports that run to the server. onCreate leaves at
 * once when the application object holds no current user or run. Otherwise it registers the share
 * API and calls init, which reads the run, computes pace, speed, calories and level bonuses, draws
 * them as number bitmaps with win or fail art, and starts EndRunTask. That task's reply decides
 * what happens next. "NotLogin" starts LoginTask, which saves a new token and starts EndRunTask
 * again. A GameRace success chains FinishGameRaceTask and then GetGameRankingByGameIdTask, which
 * fills rankingList. Any step that gets no reply shows a retry dialog that runs the same task
 * again.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callaren.ipk.DBFriendMsgHelper;
import com.callaren.ipk.ImageLoader;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.NumberBitmap;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.WXShare;
import com.callaren.ipk.model.Run;
import com.callaren.ipk.model.UserStatic;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three bottom buttons (back, play again, share); the ranking
 * icon gets its own listeners in init.
 */
public class WinActivity extends Activity implements OnClickListener{
	private MyApplication myApp;
	private Intent intent;
	private TextView bestScoreTV;
	private ImageView scoreBitmap,headIV1,headIV2,win_addCoins,win_addDiamonds,win_addYuePaoCoins;
	private Button playAgain,shareToWX,backMain;
	private ImageLoader imageLoader;
	private ProgressDialog pd;
	private TextView ranDistanceTV;
	private EndRunTask endTask;
	/**
	 * lengths is in metres (shown with "m") and times in seconds (they reach getFormatedDateTime,
	 * which multiplies by 1000); Level_Length starts at 0 and is overwritten from the intent in
	 * the level modes.
	 */
	private int score=0,bestScore=0,lengths=0,Weight,times=0,coins=0,totalCoins=0,diamonds=0,diamondTreasures=0,Level_Length;
	private double speed;
	private IWXAPI api;

	/**
	 * Boxed target length of the run, compared with lengths to colour the distance red in the
	 * Running and Hunt failure art.
	 */
	private Integer LevelLength;

	private AlertDialog myDialog;
	private String runMode;
	/**
	 * Screenshot of the window, captured on the first share tap and reused by every later one.
	 */
	private Bitmap shareBmp = null;
	private boolean LevelFinish = false;
	private LinearLayout rankingLayout,bottomLayout,diamondsLayout,extraCoinsLayout;
	private RelativeLayout coinsLayout;
	private ImageView win_and,win_Ranking;
	private TextView myRanking,userdengji;
	/**
	 * Shrinks a view from three times its size down to normal, around its centre; EndRunTask and
	 * its delayed runnables replace this instance with new ones.
	 */
	private ScaleAnimation showAnim = new ScaleAnimation(3f,1f,3f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	/**
	 * Press feedback for the ranking icon: grows it to 1.2x while the finger is down.
	 */
	private Animation  anim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	/**
	 * Reset to false in every EndRunTask.onPreExecute, so each retry starts out assuming failure
	 * until the reply says otherwise.
	 */
	private Boolean endRunSuccess;
	private LinearLayout share_line;
	private TextView usertime;
	private TextView kcal;
	private TextView right_speed;
	private TextView All_speed;
	private TextView win_exceed;
	private ImageView imageview1;
	private ImageView imageview2;
	private RelativeLayout img_relative;
	private RelativeLayout img_heng;
	private double Kcal;
	private double allspeed;
	private List<Map<String, Object>> rankingList;
	/**
	 * Level bonuses, left at 0 unless CalculateExtraCoinsAndScores runs with LevelFinish true; in
	 * YuePao mode EndRunTask overwrites extraCoins with its own formula.
	 */
	private int extraCoins = 0;
	private int extraScores = 0;
	private boolean showNotLogin = false;

	/**
	 * Set by LoginTask only after the server accepts the stored code.
	 */
	private boolean loginSuccess;
	/**
	 * Filled from shared preferences inside LoginTask before the login request is sent.
	 */
	public String IMEICode = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_win);
		
		myApp=(MyApplication) getApplication();
		// Both objects are read all through init and the tasks, so without them the screen closes;
		// init is skipped, which leaves endTask and pd null, and onDestroy checks for that.
		if(myApp.getCurrentUser() == null || myApp.getRun() == null){
			finish();
		}else{
			// The API is created and registered here so it is ready before the share button can
			// call WXShare.shareWX with it.
			api = WXAPIFactory.createWXAPI(this, myApp.appID, true);
			api.registerApp(myApp.appID);
			init();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) keeps onPostExecute from running on a destroyed activity, and dismissing pd
		// stops the loading dialog from outliving its window.
		if(endTask != null && endTask.getStatus() == AsyncTask.Status.RUNNING){
			endTask.cancel(true);
		}
		if(pd != null && pd.isShowing()){
			pd.dismiss();
		}
	}


		/**
		 * Formats a count of seconds as a clock string. For 3725 the date becomes 3,725,000 -
		 * 28,800,000 = -25,075,000 ms, which a UTC+8 default zone prints as "01:02:05". The
		 * product is computed in int, so it stays exact only up to 2,147,483 seconds.
		 */
		public String getFormatedDateTime(String pattern, int dateTime) {
			//将秒转换为毫秒，并减去8小时时区偏移
			Date date = new Date(dateTime * 1000-8*1000*3600);
			SimpleDateFormat dateformat = new SimpleDateFormat(pattern);
			return dateformat.format(date);
		}

		/**
		 * Order matters here. CalculateExtraCoinsAndScores must run before the score and coin
		 * bitmaps are drawn and before EndRunTask starts, because all three add extraScores and
		 * extraCoins. EndRunTask is started last, once every view it later touches has been looked
		 * up.
		 */
		private void init() {
			// fillAfter keeps the grown size after the 100 ms animation ends, until the touch
			// listener clears it on release.
			anim.setDuration(100);
			anim.setFillAfter(true);
			pd=new LoadingDialog(this);
			imageLoader=new ImageLoader(WinActivity.this);
			showAnim.setDuration(500);

			win_exceed = (TextView) this.findViewById(R.id.win_exceed);
			Run run= myApp.getRun();
			// Used here only for the "LV" level label.
			UserStatic user = myApp.getUserStatic();
			userdengji = (TextView)findViewById(R.id.userdengji);
			userdengji.setText("LV"+user.getScoreLevel());
			if(run!=null){
				runMode=run.getRunMode();
				score=run.getScores();
				bestScore=myApp.getUserStatic().getMaxScores();
				lengths=run.getLengths();
				times=run.getTimes();
				coins=run.getGoldCoins();
				Weight=myApp.getCurrentUser().getWeights();
				intent = getIntent();
				LevelLength = myApp.getRun().getLevel_Length();
				// Only these three modes read diamonds and the level length; the bonus method
				// itself adds nothing unless LevelFinish is true.
				if(runMode.equals("Running") || runMode.equals("Hunt") || runMode.equals("YuePao")){
					diamonds=run.getDiamonds();
					diamondTreasures= run.getDiamondTreasures();
					// The fallback is the field's current value, 0, so a missing extra lands in
					// the default case of CalculateExtraCoinsAndScores.
					Level_Length = intent.getIntExtra("Level_Length",Level_Length);//跟游跑游戏相关的数值读取
					LevelFinish = intent.getBooleanExtra("LevelFinish",false);
					CalculateExtraCoinsAndScores(Level_Length);
				}else if(runMode.equals("IsSchool")){
					LevelFinish = intent.getBooleanExtra("LevelFinish",false);
				}

				String RunType=run.getRunType();
				final Integer fUserId=run.getfUserId();
				
				// Reads the current user's avatar URL from the local FriendsMsg table; this cursor
				// stays open until the partner lookup below or the close at the end of the block.
				SQLiteDatabase db = new DBFriendMsgHelper(this).getWritableDatabase();
				Cursor cursor = db.rawQuery("select HeadImgUrl from FriendsMsg where UserID="+myApp.getUserID(), null);
				cursor.moveToFirst();
				String UserUrl = cursor.getString(cursor.getColumnIndex("HeadImgUrl"));
				
				bestScoreTV= (TextView) findViewById(R.id.bestScore);
				ranDistanceTV= (TextView) findViewById(R.id.win_runDistance);
				scoreBitmap= (ImageView) findViewById(R.id.scoreBitmap);
				headIV1= (ImageView) findViewById(R.id.winHead1);
				headIV2= (ImageView) findViewById(R.id.winHead2);
				win_and= (ImageView) findViewById(R.id.win_and);
				win_addCoins= (ImageView) findViewById(R.id.win_addCoins);
				win_addDiamonds= (ImageView) findViewById(R.id.win_addDiamonds);
				win_addYuePaoCoins= (ImageView) findViewById(R.id.win_addYuePaoCoins);
				win_Ranking= (ImageView) findViewById(R.id.win_Ranking);

				myRanking = (TextView) findViewById(R.id.win_myRanking);

				coinsLayout = (RelativeLayout) findViewById(R.id.win_coins_layout);
				extraCoinsLayout = (LinearLayout) findViewById(R.id.win_extra_coins_layout);
				diamondsLayout = (LinearLayout) findViewById(R.id.win_diamonds_layout);
				rankingLayout = (LinearLayout) findViewById(R.id.win_rankingLayout);
				bottomLayout = (LinearLayout) findViewById(R.id.Win_bottomLayout);
				usertime =(TextView) findViewById(R.id.Usertime);
				kcal =(TextView) findViewById(R.id.Userkaluli);
				right_speed=(TextView) findViewById(R.id.Userpeisu);
				All_speed=(TextView) findViewById(R.id.Usershisu);
				img_relative =(RelativeLayout) findViewById(R.id.img_relative);
				img_heng =(RelativeLayout) findViewById(R.id.img_heng);
				share_line = (LinearLayout) findViewById(R.id.shareWX_line);
				imageview2 =(ImageView) findViewById(R.id.imageView2);
				imageview1 =(ImageView) findViewById(R.id.imageView1);
				//给他加动画
				Animation	ani=AnimationUtils.loadAnimation(WinActivity.this, R.anim.tip);
				LinearInterpolator lin=new LinearInterpolator();
				ani.setInterpolator(lin);

				if(ani!=null){
					imageview1.setAnimation(ani);
				}

				// Speed in metres per second, rounded to one decimal: 5000 m in 1500 s gives
				// 3.333…, round(33.33) = 33, so 3.3. The division is floating-point, so times 0
				// does not throw.
				speed = ((double)Math.round((double) lengths/times *10))/10;
				// Calories = weight × kilometres × 1.036 to one decimal: 60 × 5.0 × 1.036 = 310.8.
				Kcal = ((double)Math.round(Weight * (lengths / 1000.0) * 1.036 *10))/10;
				// Multiplying m/s by 36 and dividing by 10 is km/h to one decimal: 5000/1500 × 36
				// = 120, so 12.0.
				allspeed =((double) Math.round((double) lengths/times *36))/10;

				NumberBitmap nb=new NumberBitmap(WinActivity.this);
				bestScoreTV.setText(""+bestScore);
				// The big score already includes the level bonus computed above.
				scoreBitmap.setImageBitmap(nb.ChangeNumberToBitmap((score+extraScores)+""));

				// Because of operator precedence the second test is (not finished and Running) or
				// Hunt; YuePao and GameRace without LevelFinish match no branch and keep the
				// layout's default art.
				if(LevelFinish){
					img_relative.setBackgroundResource(R.drawable.win_top_people);
					img_heng.setBackgroundResource(R.drawable.win_top_img);
					imageview2.setVisibility(View.GONE);
				}else if((!LevelFinish && runMode.equals("Running") )|| runMode.equals("Hunt")){
					// The distance turns red when the run did not go beyond the level target.
					if(LevelLength >= lengths){
						ranDistanceTV.setTextColor(getResources().getColor(R.color.red));
					}
					img_relative.setBackgroundResource(R.drawable.failure_top_people);
					img_heng.setBackgroundResource(R.drawable.failure_top_img);
					imageview1.clearAnimation();
					imageview1.setVisibility(View.GONE);
					imageview2.setVisibility(View.VISIBLE);
				}else if(runMode.equals("IsSchool")){
					// A school run passes only when it meets the required length and the rounded
					// m/s speed lies inside the inclusive range from getSchoolRun; on failure each
					// criterion that was missed is coloured red on its own.
					if(lengths >= myApp.getSchoolRun().getLengths() && speed >= myApp.getSchoolRun().getMinSpeed() && speed <= myApp.getSchoolRun().getMaxSpeed()){
						img_relative.setBackgroundResource(R.drawable.win_top_people);
						img_heng.setBackgroundResource(R.drawable.win_top_img);
						imageview2.setVisibility(View.GONE);
					}else{
						img_relative.setBackgroundResource(R.drawable.failure_top_people);
						img_heng.setBackgroundResource(R.drawable.failure_top_img);
						imageview1.clearAnimation();
						imageview1.setVisibility(View.GONE);
						imageview2.setVisibility(View.VISIBLE);
						if(lengths < myApp.getSchoolRun().getLengths()){
							ranDistanceTV.setTextColor(getResources().getColor(R.color.red));
						}
						if(speed < myApp.getSchoolRun().getMinSpeed() || speed > myApp.getSchoolRun().getMaxSpeed()){
							All_speed.setTextColor(getResources().getColor(R.color.red));
						}
					}
				}


				imageLoader.DisplayImage(UserUrl, headIV1, false);
				NumberBitmap nb1=new NumberBitmap(WinActivity.this);
				// The coin badge shows coins plus the level bonus; in YuePao mode EndRunTask later
				// replaces it with totalCoins.
				Bitmap addCoins=nb1.ChangeNumberToBitmap((coins+extraCoins)+"");
				win_addCoins.setImageBitmap(addCoins);
				
				if(runMode.equals("Running")){
					NumberBitmap nb2=new NumberBitmap(WinActivity.this);
					Bitmap addDiamonds=nb2.ChangeNumberToBitmap(diamonds+"");
					win_addDiamonds.setImageBitmap(addDiamonds);
				}
				
				// RunType "2" means a run with a partner, fUserId: the partner's avatar and the
				// "and" icon appear. The first cursor is closed before the variable is reused, so
				// it is not left open.
				if(RunType != null && RunType.equals("2")){
					cursor.close();
					cursor = db.rawQuery("select HeadImgUrl from FriendsMsg where UserID="+fUserId, null);
					Cursor	cursor1 = db.rawQuery("select NickName from FriendsMsg where UserID="+fUserId, null);
					cursor.moveToFirst();
					cursor1.moveToFirst();
					String toUserUrl = cursor.getString(cursor.getColumnIndex("HeadImgUrl"));
					cursor1.getString(cursor1.getColumnIndex("NickName"));
					cursor1.close();
					headIV2.setVisibility(View.VISIBLE);
					win_and.setVisibility(View.VISIBLE);
					imageLoader.DisplayImage(toUserUrl, headIV2, false);
				}
				cursor.close();
				db.close();
			}
			
			ranDistanceTV.setText(lengths+"m");
			usertime.setText(getFormatedDateTime("HH:mm:ss", times));
			All_speed.setText(allspeed+"");

			int rightspeed;
			// With zero distance the pace would divide by zero, so both fields get placeholders
			// instead.
			if(lengths ==0 ){
				kcal.setText(0+"");
				right_speed.setText("00:00:00");
			}else{
				// A weight of 0 or less makes the calorie figure meaningless, so a prompt to set
				// the weight is shown in smaller text.
				if(Weight > 0){
					kcal.setText((Math.round(Kcal*10)/10f)+"");
				}else{
					kcal.setText("请先设置体重");
					kcal.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
				}
				// Pace is seconds per kilometre, cut to whole seconds: 1500 s over 5000 m gives
				// 300, shown as "00:05:00".
				double timeValue = times;
				double lengthValue = lengths;
				double rightspeed1 = (timeValue/lengthValue *1000);
				rightspeed = (int)rightspeed1;
				right_speed.setText(getFormatedDateTime("HH:mm:ss", rightspeed));
			}
			playAgain=(Button) findViewById(R.id.playAgain);//再来一局
			playAgain.setOnClickListener(this);
			shareToWX=(Button) findViewById(R.id.shareToWX);//分享微信
			shareToWX.setOnClickListener(this);
			backMain=(Button) findViewById(R.id.win_backMain);//返回主界面
			backMain.setOnClickListener(this);
			TouchAnimation.setOnTouchAnim(playAgain,200);
			TouchAnimation.setOnTouchAnim(shareToWX,200);
			TouchAnimation.setOnTouchAnim(backMain,200);

			endTask = new EndRunTask();
			endTask.execute();

			// Returning false lets the click listener below still receive the tap; every release
			// path clears the animation, which undoes the fillAfter growth.
			win_Ranking.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
						case MotionEvent.ACTION_DOWN:
							win_Ranking.startAnimation(anim);
							break;
						case MotionEvent.ACTION_UP:
							win_Ranking.clearAnimation();
							break;
						case MotionEvent.ACTION_CANCEL:
							win_Ranking.clearAnimation();
							break;
						case MotionEvent.ACTION_OUTSIDE:
							win_Ranking.clearAnimation();
							break;
					}
					return false;
				}
			});
			
			win_Ranking.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The list travels through myApp.setTemp, because the ranking screen receives
					// only the GameId by intent; rankingList is filled only by
					// GetGameRankingByGameIdTask.
					if(rankingList !=null && !rankingList.isEmpty()){
						myApp.setTemp(rankingList);
						Intent intent=new Intent(WinActivity.this, GameRankingActivity.class);//跳转到排名页面
						intent.putExtra("GameId", getIntent().getStringExtra("GameId"));
						startActivity(intent);
					}else{
						if(rankingList.isEmpty()){
							MyToast.showToast(WinActivity.this, 1000, "暂时无比赛详情...");
						}
					}
				}
			});
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.win_backMain://返回主界面
					// Only YuePao and GameRace open MainActivity explicitly; other modes just
					// finish and return to whatever activity lies beneath.
					if(runMode.contains("YuePao") || runMode.equals("GameRace")){
						Intent intent2=new Intent(this,MainActivity.class);
						startActivity(intent2);
					}
					finish();
					break;
				case R.id.playAgain://再来一局
					// Another game needs at least one power. Each mode reopens its own start
					// screen, and GameRace passes its GameId along. A mode matching no branch
					// stays on this screen.
					if(myApp.getUserStatic().getPowers() < 1){
						MyToast.showToast(WinActivity.this,1000, "体力不足，您可先购买体力再进行游戏!");
					}else{

						if(runMode.equals("IsSchool")){
							Intent it=new Intent(this,SchoolRunningActivity.class);
							startActivity(it);
							finish();
						}else if(runMode.equals("Running") || runMode.equals("Hunt")){
							Intent it=new Intent(this,JoinActivity.class);
							startActivity(it);
							finish();
						}else if(runMode.equals("YuePao")){

							Intent YPFree=new Intent(this,RunningGameActivity.class);
							startActivity(YPFree);
							finish();

						}else if(runMode.equals("GameRace")){
							Intent GameRace=new Intent(this,GameRaceActivity.class);
							GameRace.putExtra("GameId", getIntent().getStringExtra("GameId"));
							startActivity(GameRace);
							finish();
						}
					}
					break;
				case R.id.shareToWX://分享微信朋友圈
					 // The share line is swapped in for the bottom buttons before the capture and
					 // swapped back after the share call, so the screenshot is meant to show the
					 // share line instead of the buttons.
					 share_line.setVisibility(View.VISIBLE);
					 bottomLayout.setVisibility(View.INVISIBLE);
					share_line.requestLayout();
					if(shareBmp == null){
						View decorview = getWindow().getDecorView();
						decorview.setDrawingCacheEnabled(true);
						decorview.buildDrawingCache();
						shareBmp = decorview.getDrawingCache();
					}
					// The share flag is set on the application object before WXShare.shareWX is
					// called.
					myApp.setWXQuanShare(true);
					WXShare.shareWX(api, WinActivity.this, 1, shareBmp);
					share_line.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
					break;
			}
		}

		/**对应游跑分数及奖励系数的计算*/
	    public void CalculateExtraCoinsAndScores(int Level_Length) {
	        if(LevelFinish){
	            switch (Level_Length){
	                case 800:
	                    extraCoins = (int)Math.round(coins * 0.08);
	                    extraScores = (int)Math.round(score * 0.04);
	                    break;
	                case 1000:
						 extraCoins = (int)Math.round(coins * 0.10);
						 extraScores = (int)Math.round(score * 0.05);
	                    break;
				    case 1500:
						  extraCoins = (int)Math.round(coins * 0.15);
						  extraScores = (int)Math.round(score * 0.08);
				    	break;
	                case 2000:
						 extraCoins = (int)Math.round(coins * 0.20);
						 extraScores = (int)Math.round(score * 0.10);
	                    break;
	                case 3000:
						extraCoins = (int)Math.round(coins * 0.30);
						extraScores = (int)Math.round(score * 0.15);
	                	break;
	                case 5000:
						extraCoins = (int)Math.round(coins * 0.50);
						extraScores = (int)Math.round(score * 0.25);
	                	break;
					case 7500:
						extraCoins = (int)Math.round(coins * 0.75);
						extraScores = (int)Math.round(score * 0.38);
						break;
	                case 10000:
						extraCoins = (int)Math.round(coins * 1.0);
						extraScores = (int)Math.round(score * 0.50);
	                    break;
					case 50000:
						extraCoins = Math.round(coins * 3);
						extraScores = (int)Math.round(score * 1.5);
						break;
					// Any other length, 0 included, gets the same rates as 3000.
					default:
						extraCoins = (int)Math.round(coins * 0.3);
						extraScores = (int)Math.round(score * 0.15);
						break;
	            }
	        }
	    }


		/**
		 * Sends the run to the server on a worker thread and keeps the raw reply in content for
		 * onPostExecute. Only Running, GameRace, YuePao and IsSchool send a request; for any other
		 * mode content stays null, which leads to the retry dialog.
		 */
		class EndRunTask extends AsyncTask<Object,Map<String, Object>, Object>{
			String content;
			@Override
			protected void onPreExecute() {
				pd.show();
				endRunSuccess = false;
				content = null;
			}
			@Override
			protected Object doInBackground(Object... params) {
				Run run = myApp.getRun();
				int InFinished = 0;
				// Whether the level was finished is sent as 1 or 0.
				if(LevelFinish){
					InFinished = 1;
				}
				if(runMode.equals("Running")|| runMode.equals("GameRace")){
					content=myApp.getHttpManager().endRun(run.getRunId(), run.getTimes(), run.getLengths(), run.getScores()+extraScores, run.getGoldCoins()+extraCoins, diamonds, diamondTreasures, InFinished,false);
				}else if(runMode.equals("YuePao")){
					// The YuePao bonus is coins/12.5, about 8%: 100 coins give 8, so totalCoins is
					// 108. It replaces any level bonus computed earlier.
					extraCoins = Math.round(coins/12.5f);// 约跑奖励金币
					totalCoins = coins+extraCoins;
					content=myApp.getHttpManager().endYuePaoRun(run.getYPID(), run.getTimes(), run.getLengths(), run.getScores()+extraScores, run.getGoldCoins()+extraCoins, diamonds, diamondTreasures, InFinished);
				}else if(runMode.equals("IsSchool")){
					// School runs send no diamonds or treasures and set the last flag to true.
					content=myApp.getHttpManager().endRun(run.getRunId(), run.getTimes(), run.getLengths(), run.getScores()+extraScores, run.getGoldCoins()+extraCoins, 0, 0, InFinished,true);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				pd.dismiss();
				// A successful reply may carry new GoldCoin and Diamond totals, which are copied
				// into UserStatic. "NotLogin" hands over to LoginTask and returns early, so no
				// retry dialog appears. A JSONException leaves endRunSuccess false and leads to
				// the retry dialog.
				if(content!=null){
					try {
						JSONObject jo=new JSONObject(content);
						if(jo.getBoolean("Success")){
							JSONObject Data = jo.getJSONObject("Data");
							if(Data.has("GoldCoins")){
								myApp.getUserStatic().setGoldCoins(Data.getInt("GoldCoins"));
							}
							if(Data.has("Diamonds")){
								myApp.getUserStatic().setDiamonds(Data.getInt("Diamonds"));
							}
							endRunSuccess = true;
						}else{
							String ErrMsg = jo.getString("ErrMsg");
							if(ErrMsg.equals("NotLogin")){
								if((endTask != null && endTask.getStatus() == Status.RUNNING)){
									endTask.cancel(true);
								}
								new LoginTask().execute();
								return;
							}
						}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}

				// Touching outside does not close the dialog, but the back key cancels it, as its
				// text says. Retry needs a new EndRunTask because an AsyncTask can run only once.
				if(!endRunSuccess){
					myDialog=new AlertDialog.Builder(WinActivity.this).create();
					myDialog.show();
					myDialog.setCanceledOnTouchOutside(false);
					myDialog.getWindow().setContentView(R.layout.my_alertdialog);
					TextView msg=(TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg);
					msg.setText("请重试，否则将丢失本次记录，取消本次成绩可点返回键...");
					myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							myDialog.dismiss();
							new EndRunTask().execute();
						}
					});
				}else{
					// A new local best counts when the score without bonus beats the stored
					// Scores; the value written then includes extraScores, and the length is
					// written with it.
					SQLiteDatabase db = new DBFriendMsgHelper(WinActivity.this).getWritableDatabase();
					Cursor cursor = db.rawQuery("select Scores,Lengths from FriendsMsg where UserID="+myApp.getUserID(),null);
					if(cursor.moveToFirst()){
						int Scores = cursor.getInt(0);
						if(score > Scores){
							 win_exceed.setVisibility(View.VISIBLE);
							win_exceed.startAnimation(showAnim);
							db.execSQL("update FriendsMsg set Scores="+(score+extraScores)+" where UserID="+myApp.getUserID());
							db.execSQL("update FriendsMsg set Lengths="+lengths+" where UserID="+myApp.getUserID());
						}
					}
					db.close();
					cursor.close();
					// Hunt, Running and IsSchool go to the plain else branch below. YuePao plays a
					// coin animation. GameRace chains the race upload.
					if((!runMode.equals("Hunt")) && (!runMode.equals("Running")) && (!runMode.equals("IsSchool"))){
						if(runMode.contains("YuePao")){
							// Playing with a partner costs one power, taken off the local stats
							// here.
							myApp.getUserStatic().setPowers(myApp.getUserStatic().getPowers()-1);
							coinsLayout.startAnimation(showAnim);
							coinsLayout.setVisibility(View.VISIBLE);
							diamondsLayout.setVisibility(View.VISIBLE);

							// A fresh instance is made once the old one has started on
							// coinsLayout, so the delayed badge animation gets its own instance.
							showAnim = new ScaleAnimation(3f,1f,3f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
							showAnim.setDuration(500);

							// This local shadows the field but uses the same coins/12.5 formula as
							// doInBackground, so the badge matches what was sent.
							int extraCoins = Math.round(coins/12.5f);
							Bitmap extraCoinsBitmap = new NumberBitmap(WinActivity.this).ChangeNumberToBitmap(extraCoins+"");
							win_addYuePaoCoins.setImageBitmap(extraCoinsBitmap);
							// Timeline: coins appear at 0 ms; the bonus badge scales in at 500 ms;
							// at 1000 ms it scales out and the coin number becomes totalCoins,
							// with a 500 ms start offset.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									extraCoinsLayout.startAnimation(showAnim);
									extraCoinsLayout.setVisibility(View.VISIBLE);
								}
							},500);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									Animation hideAnim = new ScaleAnimation(1f,3f,1f,3f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
									hideAnim.setDuration(300);
									extraCoinsLayout.startAnimation(hideAnim);
									extraCoinsLayout.setVisibility(View.GONE);
									Bitmap totalCoinsBitmap = new NumberBitmap(WinActivity.this).ChangeNumberToBitmap(totalCoins+"");
									win_addCoins.setImageBitmap(totalCoinsBitmap);
									showAnim = new ScaleAnimation(3f,1f,3f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
									showAnim.setDuration(500);
									showAnim.setStartOffset(500);
									win_addCoins.startAnimation(showAnim);
								}
							},1000);



						}else if(runMode.equals("GameRace")){
							// FinishGameRaceTask reads its race extras from this field.
							intent = getIntent();
							new FinishGameRaceTask().execute();//上传比赛成绩并得到比赛结果
						}
					}else{
						coinsLayout.startAnimation(showAnim);
						coinsLayout.setVisibility(View.VISIBLE);
						if(runMode.equals("Running")){
							diamondsLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

		/**
		 * Uploads the race result carried in the intent extras. A reply whose Success is true and
		 * whose Data equals "1" starts the ranking fetch; any other reply shows a toast, and no
		 * reply shows a retry dialog.
		 */
		public class FinishGameRaceTask extends AsyncTask<Void,Void,Void>{

			String content;
			@Override
			protected void onPreExecute() {
				content = null;
				// Every task shares one loading dialog, so it is dismissed first and then shown
				// again for this request.
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				pd.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				String IIDD = intent.getStringExtra("IIDD");
				String StartTime = intent.getStringExtra("StartTime");
				String EndTime = intent.getStringExtra("EndTime");
				Integer Lengths = intent.getIntExtra("Lengths", 0);
				Integer Scores = intent.getIntExtra("Scores", 0);
				Integer Times = intent.getIntExtra("Times", 0);
				Integer LastPoint = intent.getIntExtra("LastPoint", 0);
				
				content = myApp.getHttpManager().FinishGameRace(IIDD,StartTime,EndTime,Lengths,Scores,Times,LastPoint);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The activity may be gone by the time the reply arrives; without this check the
				// code below would touch dead views and dialogs.
				if(isDestroyed()) return;
				pd.dismiss();
				if(content == null){
					myDialog=new AlertDialog.Builder(WinActivity.this).create();
					myDialog.show();
					myDialog.setCanceledOnTouchOutside(false);
					myDialog.getWindow().setContentView(R.layout.my_alertdialog);
					TextView msg=(TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg);
					msg.setText("请重试，否则丢失比赛成绩，取消比赛成绩可点返回键...");
					myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							myDialog.dismiss();
							new FinishGameRaceTask().execute();
						}
					});
					// If the race retry is cancelled, the coin panel is still revealed so the
					// screen does not stay empty.
					myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							coinsLayout.setVisibility(View.VISIBLE);
							 coinsLayout.startAnimation(showAnim);
							}
						});
				}else{
					try {
						JSONObject json = new JSONObject(content);
						if(json.getBoolean("Success") && json.getString("Data").equals("1")){
							new GetGameRankingByGameIdTask().execute();
						}else{
							MyToast.showToast(WinActivity.this, 1000, "上传比赛成绩失败...");
						}
						} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Fetches the ranking for the intent's GameId and turns each row into a map for
		 * GameRankingActivity. The user's own row sets the "第 N 名" label. An empty Data array
		 * leaves rankingList unchanged and the panels hidden.
		 */
		public class GetGameRankingByGameIdTask extends AsyncTask<Void,Void,Void>{
			String content;

			@Override
			protected void onPreExecute() {
				content = null;
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				pd.show();
			}
			@Override
			protected Void doInBackground(Void... params) {
				content = myApp.getHttpManager().GetGameRankingByGameId(getIntent().getStringExtra("GameId"));
				return null;
			}
			
			
			@Override
			protected void onPostExecute(Void result) {
				if(isDestroyed()) return;
				pd.dismiss();
				if(content == null){
                    myDialog=new AlertDialog.Builder(WinActivity.this).create();
                    myDialog.show();
                    myDialog.setCanceledOnTouchOutside(false);
                    myDialog.getWindow().setContentView(R.layout.my_alertdialog);
                    TextView msg=(TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg);
                    msg.setText("请重试，否则将获取不了比赛排名，取消比赛排名可点返回键...");
                    myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myDialog.dismiss();
                            new GetGameRankingByGameIdTask().execute();
                        }
                    });
                    myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Waits 300 ms before revealing the coin panel, as the success path
                            // does.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    coinsLayout.setVisibility(View.VISIBLE);
                                    coinsLayout.startAnimation(showAnim);
                                }
                            },300);
                        }
                    });
			}else{
				try {
					JSONObject json = new JSONObject(content);
					if(json.getBoolean("Success")){
						JSONArray Data = json.getJSONArray("Data");
						if(Data.length() > 0){
							rankingList = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < Data.length(); i++) {
								Map<String, Object> map  = new HashMap<String, Object>();
								JSONObject data = Data.getJSONObject(i);
								map.put("UserId", data.getInt("UserId"));
								map.put("NickName", data.getString("NickName"));
								map.put("Scores", data.getInt("Scores"));
								// Lengths is stored with its JSON type as received, while the
								// other numeric fields are read as int.
								map.put("Lengths", data.get("Lengths"));
								map.put("Times", data.getInt("Times"));
								map.put("FinalRanking", data.getInt("FinalRanking"));
								map.put("LastPoint", data.getInt("LastPoint"));
								map.put("IsFinished", data.getInt("IsFinished"));
								rankingList.add(map);
								if(data.getInt("UserId") == myApp.getUserID()){
									myRanking.setText("第 "+data.getInt("FinalRanking")+" 名");
								}
							}
							
							
							// The ranking and coin panels appear together 300 ms after parsing.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									rankingLayout.setVisibility(View.VISIBLE);
									coinsLayout.setVisibility(View.VISIBLE);
                                    coinsLayout.startAnimation(showAnim);
								}
							}, 300);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}
		}
	/**
	 * Logs in again with the code stored in shared preferences and saves the returned token. It
	 * then starts a new EndRunTask and keeps it in endTask, so onDestroy can cancel it. If Success
	 * is false or parsing fails, nothing is retried and no dialog appears.
	 */
	public class LoginTask extends AsyncTask<Void, Void, Void>{
		String content;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loginSuccess = false;
			content = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The value may be null if it was never saved; it is passed to IMEICodeLogin as it is.
			SharedPreferences preference = getSharedPreferences("loginIMEICode", MODE_PRIVATE);
			IMEICode = preference.getString("IMEICode", null);
			content = myApp.getHttpManager().IMEICodeLogin(IMEICode);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(isDestroyed()) return;
			if(content == null){
				myDialog=new AlertDialog.Builder(WinActivity.this).create();
				myDialog.show();
				myDialog.setCanceledOnTouchOutside(false);
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				TextView msg=(TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg);
				msg.setText("请重试，否则丢失比赛成绩，取消比赛成绩可点返回键...");
				myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
						new LoginTask().execute();
					}
				});
				myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								coinsLayout.setVisibility(View.VISIBLE);
								coinsLayout.startAnimation(showAnim);
							}
						},300);
					}
				});
			}else{
				try {
					JSONObject json = new JSONObject(content);
					if(json.getBoolean("Success")){
						String Token = json.getJSONObject("Data").getString("Token");
						myApp.getHttpManager().setToken(Token);
						loginSuccess = true;
						endTask = new EndRunTask();
						endTask.execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
