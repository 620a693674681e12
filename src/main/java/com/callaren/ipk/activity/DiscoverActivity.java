/*
 * Shows a list of users near the location saved at startup, with a filter panel for sex, age band
 * and search radius, and a search by name. onRefresh and onLoadMore are the XListView pull
 * callbacks and start a SearchTask. That task queries a square area around myLatlng on a
 * background thread and hands the result back through the shared tempList field. Each row gets a
 * computed distance and is appended to both list and the adapter, so their indices match for item
 * clicks. Panel choices sit in the *Prepare fields until FilterSure copies them into the active
 * filters and schedules a refresh.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.DiscoverAdapter;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.PopupOptionsAdapter;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.view.XListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DiscoverActivity extends Activity implements XListView.IXListViewListener{
	private Button btnsure;
	
	private Button btnmain,btn_soure,btnback;
	private MyApplication myApp;
	private Button sexAll,sexBoy,sexGirl;
	private float zoom;
	private RelativeLayout filterLayout,filterLayout1;
	private Button filterBtn;
	private MapStatusUpdate u;
	private EditText searchNearby;
	private LatLng centerLatlng,myLatlng;
	private BaiduMap bdMap;
	private Animation anim,anim1;
	
	/*弹出窗口*/
	private TextView distanceTV;
	private PopupWindow distancePopupWindow;
	private PopupOptionsAdapter distancesAdapter;
	/**
	 * Popup labels for the radius; the chosen position becomes the exponent in distanceLevel, and
	 * position 0 means no radius limit.
	 */
	private String[] distances = {"所  有","250米内","500米内","1公里内","2公里内","5公里内","10公里内"};
	private List<String> distancesList = new ArrayList<String>();
	private ListView distancesListView;
	private TextView ageTV;
	private PopupWindow agePopupWindow;
	private ListView agesListView;
	private PopupOptionsAdapter agesAdapter;
	/**
	 * Popup labels for the age filter; the chosen position itself is sent as the age value, and
	 * ages[Integer.parseInt(OldYears)] maps it back to a label.
	 */
	private String[] ages = {"所  有","0 ~ 10 岁","11 ~ 20 岁","21 ~ 30 岁","31 ~ 40 岁","41 ~ 50 岁","大于50岁"};
	private List<String> agesList = new ArrayList<String>();
	private List<Map<String, Object>> searchNameList;
	private LoadingDialog pd;
	private String searchName;
	private SearchNameTask nameTask;
	
	/**
	 * Sex is the active filter sent to the server ("" all, "1" or "2" per button); SexPrepare
	 * holds the panel choice until FilterSure applies it.
	 */
	private String Sex = "",SexPrepare="";
	/**
	 * Active age filter: "" when the first option is chosen, otherwise the option's position as
	 * text, e.g. "3" for the fourth label.
	 */
	private String OldYears = "";
	private int OldYearsPrepare = 0;
	private String LastTime = "";
	/**
	 * Active and pending radius positions; both start at 3, matching the initial distanceLevel of
	 * 2^3.
	 */
	private int distanceIndex =3,distanceIndexPrepare=3;

	/**
	 * Multiplier for the half-width of the search square in degrees (0.0018 * distanceLevel); the
	 * default 8 gives ±0.0144 degrees around myLatlng.
	 */
	private double distanceLevel = Math.pow(2, 3);
	/**
	 * Page to request next; reset to 1 by onRefresh and advanced only after a page arrives and
	 * more pages remain.
	 */
	private Integer PageIndex = 1;
	/**
	 * 0 while the filter panel is closed, 1 while it is open; btnFilter branches on it and every
	 * closing path sets it back to 0.
	 */
	private int animnumber=0;
	
	private XListView listView;
	private DiscoverAdapter adapter;// listview的数据源
	/**
	 * Rows currently shown, kept in the same order as the adapter's items so a clicked position
	 * can be looked up here.
	 */
	private List<Map<String, Object>> list = null;
	private SearchTask task;// 线程，获取附近用户
	private TranslateAnimation hideAction, showAction;
	/**
	 * Written by SearchTask.doInBackground and read in onPostExecute on the UI thread.
	 */
	List<Map<String, Object>> tempList;
	private int clickPostion = 0;
	
	AnimationSet animSet;
	private AlertDialog myDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The map SDK is initialized before setContentView inflates the layout.
        SDKInitializer.initialize(getApplicationContext());
		myApp = (MyApplication)DiscoverActivity.this.getApplication();
		setContentView(R.layout.activity_discover_nearby);
		// Without a logged-in user the activity closes and init is never run, so none of the views
		// or listeners are set up.
		if (myApp.getCurrentUser() == null) {
			finish();
		}else{
			init();
		}
	}
	
	public void init(){
		
		pd = new LoadingDialog(this);
		
		filterBtn = (Button) findViewById(R.id.discover_filterBtn);
		btnsure = (Button) findViewById(R.id.filter_sure);
		searchNearby = (EditText) findViewById(R.id.discover_search_nearby);
		sexAll = (Button) findViewById(R.id.sex_all);
		sexBoy = (Button) findViewById(R.id.sex_boy);
		sexGirl = (Button) findViewById(R.id.sex_girl);
		btn_soure = (Button)findViewById(R.id.btn_soure);
		filterLayout = (RelativeLayout) findViewById(R.id.discover_filter);
		
		filterLayout1 = (RelativeLayout) findViewById(R.id.discover_filter1);

		listView = (XListView)findViewById(R.id.discover_listView);
	
		btnback = (Button)findViewById(R.id.btnbackm);
		btnmain = (Button)findViewById(R.id.backmainapp);
		
		TouchAnimation.setOnTouchAnim(btnback, 200);
		TouchAnimation.setOnTouchAnim(btnmain, 200);
		TouchAnimation.setOnTouchAnim(btnsure, 200);
		TouchAnimation.setOnTouchAnim(btn_soure, 200);
		
		// The adapter gets the app's stored position, the same one used below as the centre of the
		// search.
		adapter = new DiscoverAdapter(DiscoverActivity.this,myApp.getLatLng());
		listView.setAdapter(adapter);
		// 设置XListView的监听器
		listView.setXListViewListener(this);
		// 初始不允许上拉加载
		listView.setPullLoadEnable(false);
		int i;
		for(i = 0;i<ages.length;i++){
			agesList.add(ages[i]);
		}
		for(i = 0;i<distances.length;i++){
			distancesList.add(distances[i]);
		}
		agesAdapter = new PopupOptionsAdapter(this,agesList);
		agesAdapter.notifyDataSetChanged();
		distancesAdapter = new PopupOptionsAdapter(this,distancesList);
		distancesAdapter.notifyDataSetChanged();
		distanceTV = (TextView)findViewById(R.id.discover_distanceTV);
		ageTV = (TextView) findViewById(R.id.discover_ageTV);
		
		LinearLayout distancesLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		distancesListView = (ListView)distancesLayout.findViewById(R.id.popup_listView);
		distancesListView.setAdapter(distancesAdapter);

		// Popups are 380 px wide and focusable, so they take key and touch input while open.
		distancePopupWindow = new PopupWindow(distancesLayout,380,LinearLayout.LayoutParams.WRAP_CONTENT, true);
		distancePopupWindow.setOutsideTouchable(true);
		
		// A background drawable lets the popup close when the user touches outside it.
		distancePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		LinearLayout ageLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		agesListView = (ListView)ageLayout.findViewById(R.id.popup_listView);
		agesListView.setAdapter(agesAdapter);
		agePopupWindow = new PopupWindow(ageLayout,380,LinearLayout.LayoutParams.WRAP_CONTENT, true);
		agePopupWindow.setOutsideTouchable(true);
		agePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		// myLatlng is read once here, so later searches and distances use this position and not a
		// fresh one.
		myLatlng = centerLatlng = myApp.getLatLng();
		if (centerLatlng == null) {
			Toast.makeText(this, "您尚未定位成功...", 1000).show();
			finish();
		}else {
			// Loads the first page right away; listeners below are attached only when a position
			// is known.
			onRefresh();
			
			searchNearby.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// A name search still in progress is cancelled so its late result cannot
					// overwrite the new one.
					if(nameTask!=null&&nameTask.getStatus()==AsyncTask.Status.RUNNING ){
						nameTask.cancel(true);
					}
					// 按下完成按钮后输入框自动消失
					InputMethodManager inputM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					searchName = searchNearby.getText().toString();
					// The task starts 300 ms later, after the keyboard has been hidden; an empty
					// query only shows a toast.
					if (searchName != null&&!searchName.equals("")) {
						Handler mHandler = new Handler();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								nameTask = new SearchNameTask();
								nameTask.execute();
							}
						}, 300);
					}else{
						MyToast.showToast(DiscoverActivity.this, 2000, "请确保您输入的名称无误...");
					}
					// Returning false leaves the editor's default action handling in place.
					return false;
				}
			});
			
			filterBtn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Grows the button to 120% around its bottom-centre while pressed; the
						// animation is cleared on release.
						anim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF,
								0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
						anim.setDuration(30);
						anim.setFillAfter(true);
						filterBtn.startAnimation(anim);
						break;
					case MotionEvent.ACTION_UP:
						filterBtn.clearAnimation();
						break;
					default:
						break;
					}
					// Returning false lets the button's normal click handling still receive the
					// events.
					return false;
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clicks are ignored while no rows are loaded, e.g. during a refresh.
					if (list.isEmpty()){
						return;
					}
					// The clicked position is shifted down by one and clamped to the valid range.
					// With 5 rows, position 1 maps to row 0 and position 6 maps to row 4.
					clickPostion = position - 1;
					if(clickPostion < 0){
						clickPostion = 0;
					}
					if (position > list.size() - 1){
						clickPostion = list.size() - 1;
					}
					
					// UserID and Sex must be numeric text, since Integer.parseInt throws
					// otherwise.
					int toUserId = Integer.parseInt(list.get(clickPostion).get("UserID").toString());
					Intent intent = new Intent(DiscoverActivity.this,
							UserInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("flag", 2);
					bundle.putInt("UserID", toUserId);			
					bundle.putString("NickName", list.get(clickPostion).get("NickName")
							.toString());
					bundle.putInt("Sex", Integer.parseInt((list.get(clickPostion).get("Sex")
							.toString())));
					bundle.putString("HeadImgUrl", list.get(clickPostion).get("HeadImgUrl").toString());
					intent.putExtras(bundle);
					// Request code 2; onActivityResult only passes the result to the superclass.
					startActivityForResult(intent, 2);
				}
			});
			

			distancesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only records the pending choice and shows its label; the radius used for
					// searching changes in FilterSure.
					distanceIndexPrepare = position;
					distancePopupWindow.dismiss();
					distanceTV.setText(distances[position]);
				}
			});
			agesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					OldYearsPrepare = position;
					agePopupWindow.dismiss();
					ageTV.setText(ages[position]);
				}
			});
		}
	}
	
	// 根据两个经纬度计算距离
	public double getDistance(double lat1, double lon1,double lat2, double lon2) {
		// Location.distanceBetween writes the distance in meters into results[0] as a float, which
		// is returned widened to double.
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2,
				results);
		return results[0];
	}
	
	public void ShowDistancesOptions(View v){
		distancePopupWindow.showAsDropDown(distanceTV);
	}
	
	public void ShowAgesOptions(View v){
		agePopupWindow.showAsDropDown(ageTV);
	}
	
	/**
	 * Slides the panel out and shows the collapsed bar without copying the pending *Prepare values
	 * into the active filters.
	 */
	public void FilterCancel(View v){
		animSet = new AnimationSet(true);
		anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.3f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(300);
		anim.setStartOffset(300);
		anim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		anim1.setDuration(300);
		anim1.setFillAfter(true);
		animSet.addAnimation(anim1);
		animSet.addAnimation(anim);
		animnumber = 0;
		filterLayout.setVisibility(View.GONE);
		filterLayout1.setVisibility(View.VISIBLE);
		filterLayout.startAnimation(animSet);
	}

	/**
	 * Applies the pending panel choices, plays a grow-then-shrink animation and reloads the list.
	 */
	public void FilterSure(View v) {
		Sex = SexPrepare;
		animnumber = 0;
		
		// Position 0 ("all") sends an empty age filter; any other position is sent as its number,
		// e.g. 2 becomes "2".
		if (OldYearsPrepare == 0) {
			OldYears = "";
		}else{
			OldYears = OldYearsPrepare + "";
		}
		
		// Position 0 uses 2^19 = 524288, giving a half-width of about 943.7 degrees, which spans
		// every valid coordinate. Position 4 gives 2^4 = 16, or ±0.0288 degrees.
		if (distanceIndexPrepare == 0) {
			distanceLevel = Math.pow(2, 19);
		}else{
			distanceLevel = Math.pow(2, distanceIndexPrepare);
		}
		distanceIndex = distanceIndexPrepare;
		

		distanceTV.setText(distances[distanceIndex]);
					
		// Grows to 130% over the first 300 ms; anim1 then shrinks the panel to 10% from 300 to 600
		// ms.
		Animation anim = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(300);
		anim.setFillAfter(true);
		anim1 = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim1.setDuration(300);
		anim1.setStartOffset(300);
		animSet = new AnimationSet(true);
		animSet.addAnimation(anim);
		animSet.addAnimation(anim1);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The collapsed bar appears only once the shrink has finished.
				filterLayout1.setVisibility(View.VISIBLE);
			}
		});
		filterLayout.startAnimation(animSet);
		// The view is marked GONE right after its animation starts.
		filterLayout.setVisibility(View.GONE);
		Handler mHandler = new Handler();
		// The 600 ms delay matches the end of the two 300 ms animations, so the reload starts
		// after the panel has closed.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DiscoverActivity.this.onRefresh();
			}
		}, 600);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 地图放大缩小功能

	// 地图放大
	public void ZoomIn(View v) {
		zoom = bdMap.getMapStatus().zoom;
		if (zoom < 19) {
			u = MapStatusUpdateFactory.zoomIn();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}
	}

	// 地图缩小
	public void ZoomOut(View v) {
		zoom = bdMap.getMapStatus().zoom;
		if (zoom > 3) {
			u = MapStatusUpdateFactory.zoomOut();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}
	}
	
	
	public void initPopup(){
		
		
	}

	/**
	 * Button version of the keyboard's search action, following the same cancel, hide, delay and
	 * empty-check steps.
	 */
	public void btnSearch(View v) {
		if(nameTask!=null&&nameTask.getStatus()==AsyncTask.Status.RUNNING ){
			nameTask.cancel(true);
		}
		// 按下完成按钮后输入框自动消失
		InputMethodManager inputM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		searchName = searchNearby.getText().toString();
		if (searchName != null&&!searchName.equals("")) {
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					nameTask = new SearchNameTask();
					nameTask.execute();
				}
			}, 300);
		}else{
			MyToast.showToast(DiscoverActivity.this, 2000, "请确保您输入的名称无误...");
		}
	}

	/**
	 * Highlights the tapped sex button and records its code only as pending; FilterSure makes it
	 * active.
	 */
	public void SexBtn(View v){
		switch (v.getId()) {
		case R.id.sex_all:
			sexAll.setBackgroundResource(R.drawable.shaixuan_true);
			sexBoy.setBackgroundResource(R.drawable.shaixuan_false);
			sexGirl.setBackgroundResource(R.drawable.shaixuan_false);
			SexPrepare = "";
			break;
		case R.id.sex_boy:
			sexBoy.setBackgroundResource(R.drawable.shaixuan_true);
			sexAll.setBackgroundResource(R.drawable.shaixuan_false);
			sexGirl.setBackgroundResource(R.drawable.shaixuan_false);
			SexPrepare = "1";
			break;
		case R.id.sex_girl:
			sexGirl.setBackgroundResource(R.drawable.shaixuan_true);
			sexAll.setBackgroundResource(R.drawable.shaixuan_false);
			sexBoy.setBackgroundResource(R.drawable.shaixuan_false);
			SexPrepare = "2";
			break;
		default:
			break;
		}
	}
	/**
	 * Restores the button highlight for an already active sex code; a value other than "", "1" or
	 * "2" leaves the buttons unchanged.
	 */
	public void setSex(String sex){
		if(sex.equals("")){
			sexAll.setBackgroundResource(R.drawable.shaixuan_true);
			sexBoy.setBackgroundResource(R.drawable.shaixuan_false);
			sexGirl.setBackgroundResource(R.drawable.shaixuan_false);
		}else if(sex.equals("1")){
			sexBoy.setBackgroundResource(R.drawable.shaixuan_true);
			sexAll.setBackgroundResource(R.drawable.shaixuan_false);
			sexGirl.setBackgroundResource(R.drawable.shaixuan_false);
		}else if(sex.equals("2")){
			sexGirl.setBackgroundResource(R.drawable.shaixuan_true);
			sexAll.setBackgroundResource(R.drawable.shaixuan_false);
			sexBoy.setBackgroundResource(R.drawable.shaixuan_false);
		}
	}
	
	
	// 隐藏显示筛选器布局
	public void btnFilter(View v) {
		animSet = new AnimationSet(true);
		// When the panel is open, the panel is shifted 10% left and then 130% right, starting at
		// 300 ms. When the animation ends, the panel is hidden and the collapsed bar shown again.
		if (animnumber != 0) {
			animnumber = 0;
			anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.3f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			anim.setDuration(300);
			anim.setStartOffset(300);
			anim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.1f,Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			anim1.setDuration(300);
			anim1.setFillAfter(true);
			anim1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
	
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					filterLayout.setVisibility(View.GONE);
					filterLayout1.setVisibility(View.VISIBLE);
				}
			});
			animSet.addAnimation(anim1);
			animSet.addAnimation(anim);
			filterLayout.startAnimation(animSet);
		} else {
			// Before opening, the sex buttons and age label are reset to the active filters so the
			// panel shows what the list currently uses.
			setSex(Sex);
			if(OldYears == ""){
				ageTV.setText(ages[0]);
			}else{
				ageTV.setText(ages[Integer.parseInt(OldYears)]);
			}
			animnumber = 1;
			// Slides the collapsed bar 93% of its width to the left. Only when that ends are the
			// panel and bar swapped.
			anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.93f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			anim.setDuration(300);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					filterLayout.setVisibility(View.VISIBLE);
					filterLayout1.setVisibility(View.GONE);
				}
			});
			
			animSet.addAnimation(anim);
			filterLayout1.startAnimation(animSet);
		}
	}

	public void btnBack(View v) {
		finish();
	}
	public void backmainapp1(View v){//返回到首页；
		Intent intent=new Intent(DiscoverActivity.this,MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onRefresh() {
		// A refresh always starts again from page 1.
		PageIndex = 1;
		// A cancelled AsyncTask does not run onPostExecute, so a stale page is not appended after
		// the list is cleared below.
		if (task != null&&task.getStatus()==AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
		anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1000);
		anim.setInterpolator(new LinearInterpolator());
		// 设置一个移动的动画, 参数是X,Y方向上各有3个参数, 一个开始位置, 一个结束位置, 一个位置偏移
		// 第一个参数表示坐标, 有三个可选值ABSOLUTE (绝对), RELATIVE_TO_SELF
		// (相对于控件自身坐标), RELATIVE_TO_PARENT (相对于父控件坐标).
		showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0f);
		showAction.setDuration(500);

		// 清空现有数据
		list = null;
		// list and adapter are both emptied here, so the next SearchTask result fills them from
		// scratch.
		list = new ArrayList<Map<String, Object>>();
		adapter.clearApapter();
		adapter.notifyDataSetChanged();
		if (adapter != null) {
			adapter.clearApapter();
			adapter.notifyDataSetChanged();
		}
		// 获取数据
		task = new SearchTask();
		task.execute();
	}
	
	

	@Override
	public void onLoadMore() {
		 // Keeps the current PageIndex, which SearchTask advanced after the last page, so the next
		 // page is fetched and appended.
		 if(task!=null&&task.getStatus()==AsyncTask.Status.RUNNING ){
				task.cancel(true);
			}
		 task = new SearchTask();
			task.execute();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open filter panel, using the same animation as FilterCancel.
			// Only when the panel is hidden does it finish the activity.
			if (filterLayout.getVisibility() == View.VISIBLE) {
				animSet = new AnimationSet(true);
				anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.3f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				anim.setDuration(300);
				anim.setStartOffset(300);
				anim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				anim1.setDuration(300);
				anim1.setFillAfter(true);
				animSet.addAnimation(anim1);
				animSet.addAnimation(anim);
				animnumber = 0;
				filterLayout.setVisibility(View.GONE);
				filterLayout1.setVisibility(View.VISIBLE);
				filterLayout.startAnimation(animSet);
			}else {
				finish();
			}
		}
		// Returns false in both branches.
		return false;
	}
	
	private class SearchNameTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The loading dialog stays up until onPostExecute dismisses it.
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A null result is treated as a failed request and an empty list as no match, as
			// handled in onPostExecute.
			searchNameList = myApp.getHttpManager().GetUsrerByCondition(searchName);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			// The dialog's button closes it and starts a new search with the same searchName.
			if(searchNameList == null){
				myDialog = new AlertDialog.Builder(DiscoverActivity.this).create();
				myDialog.show();
				myDialog.setCanceledOnTouchOutside(false);
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				TextView msg = (TextView)myDialog.getWindow().findViewById(R.id.myDialogMsg);
				msg.setText("请求服务器失败，请重试...");
				myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
						nameTask = new SearchNameTask();
						nameTask.execute();
					}
				});
			}else{
				if (searchNameList.isEmpty()) {
					MyToast.showToast(DiscoverActivity.this, 1000, "暂时没搜索到此名字的用户哦...");
				}else{
					Double distance = -1.0;
					// Name results replace the nearby list instead of extending it.
					list = null;
					list = new ArrayList<Map<String, Object>>();
					adapter.clearApapter();
					adapter.notifyDataSetChanged();
					Map<String, Object> item;
					Iterator<Map<String, Object>> iter = searchNameList.iterator();
					while (iter.hasNext()) {
						item = iter.next();
						distance = getDistance(myLatlng.latitude, myLatlng.longitude, Double.parseDouble(item.get("Lat").toString()), Double.parseDouble(item.get("Lng").toString()));
						item.put("Distance", distance);
						list.add(item);	
						adapter.AddItem(item);
						adapter.notifyDataSetChanged();
						// Pull-to-load stays off while name results are shown, so onLoadMore does
						// not add radius results to them.
						listView.setPullLoadEnable(false);
					}
				}
			}
		}
	}
	
	private class SearchTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			HttpManager hm = myApp.getHttpManager();
			// Sends the corners of a square around myLatlng: lower latitude and longitude first,
			// then upper. With distanceLevel 8 and a latitude of 30.0, the bounds are 29.9856 and
			// 30.0144. Sex, OldYears, LastTime and PageIndex are passed unchanged; LastTime is
			// never changed in this class.
			tempList = hm.getUserByLatLng(myApp, myApp.getUserID() + "",
					myLatlng.latitude - 0.0018 * distanceLevel,
					myLatlng.longitude - 0.0018 * distanceLevel,
					myLatlng.latitude + 0.0018 * distanceLevel,
					myLatlng.longitude + 0.0018 * distanceLevel, Sex, OldYears, LastTime,
					PageIndex);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Both pull indicators are stopped first, so either a refresh or a load-more ends here
			// whatever the outcome.
			listView.stopRefresh();
			listView.stopLoadMore();
			Double distance = -1.0;
			hideAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1);
			hideAction.setDuration(500);
			// Null means the request failed, while an empty list means the request worked but
			// found no one; each case gets its own toast.
			if (tempList == null) {
				MyToast.showToast(DiscoverActivity.this, 1000, "请求失败，请刷新重试...");
			}else {
				if (tempList.isEmpty()) {
					MyToast.showToast(DiscoverActivity.this, 1000, "亲！附近暂时无跑客哦\n跑完步分享下\n★汉姆运动★吧...");
				}else {
					Map<String, Object> item;
					Iterator<Map<String, Object>> iter = tempList.iterator();
					while (iter.hasNext()) {
						item = iter.next();
						// Each item needs numeric "Lat" and "Lng" values. The computed distance in
						// meters is stored under "Distance" in the same map that goes to the
						// adapter.
						distance = getDistance(myLatlng.latitude, myLatlng.longitude, Double.parseDouble(item.get("Lat").toString()), Double.parseDouble(item.get("Lng").toString()));
						item.put("Distance", distance);
						list.add(item);	
						adapter.AddItem(item);
						adapter.notifyDataSetChanged();
					}
					
					// Uses the page counters held by the application object. Once the current page
					// reaches the page count, pull-to-load is turned off; otherwise PageIndex is
					// advanced for the next onLoadMore.
					if(myApp.getPageIndex()>=myApp.getPageCount()){
						MyToast.showToast(DiscoverActivity.this, 1000, "已经无更多好友......");
						listView.setPullLoadEnable(false);
					}else{
						PageIndex += 1;
						listView.setPullLoadEnable(true);
					}
				}
			}
		}
	}

}
