/*
 * Lets the logged-in user pick a run distance from eight distance tiles plus a school-run tile,
 * unlocking tiles by the user's Level_Length, and then opens the matching run screen. onCreate
 * closes at once without a current user; otherwise init binds the views, tags each tile with its
 * index, has setDistanceButton paint locked and unlocked tiles, preselects one tile and installs
 * click listeners that store the chosen index in lastLayout. StartGame turns lastLayout into
 * metres and opens the school-run screen or the join screen. In YuePao mode it instead runs
 * LoadFieldsTask to fetch nearby fields, and StartRun then opens the YuePao screen, with the
 * shared list field carrying the fetched data between them.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.Field;
import com.callaren.ipk.model.Run;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RunningGameModeActivity extends Activity {

private RelativeLayout distance800, distance1000, distance1500, distance3000,distance5000,distance7500,distance10000,distance20000,distanceSchoolRun, distanceSchoolRun_relative;
/**
 * The nine tiles in a fixed order; a tile's index here is also its view tag and the value kept in
 * lastLayout, 0 to 7 for 800 to 20000 metres and 8 for the school run.
 */
private List<RelativeLayout> layouts;
private Button startGame;
private Button back;
private TextView SchoolSex,School_Speed,School_Length; 
private Integer Level_Length,IsSchoolMode;
private MyApplication myApp;
private ScrollView scroll_view;
private TextView win_txt_img, gold_txt_img;
private ImageView no_open_image1, no_open_image2, no_open_image3, no_open_image4, no_open_image5,
	no_open_image6, no_open_image7, no_open_image8,anim_imageview;
/**
 * Lock overlays for distance tiles 0 to 7; setDistanceButton shows images.get(i) when tile i is
 * locked.
 */
private List<ImageView> images;
private static final String TAG = null;
/**
 * Read from the "YuePao" intent extra; when true the school-run row is hidden and distance choices
 * go through LoadFieldsTask before starting.
 */
private boolean YuePao;
/**
 * Index of the selected tile in layouts, or null when nothing is selected; StartGame refuses to
 * start while it is null.
 */
private Integer lastLayout = null;
Integer FieldId = null;
/**
 * Distance in metres chosen in StartGame, kept here so StartRun can use it after the asynchronous
 * field fetch.
 */
private int YuePaoLength;
private String city;
/**
 * Field records filled by LoadFieldsTask; null before the fetch finishes or when it failed.
 */
