/*
 * Shows another user's profile, first from the extras of the launching intent and then from
 * statistics that UserStaticTask fetches from the server, which overwrite or extend those fields.
 * A local FriendsMsg table decides whether the add-friend button appears. Pressing it runs the
 * friend request and a friend-list fetch on a plain thread, then posts the response to the
 * handler, which reports the outcome on the main thread, hides the button and rewrites the table.
 * The shared loading dialog pd is shown before and dismissed after each network step. When
 * launched with flag 2, back navigation returns addFriendResult as the result code.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callaren.ipk.DBFriendMsgHelper;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.ImageLoader;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.NumberBitmap;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.UserStatic;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity{
	private ImageView user_info_userHead,user_info_sex,user_info_car;
	private TextView car_levelTV,car_radiationTV,car_hpTV;
	private TextView user_info_name,user_score_level;
	private ImageView user_info_bestScores;
	private ProgressBar user_info_empiricValues;
	private TextView user_info_firstNumber,user_info_secondNumber,user_info_thirdNumber;
	private TextView user_info_totalScores,user_info_totalLengths,user_info_totalTimes;
	private TextView user_info_maxLengths1, user_info_oncemaxtime1, user_info_total1;
	private Button user_info_back;
	private Button addFriend;
	private Bundle bundle;
	private HttpManager hm;
	private AlertDialog myDialog;
	private ProgressDialog pd;
	private UserStatic us=new UserStatic();
	private MyApplication myApp;
	private SQLiteDatabase db;
	/**
	 * Written by the add-friend thread before it posts its message; the handler saves it only when
	 * it is non-null.
	 */
	private List<Map<String, Object>> friendsList=null;
	/**
	 * Read from the "UserID" extra and used for the local lookup, the friend request and both
	 * server tasks.
	 */
	private int UserId=0;
	/**
	 * Stays 0 until a successful add sets it to 1; it is the result code returned when flag is 2.
	 */
	private int addFriendResult=0;
	private DBFriendMsgHelper helper;
	/**
	 * Created as a field during construction, so it runs on the main thread. It only receives the
	 * add-friend message, whose obj is the server response string or null.
	 */
	private Handler handler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first so the loading dialog closes on every outcome, including a JSON
			// parse error.
			pd.dismiss();
			super.handleMessage(msg);
			String result=msg.obj!=null?msg.obj.toString():null;
			if(result!=null){
				try {
					JSONObject jo=new JSONObject(result);
					// A response without "Success", or a null friend list, produces no toast and
					// only closes the database.
					if(jo.has("Success")&&friendsList!=null){
						if(jo.getBoolean("Success"))
						{
							MyToast.showToast(UserInfoActivity.this, 1000, "恭喜您加好友成功！");
							addFriend.setVisibility(View.INVISIBLE);
							addFriendResult=1;
							// saveFriendsMsg reassigns db, so the close below acts on the database
							// opened there rather than the readable one from init.
							saveFriendsMsg();
							
						}else{
							MyToast.showToast(UserInfoActivity.this, 1000, "加好友失败!");
							// An "ErrMsg" of "notuser" adds a second toast after the generic
							// failure toast.
							if(jo.has("ErrMsg")&&jo.getString("ErrMsg").equals("notuser")){
								MyToast.showToast(UserInfoActivity.this, 1000, "并无此用户哦!");	
							}
						}
					}
					// Reached on every parsed response, but skipped when JSONException is thrown.
					db.close();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				MyToast.showToast(UserInfoActivity.this, 1000, "请求失败，请重试");
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp=(MyApplication) getApplication();
		setContentView(R.layout.activity_user_info);
		// With no logged-in user the activity finishes before any view lookup or network call.
		if(myApp.getCurrentUser()==null){
			finish();
		}else{
			init();
		}
	}
	/**
	 * Defaults to 1 until UserStaticTask copies the server's value; GetUserPersonTask sends it
	 * with its request.
	 */
	private int PersonId=1;
	private void init() {
		// Created before UserStaticTask starts, because that task's onPreExecute shows pd.
		pd=new LoadingDialog(this);
		user_info_userHead=(ImageView) this.findViewById(R.id.user_info_userHead);
		user_info_sex=(ImageView) this.findViewById(R.id.user_info_sex);
		user_info_car=(ImageView) this.findViewById(R.id.user_info_car);
		car_levelTV=(TextView) this.findViewById(R.id.car_levelTV);
		car_radiationTV=(TextView) this.findViewById(R.id.car_radiationTV);
		car_hpTV=(TextView) this.findViewById(R.id.car_hpTV);
		user_info_name=(TextView) this.findViewById(R.id.user_info_name);
		user_score_level=(TextView) this.findViewById(R.id.user_info_level);
		user_info_bestScores=(ImageView) this.findViewById(R.id.user_info_bestSocres);
		user_info_empiricValues=(ProgressBar) this.findViewById(R.id.user_info_empiricValues);
		user_info_totalScores=(TextView) this.findViewById(R.id.user_info_totalScores);
		user_info_totalLengths=(TextView) this.findViewById(R.id.user_info_totalLengths);
		user_info_totalTimes=(TextView) this.findViewById(R.id.user_info_totalTimes);
		user_info_firstNumber=(TextView) this.findViewById(R.id.user_info_firstNumber);
		user_info_secondNumber=(TextView) this.findViewById(R.id.user_info_secondNumber);
		user_info_thirdNumber=(TextView) this.findViewById(R.id.user_info_thirdNumber);
		addFriend=(Button) this.findViewById(R.id.user_info_addFriend);
		
		user_info_maxLengths1 = (TextView) this.findViewById(R.id.user_info_maxLengths1);
		user_info_oncemaxtime1 = (TextView) this.findViewById(R.id.user_info_oncemaxtime1);
		user_info_total1 = (TextView) this.findViewById(R.id.user_info_total1);
		
		user_info_back=(Button) this.findViewById(R.id.user_info_back);
		TouchAnimation.setOnTouchAnim(user_info_back, 200);
		
		// The intent must carry extras; UserID, Sex, NickName, flag, PersonId and HeadImgUrl are
		// read from them.
		bundle=getIntent().getExtras();
		UserId=bundle.getInt("UserID");
		//判断该好友信息是否已经存在
		db=new DBFriendMsgHelper(this).getReadableDatabase();
		String sql = "Select * from FriendsMsg where UserID="+UserId;
		Cursor cursor = db.rawQuery(sql, null);
		// The button is shown only when no FriendsMsg row exists for this user.
		if(	!(cursor.moveToFirst())){
			
		addFriend.setVisibility(View.VISIBLE);
		}
		
		// Sex 1 selects the boy image and 2 the girl image; any other value keeps the layout
		// default.
		if(bundle.getInt("Sex")==1){
			user_info_sex.setImageResource(R.drawable.boy);
		}else if(bundle.getInt("Sex")==2){
			user_info_sex.setImageResource(R.drawable.girl);
		}
		
		user_info_name.setText(bundle.getString("NickName"));
		// The experience bar gets a fixed 38, whatever the data.
		user_info_empiricValues.setProgress(38);
		
		// With flag 1, PersonId 1 to 4 picks the car image and any other value falls back to p1.
		// Flag 2 loads only the head image, and other flags load neither.
		if(bundle.getInt("flag")==1){
			int carId=bundle.getInt("PersonId");
			switch (carId) {
			case 1:
				user_info_car.setImageResource(R.drawable.p1);
				break;
			case 2:
				user_info_car.setImageResource(R.drawable.p2);
				break;
			case 3:
				user_info_car.setImageResource(R.drawable.p3);
				break;
			case 4:
				user_info_car.setImageResource(R.drawable.p4);
				break;
			
			default:
				user_info_car.setImageResource(R.drawable.p1);
				break;
			}
			ImageLoader imageLoader1=new ImageLoader(this);
			imageLoader1.DisplayImage(bundle.getString("HeadImgUrl"), user_info_userHead, false);
		}
		else if(bundle.getInt("flag")==2){
			ImageLoader imageLoader2=new ImageLoader(this);
			imageLoader2.DisplayImage(bundle.getString("HeadImgUrl"), user_info_userHead, false);
		}
		else{
			bundle.getInt("flag");
		}
		
		addFriend.setOnClickListener(new View.OnClickListener() {   //添加好友事件
			
			@Override
			public void onClick(View v) {
				// A fresh dialog replaces pd, so the handler dismisses the one shown here.
				pd=new LoadingDialog(UserInfoActivity.this);
				pd.show();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// This local hm shadows the field. friendsList is assigned before
						// sendMessage, so the handler sees the fetched list.
						HttpManager hm=myApp.getHttpManager();
						String result=hm.AddFriend(myApp.getUserID(), UserId, "你好！");
						Message msg=new Message();
						msg.obj=result;
						friendsList=hm.getFriendRankings();
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
		hm=myApp.getHttpManager();
		new UserStaticTask().execute();
	}
	/**
	 * Deletes every row, then inserts one row per map, parsing numeric fields from their string
	 * form. A missing key or a non-numeric value throws partway through, after the delete has
	 * already run.
	 */
	private void saveFriendsMsg(){   //保存好友信息
		helper = new DBFriendMsgHelper(this);
		db=helper.getWritableDatabase();
		String sql = "delete from FriendsMsg";
		db.execSQL(sql);
		db=helper.getWritableDatabase();
		for(Map<String, Object> map:friendsList){
			ContentValues cv=new ContentValues();
			cv.put("UserID", Integer.parseInt(map.get("UserID").toString()));
			cv.put("NickName", map.get("NickName").toString());
			cv.put("Sex", Integer.parseInt(map.get("Sex").toString()));
			cv.put("PersonId", Integer.parseInt(map.get("PersonId").toString()));
			cv.put("PersonLevel", Integer.parseInt(map.get("PersonLevel").toString()));
			cv.put("Scores", Integer.parseInt(map.get("Scores").toString()));
			cv.put("Lengths", Integer.parseInt(map.get("Lengths").toString()));
			cv.put("Lifes", Integer.parseInt(map.get("Lifes").toString()));
			cv.put("HeadImgUrl", map.get("HeadImgUrl").toString());
			db.insert("FriendsMsg", null, cv);
		}
		
		db.close();
	}
	/**
	 * Finishes without calling setResult, so the caller gets the default result.
	 */
	public void btnBackHandle(View v){ //后退操作
		finish();
	}
	public void backToMain(View v){
		if(bundle.getInt("flag")==2){
			setResult(addFriendResult);
		}

		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { //按后退键的处理
		// The result is set before finish so the caller receives it; super.onKeyDown still runs
		// afterwards.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(bundle.getInt("flag")==2){
				setResult(addFriendResult);
			}
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fetches role data for UserId and PersonId. A null response offers a retry dialog, while
	 * success fills the level, radiation and life text views.
	 */
	public class GetUserPersonTask extends AsyncTask<Void, Void, Void>{
		String personContent;
		@Override
		protected void onPreExecute() {
			personContent=null;
		};
		@Override
		protected Void doInBackground(Void... params) {
			personContent=hm.GetUserPersonByUserId(UserId, PersonId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// onPreExecute does not show pd, but the retry button shows it before starting the new
			// task.
			pd.dismiss();
			if(personContent==null){
				myDialog=new AlertDialog.Builder(UserInfoActivity.this).create();
				myDialog.show();
				myDialog.setCanceledOnTouchOutside(false);
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				TextView msg=(TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg);
				msg.setText("加载好友信息失败...");
				myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						pd.show();
						// A new instance is needed because an AsyncTask executes only once.
						new GetUserPersonTask().execute();
						myDialog.dismiss();
					}
				});
				
			}else{
				try {
					JSONObject json=new JSONObject(personContent);
					if(json.getBoolean("Success")){
						JSONObject Data=json.getJSONObject("Data");
						// Missing keys keep 0: Data {"Levels":3} shows level "3", radiation "0.0"
						// and life "0".
						int Levels=0,LifeValue=0;
						double LenValue=0;
						if(Data.has("Levels"))
							Levels=Data.getInt("Levels");
						if(Data.has("LifeValue"))
							LifeValue=Data.getInt("LifeValue");
						if(Data.has("LenValue"))
							LenValue=Data.getDouble("LenValue");
						car_levelTV.setText(""+Levels);
						car_radiationTV.setText(""+LenValue);
						car_hpTV.setText(""+LifeValue);
						
					}else{
						MyToast.showToast(UserInfoActivity.this, 1000, "获取角色信息失败...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * onPreExecute shows pd, doInBackground replaces the field us, and onPostExecute either offers
	 * a retry or copies each non-null statistic into the views.
	 */
	public class UserStaticTask extends AsyncTask<Object, UserStatic, Object>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// A null result means the request failed and leads to the retry dialog.
			us=hm.getUserStatic(UserId+"");
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			pd.dismiss();
			super.onPostExecute(result);
			//刷新
			if(us==null){
				//加载失败
				myDialog=new AlertDialog.Builder(UserInfoActivity.this).create();
				myDialog.show();
				myDialog.setCanceledOnTouchOutside(false);
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				TextView msg=(TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg);
				msg.setText("加载好友信息失败...");
				myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A new instance is needed because an AsyncTask executes only once; its
						// onPreExecute shows pd again.
						new UserStaticTask().execute();
						myDialog.dismiss();
					}
				});
			}else{
				// Each value is checked on its own, so when the server omits one, the text set
				// from the intent extras stays.
				if(us.getScoreLevel()!=null){
					user_score_level.setText("LV:"+us.getScoreLevel());
				}
				if(us.getNickName()!=null) {
					user_info_name.setText(us.getNickName());
				}
				if(us.getSex()!=null) {
					if(us.getSex()==1){
						user_info_sex.setImageResource(R.drawable.boy);
					}else if(us.getSex()==2){
						user_info_sex.setImageResource(R.drawable.girl);
					}
				}
				if(us.getHeadImgUrl()!=null) {
					ImageLoader imageLoader1=new ImageLoader(UserInfoActivity.this);
					imageLoader1.DisplayImage(us.getHeadImgUrl(), user_info_userHead, false);
				}
				
				// The best score is drawn as a bitmap here and also set as plain text further
				// down.
				if(us.getMaxScores()!=null){
					NumberBitmap nb=new NumberBitmap(UserInfoActivity.this);
					Bitmap number=nb.ChangeNumberToBitmap(us.getMaxScores()+"");
					user_info_bestScores.setImageBitmap(number);
				}
				if(us.getLastPersonLevels()!=null){
					car_levelTV.setText(us.getLastPersonLevels()+"");
				}
				if(us.getLastPersonLenValue()!=null){
					car_radiationTV.setText(us.getLastPersonLenValue()+"");
				}
				if(us.getLastPersonLifeValue()!=null){
					car_hpTV.setText(us.getLastPersonLifeValue()+"");
				}
				if (us.getMaxLengths() != null) {
					double maxLengths = us.getMaxLengths();
					// Above 1000 metres the value is shown in km with one decimal: 2345 becomes
					// 2.345, formatted "2.3km". Exactly 1000 shows "1000m", and 850.7 shows
					// "850m".
					if (maxLengths > 1000) {
						maxLengths = maxLengths / 1000.0;
						DecimalFormat df = new DecimalFormat("###.0");
						user_info_maxLengths1.setText(df.format(maxLengths) + "km");

					} else {
						user_info_maxLengths1.setText((int) maxLengths + "m");
					}

				}
				if (us.getMaxScores() != null) {
					int maxscores = us.getMaxScores();
					user_info_oncemaxtime1.setText(maxscores+"");
				}
				if (us.getMaxSeconds() != null) {
					int maxSeconds = us.getMaxSeconds();
					// For 3725 seconds, h=1, m=2 and s=5 give "1时2分5秒". For 3605, m is 0, so the
					// last branch shows "3605秒".
					int h = maxSeconds / 3600;// 小时
					int m = (maxSeconds - h * 3600) / 60;// 分钟
					int s = maxSeconds % 60;// 秒
					if (h > 0 && m > 0) {
						user_info_total1.setText(h + "时" + m + "分" + s + "秒");
					} else if (h == 0 && m > 0) {
						user_info_total1.setText(m + "分" + s + "秒");
					} else {
						user_info_total1.setText(maxSeconds + "秒");
					}

				}
				if(us.getTotalLengths()!=null) {
					double totalLengths = us.getTotalLengths();
					if (totalLengths > 1000) {
						// Rounds to 100 m before converting: 12345 becomes 123.45, rounds to 123,
						// then shows "12.3km".
						totalLengths = Math.round(totalLengths / 100) / 10.0;
						user_info_totalLengths.setText(totalLengths + "km");
					} else {
						user_info_totalLengths.setText((int) totalLengths
								+ "m");
					}
					
				}
				
				if(us.getTotalSeconds()!=null) {
					int totalSeconds = us.getTotalSeconds();
					int h;
					int m;

					// Seconds are truncated to whole minutes first. 90061 seconds gives 1501
					// minutes, d=1, h=1 and m=1, shown as "1天1时1分" in smaller 13dip text. 3600
					// seconds gives h=1, m=0 and falls to the raw "3600秒".
					totalSeconds = totalSeconds / 60;
					int d = totalSeconds / (60 * 24);// 天
					h = (totalSeconds - d * (60 * 24)) / 60;
					m = (totalSeconds - d * (60 * 24) - h * 60);

					if (d > 0 && h > 0 && m > 0) {
						user_info_totalTimes.setText(d + "天" + h + "时" + m
								+ "分");
						user_info_totalTimes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					} else if (d == 0 && h > 0 && m > 0) {
						user_info_totalTimes.setText(h + "时" + m + "分");
					} else if (d == 0 && h == 0 && m > 0) {
						user_info_totalTimes.setText(m + "分");
					} else {
						// Also covers totals under a minute, such as 59 seconds, which become 0
						// minutes and show "59秒".
						user_info_totalTimes.setText(us.getTotalSeconds()
								+ "秒");
					}
				}
				
				if(us.getTotalScores()!=null) {
					int totalScores=us.getTotalScores();
					user_info_totalScores.setText(String.valueOf(totalScores));
				}
				
				if(us.getThe1Nums()!=null){
					user_info_firstNumber.setText(us.getThe1Nums()+"");
				}
				if(us.getThe2Nums()!=null){
					user_info_secondNumber.setText(us.getThe2Nums()+"");
				}
				if(us.getThe3Nums()!=null){
					user_info_thirdNumber.setText(us.getThe3Nums()+"");
				}
				// Updated so a later GetUserPersonTask requests this user's current role.
				if(us.getPersonId()!=null){
					PersonId=us.getPersonId();
				}
			}
			
		}
	}
}