private List<Map<String, Object>> list;
private LoadingDialog pd;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);	
	myApp = (MyApplication) this.getApplication();
	setContentView(R.layout.activity_running_mode);
	// init reads the user's level and school-mode flag, so without a user the screen closes
	// instead.
	if (myApp.getCurrentUser() == null) {
		finish();
		} else {
			init();
		}
}
public void init() {
	pd = new LoadingDialog(this);
	YuePao = getIntent().getBooleanExtra("YuePao", false);
	Level_Length = myApp.getCurrentUser().getLevel_Length();
	IsSchoolMode = myApp.getCurrentUser().getIsSchoolMode();
	//任务距离选择
	distance800 = (RelativeLayout)findViewById(R.id.distance800);
	distance1000 = (RelativeLayout)findViewById(R.id.distance1000);
	distance1500 = (RelativeLayout)findViewById(R.id.distance1500);
	distance3000 = (RelativeLayout)findViewById(R.id.distance3000);
	distance5000 = (RelativeLayout)findViewById(R.id.distance5000);
	distance7500 = (RelativeLayout)findViewById(R.id.distance7500);
	distance10000 = (RelativeLayout)findViewById(R.id.distance10000);
	distance20000 = (RelativeLayout)findViewById(R.id.distance20000);
	distanceSchoolRun = (RelativeLayout)findViewById(R.id.distanceSchoolRun);
	distanceSchoolRun_relative = (RelativeLayout)findViewById(R.id.distanceSchoolRun_relative);
	SchoolSex = (TextView)findViewById(R.id.schoolSex);
	School_Speed = (TextView)findViewById(R.id.school_Speed);
	School_Length = (TextView)findViewById(R.id.school_Length);
	win_txt_img = (TextView)findViewById(R.id.win_txt_img);
	gold_txt_img = (TextView)findViewById(R.id.gold_txt_img);
	no_open_image1 = (ImageView)findViewById(R.id.no_open_image1);
	no_open_image2 = (ImageView)findViewById(R.id.no_open_image2);
	no_open_image3 = (ImageView)findViewById(R.id.no_open_image3);
	no_open_image4 = (ImageView)findViewById(R.id.no_open_image4);
	no_open_image5 = (ImageView)findViewById(R.id.no_open_image5);
	no_open_image6 = (ImageView)findViewById(R.id.no_open_image6);
	no_open_image7 = (ImageView)findViewById(R.id.no_open_image7);
	no_open_image8 = (ImageView)findViewById(R.id.no_open_image8);
	scroll_view = (ScrollView)findViewById(R.id.scroll_view);
	anim_imageview = (ImageView)findViewById(R.id.anim_imageview);
	Animation animations=AnimationUtils.loadAnimation(this, R.anim.runningmode_anim);
	anim_imageview.setAnimation(animations);
    if(animations!=null){
    	animations.start();
    }else{
    	Log.i(TAG,"error");
    }
	layouts = new ArrayList<RelativeLayout>();
	layouts.add(distance800);
	layouts.add(distance1000);
	layouts.add(distance1500);
	layouts.add(distance3000);
	layouts.add(distance5000);
	layouts.add(distance7500);
	layouts.add(distance10000);
	layouts.add(distance20000);
	layouts.add(distanceSchoolRun);
	
	images = new ArrayList<ImageView>();
	images.add(no_open_image1);
	images.add(no_open_image2);
	images.add(no_open_image3);
	images.add(no_open_image4);
	images.add(no_open_image5);
	images.add(no_open_image6);
	images.add(no_open_image7);
	images.add(no_open_image8);

	// A school-mode flag of 0 greys out and disables the school-run tile and greys its reward
	// images.
	if(IsSchoolMode == 0){
		distanceSchoolRun.setBackgroundResource(R.drawable.school_play3);
		distanceSchoolRun.setEnabled(false);
		gold_txt_img.setBackgroundResource(R.drawable.game_gold_small1);
		win_txt_img.setBackgroundResource(R.drawable.win_souregray);
	}
	if(myApp.getSchoolRun() != null){ //显示校园跑
		SchoolSex.setText("性别:"+myApp.getSchoolRun().getSex());
		School_Speed.setText("速度要求:"+myApp.getSchoolRun().getMinSpeed()+"-"+myApp.getSchoolRun().getMaxSpeed()+"米/秒");
		School_Length.setText("路程"+myApp.getSchoolRun().getLengths()+"米");
	}
	
	// Hides the school-run section and lets the scroll view wrap its content in place of its
	// layout height.
	if(YuePao){
		distanceSchoolRun_relative.setVisibility(View.GONE);
		ViewGroup.LayoutParams param = scroll_view.getLayoutParams();
		 param.height = ViewGroup.LayoutParams.WRAP_CONTENT;    
		 scroll_view.setLayoutParams(param);
	}
	//任务模式动画
	startGame = (Button)findViewById(R.id.running_mode_startGame);
	back = (Button)findViewById(R.id.running_mode_back);
	TouchAnimation.setOnTouchAnim(back, 200);
	TouchAnimation.setOnTouchAnim(startGame, 200);
	for (int i = 0; i < layouts.size(); i++) {
		layouts.get(i).setTag(i);
	}
	// Runs before the preselection below so the highlight set there overrides the base backgrounds
	// painted here.
	setDistanceButton();
	
	// Preselects the highest unlocked distance: for example Level_Length 1200 falls in [1000,
	// 1500), so distance1500 at index 2 is highlighted and lastLayout becomes 2; below 800 the 800
	// tile is chosen.
	if (Level_Length < 800) {	
		distance800.setBackgroundResource(R.drawable.distance_bg_press);
		lastLayout = 0;
	} 
	
	if (Level_Length >= 800 && Level_Length < 1000) {
		distance1000.setBackgroundResource(R.drawable.distance_bg_press);
		lastLayout = 1;
	}else if(Level_Length >= 1000 && Level_Length < 1500){
		distance1500.setBackgroundResource(R.drawable.distance_bg_press);
		lastLayout = 2;
	}else if(Level_Length >= 1500 && Level_Length < 3000){
		distance3000.setBackgroundResource(R.drawable.distance_bg_press);
		lastLayout = 3;
	}else if(Level_Length >= 3000 && Level_Length < 5000){
		distance5000.setBackgroundResource(R.drawable.distance_bg_press);
		lastLayout = 4;
	}else if(Level_Length >= 5000 && Level_Length < 7500){
		distance7500.setBackgroundResource(R.drawable.distance_bg_press);
		lastLayout = 5;
	}else if(Level_Length >= 7500 && Level_Length < 10000){
		distance10000.setBackgroundResource(R.drawable.distance_bg_press);
		lastLayout = 6;
	}else if(Level_Length >= 10000){
		distance20000.setBackgroundResource(R.drawable.distance_bg_press);
		lastLayout = 7;
	}
	
	for (int i = 0; i < layouts.size(); i++) {
	    final int position = i;
	    layouts.get(i).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the already-selected tile does nothing; otherwise setDistanceButton
				// resets every tile before the new one is highlighted, and the school tile uses
				// its own pressed drawable. Tiles disabled by setDistanceButton get no clicks.
				if (lastLayout == null || lastLayout != position) {
					lastLayout = position;
					setDistanceButton();
					if(lastLayout == 8){ //如果点击后选择的是校园跑
						layouts.get(lastLayout).setBackgroundResource(R.drawable.school_play2);
					}else{
						layouts.get(lastLayout).setBackgroundResource(R.drawable.distance_bg_press);
					}	
				}
			}
		});
	}
}

	/**
	 * Repaints every tile from Level_Length and IsSchoolMode: unlocked distance tiles get the
	 * normal background, and locked ones are disabled, greyed and show their lock image. Each band
	 * unlocks up to the next distance; Level_Length 3500 unlocks indices 0 to 4 (800 to 5000) and
	 * locks 7500, 10000 and 20000. The loops stop at layouts.size()-1, so tile 8 is handled only
	 * by the school-mode branch and images, which has 8 entries, is read at most at index 7.
	 */
	public void setDistanceButton() {
	
		// The school tile is enabled only when the flag is present and non-zero.
		if(IsSchoolMode != null && IsSchoolMode != 0){
			distanceSchoolRun.setBackgroundResource(R.drawable.school_play);
			distanceSchoolRun.setEnabled(true);
		}else{
			distanceSchoolRun.setBackgroundResource(R.drawable.school_play3);
			distanceSchoolRun.setEnabled(false);
		}
		
		if (Level_Length < 800) {	
			distance800.setBackgroundResource(R.drawable.distance_bg_btn);
			for (int i = 1; i <layouts.size()-1 ; i++) {
				
				layouts.get(i).setEnabled(false);	
				layouts.get(i).setBackgroundResource(R.drawable.distance_bg_nopress);
				images.get(i).setVisibility(View.VISIBLE);
			}
			
		} 
		
		else if (Level_Length >= 800 && Level_Length < 1000) {
			distance800.setBackgroundResource(R.drawable.distance_bg_btn);
			distance1000.setBackgroundResource(R.drawable.distance_bg_btn);
			for (int i = 2; i < layouts.size()-1; i++) {
				layouts.get(i).setEnabled(false);
				layouts.get(i).setBackgroundResource(R.drawable.distance_bg_nopress);
				images.get(i).setVisibility(View.VISIBLE);
			}
		}else if(Level_Length >= 1000 && Level_Length < 1500){
	
			distance800.setBackgroundResource(R.drawable.distance_bg_btn);
			distance1000.setBackgroundResource(R.drawable.distance_bg_btn);
			distance1500.setBackgroundResource(R.drawable.distance_bg_btn);
			for (int i = 3; i < layouts.size()-1; i++) {
				layouts.get(i).setEnabled(false);
				layouts.get(i).setBackgroundResource(R.drawable.distance_bg_nopress);
				images.get(i).setVisibility(View.VISIBLE);
			}
		}else if(Level_Length >= 1500 && Level_Length < 3000){
	
			distance800.setBackgroundResource(R.drawable.distance_bg_btn);
			distance1000.setBackgroundResource(R.drawable.distance_bg_btn);
			distance1500.setBackgroundResource(R.drawable.distance_bg_btn);
			distance3000.setBackgroundResource(R.drawable.distance_bg_btn);
			for (int i = 4; i < layouts.size()-1; i++) {
				layouts.get(i).setEnabled(false);
				layouts.get(i).setBackgroundResource(R.drawable.distance_bg_nopress);
				images.get(i).setVisibility(View.VISIBLE);
			}
		}else if(Level_Length >= 3000 && Level_Length < 5000){
		
			for (int i = 0; i < 5; i++) {
				layouts.get(i).setBackgroundResource(R.drawable.distance_bg_btn);
				
			}
			distance7500.setEnabled(false);
			distance7500.setBackgroundResource(R.drawable.distance_bg_nopress);
			no_open_image6.setVisibility(View.VISIBLE);
			distance10000.setEnabled(false);
			distance10000.setBackgroundResource(R.drawable.distance_bg_nopress);
			no_open_image7.setVisibility(View.VISIBLE);
			distance20000.setEnabled(false);
			distance20000.setBackgroundResource(R.drawable.distance_bg_nopress);
			no_open_image8.setVisibility(View.VISIBLE);
		}else if(Level_Length >= 5000 && Level_Length < 7500){
		
			for (int i = 0; i < 6; i++) {
				layouts.get(i).setBackgroundResource(R.drawable.distance_bg_btn);
				
			}

			distance10000.setEnabled(false);
			distance10000.setBackgroundResource(R.drawable.distance_bg_nopress);
			no_open_image7.setVisibility(View.VISIBLE);
			distance20000.setEnabled(false);
			distance20000.setBackgroundResource(R.drawable.distance_bg_nopress);
			no_open_image8.setVisibility(View.VISIBLE);
		}else if(Level_Length >= 7500 && Level_Length < 10000){
		
			for (int i = 0; i < 7; i++) {
				layouts.get(i).setBackgroundResource(R.drawable.distance_bg_btn);
				
			}

			distance20000.setEnabled(false);
			distance20000.setBackgroundResource(R.drawable.distance_bg_nopress);
			no_open_image8.setVisibility(View.VISIBLE);
		}else if(Level_Length >= 10000){
		
			for (int i = 0; i < 8; i++) {
				layouts.get(i).setBackgroundResource(R.drawable.distance_bg_btn);
				
			}
		}
		
	}
	
	public void StartGame(View v){
     
        if (lastLayout == null) {
			MyToast.showToast(this, 1000, "请先选择挑战距离...");
		} else {
			Intent intent = new Intent(this,JoinActivity.class);
			// 3000 is kept only when lastLayout matches no case below.
			int Level_Length = 3000;
			switch (lastLayout) {
			case 0:
				Level_Length = 800;
				break;
			case 1:
				Level_Length = 1000;
				break;
			case 2:
				Level_Length = 1500;
				break;
			case 3:
				Level_Length = 3000;
				break;
			case 4:
				Level_Length = 5000;
				break;	
			case 5:
				Level_Length = 7500;
				break;	
			case 6:
				Level_Length = 10000;
				break;	
			case 7:
				Level_Length = 20000;
				break;	
			case 8:
				// Falls back to 2000 metres when no school-run data is loaded, otherwise uses the
				// configured school-run length.
				Level_Length = 2000;
				if(myApp.getSchoolRun() != null)
				Level_Length = myApp.getSchoolRun().getLengths();
				break;			
			default:
				break;
			}
			// The school run ignores YuePao: it writes mode "IsSchool" and the length onto the
			// shared Run and opens SchoolRunningActivity.
			if(lastLayout == 8){ //校园跑
				intent = new Intent(this,SchoolRunningActivity.class);
				myApp.getRun().setRunMode("IsSchool");
				myApp.getRun().setLevel_Length(Level_Length);
				startActivity(intent);
				finish();
			}else{
				if (YuePao) {
					// The launch is deferred until LoadFieldsTask succeeds; the length waits in
					// YuePaoLength for StartRun.
					YuePaoLength = Level_Length;
					new LoadFieldsTask().execute();
				} else {
					// The distance goes both into the intent extra and onto the shared Run with
					// mode "Running".
					intent.putExtra("Level_Length", Level_Length);
					myApp.getRun().setRunMode("Running");
					myApp.getRun().setLevel_Length(Level_Length);
					startActivity(intent);
					finish();
				}
			}
		}
	}
	/**
	 * Reached from onPostExecute only with a non-null list. It replaces myApp's Run with a new one
	 * rather than editing it, and sets a Field with the first result's FieldId when the list has
	 * one; with an empty list no Field is set and FieldId keeps any earlier value.
	 */
	public void StartRun() 
	{

		if (!list.isEmpty())
		FieldId = Integer.parseInt(list.get(0).get("FieldId").toString());
		
		Intent it = new Intent(this, YuePaoActivity.class);
		Run run = new Run();
		run.setRunMode("Running");
		run.setLevel_Length(YuePaoLength);
		it.putExtra("Level_Length", YuePaoLength);
		myApp.setRun(run);
		if(FieldId != null)
		{
			Field field = new Field();
			field.setFieldId(FieldId);
			myApp.setField(field);
		}
		startActivity(it);
		finish();
		}
	/**
	 * Fetches, on a background thread, the fields for the current city near the user's position
	 * while the loading dialog shows; the result travels through the list field, not the return
	 * value.
	 */
	public class LoadFieldsTask extends AsyncTask<Object, Map<String, Object>, Object> {
		SQLiteDatabase db;
		@Override
		protected void onPreExecute() {
			// Cleared first so that a null after the fetch means failure rather than an earlier
			// result.
			list = null;
			// A dialog still showing from an earlier run is dismissed before it is shown again.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			pd.show();
		}
		@Override
		protected Object doInBackground(Object... params) {
			HttpManager hm = myApp.getHttpManager();
			city = myApp.getLocation().getCity();
			list = hm.getLatLngFields(city, myApp.getLatLng());
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			pd.dismiss();
			// On failure a retry toast shows and the screen stays open, so the user can press
			// start again.
			if (list == null) {
				MyToast.showToast(RunningGameModeActivity.this, 1000, "请求失败，请重试...");
				return;
			} else {		
					
				StartRun();	
			}
		}
	}
	public void btnBack(View v)
	{
		finish();
	}
}
