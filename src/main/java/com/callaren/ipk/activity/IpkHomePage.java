/*
 * Home screen for a logged-in user. init builds the tap and slide animations and wires the
 * join-run choice buttons. setOnClickListener then hooks each tile so it plays a 200 ms bounce
 * and, after the same delay, opens the matching screen or shows a toast when location or powers
 * are missing. btnJoinRun hides the join-run choices and launches free or hunt mode.
 * LoadFieldsTask fetches nearby fields for the current city, replaces the local Fields table and
 * records the field whose ID is "1" in FieldID. StartRun then stores a new Run, plus that field if
 * found, on MyApplication before opening YuePaoActivity.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.callaren.ipk.DBFieldsHelper;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.Field;
import com.callaren.ipk.model.Run;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * IpkyApp首页选项类
 * <p>
 * 判断生命值是否足够
 * <p>
 * 
 * @see isLifeEnough()
 */
public class IpkHomePage extends Activity {
	private MyApplication myApp;
	private ImageView ipk_search_runners, ipk_assemble, ipk_join_run,
			ipk_hunt_race, ipk_pk_race, ipk_tearNameBrand;
	private Button ipk_join_run_free, ipk_join_run_hunt, ipk_join_run_cancel,
			ipk_run_start, ipk_back;
	private RelativeLayout bottomButton;
	private ScrollView ipk_scrollView;
	private ScaleAnimation zoomInAnim, zoomOutAnim, showCancelAnim,
			hideCancelAnim;
	private TranslateAnimation showLeftAnim, showRightAnim, hideLeftAnim,
			hideRightAnim;
	private AnimationSet animSet;
	private Animation showtime;
	private String city;
	/**
	 * Field list from the last LoadFieldsTask fetch; null means the request failed, and
	 * onPostExecute tells that apart from an empty list.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Set by LoadFieldsTask to the FieldId of the row whose ID is "1"; stays null when no such row
	 * arrives, and StartRun then stores no Field.
	 */
	private Integer FieldID = null;
	private LoadingDialog pd;
	private SQLiteOpenHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		setContentView(R.layout.activity_ipk_home);
		// Without a current user the activity closes at once and neither init nor the listeners
		// run; init must come first because the listeners use animSet and the views it looks up.
		if (myApp.getCurrentUser() == null) {
			finish();
		} else {
			init();
			setOnClickListener();
		}
	}

	public void init() {
		city = null;
		pd = new LoadingDialog(this);
		zoomInAnim = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		zoomOutAnim = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// The two scales are combined: zoomIn runs from 0 to 100 ms, and zoomOut starts at 100 ms
		// and ends at 200 ms, which is why each tile handler delays its action by 200 ms so the
		// bounce finishes first.
		animSet = new AnimationSet(false);
		zoomInAnim.setDuration(100);
		zoomOutAnim.setDuration(100);
		zoomOutAnim.setStartOffset(100);
		animSet.addAnimation(zoomInAnim);
		animSet.addAnimation(zoomOutAnim);

		// Slides the view in from 0.3 of its own width to the right back to its place;
		// showRightAnim mirrors it from the left, and the hide animations run the reverse offsets
		// over the same 300 ms.
		showLeftAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.3f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		showLeftAnim.setDuration(300);

		showRightAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				-0.3f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		showRightAnim.setDuration(300);

		hideLeftAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f);
		hideLeftAnim.setDuration(300);

		hideRightAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -0.3f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f);
		hideRightAnim.setDuration(300);

		// The cancel button grows from 10% to full size around its centre, and hideCancelAnim
		// shrinks it back the same way.
		showCancelAnim = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		showCancelAnim.setDuration(300);

		hideCancelAnim = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		hideCancelAnim.setDuration(300);

		bottomButton = (RelativeLayout) findViewById(R.id.bottomButton);
		ipk_scrollView = (ScrollView) findViewById(R.id.ipk_scrollView);
		ipk_search_runners = (ImageView) findViewById(R.id.ipk_search_runners);
		ipk_assemble = (ImageView) findViewById(R.id.ipk_assemble);
		ipk_join_run = (ImageView) findViewById(R.id.ipk_join_run);
		ipk_hunt_race = (ImageView) findViewById(R.id.ipk_hunt_race);
		ipk_pk_race = (ImageView) findViewById(R.id.ipk_pk_race);
		ipk_tearNameBrand = (ImageView) findViewById(R.id.ipk_tearNameBrand);

		ipk_join_run_free = (Button) findViewById(R.id.ipk_join_run_free);
		ipk_join_run_hunt = (Button) findViewById(R.id.ipk_join_run_hunt);
		ipk_join_run_cancel = (Button) findViewById(R.id.ipk_join_run_cancel);
		ipk_run_start = (Button) findViewById(R.id.ipk_run_start);
		ipk_back = (Button) findViewById(R.id.ipk_back);

		TouchAnimation.setOnTouchAnim(ipk_run_start, 200);
		TouchAnimation.setOnTouchAnim(ipk_back, 200);

		ipk_join_run_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button starts its hide animation and is set INVISIBLE at once; the
				// animation still plays because a view with a running animation is drawn even when
				// invisible, and it stays hidden afterwards.
				ipk_join_run_cancel.startAnimation(hideCancelAnim);
				ipk_join_run_cancel.setVisibility(View.INVISIBLE);
				ipk_join_run_free.startAnimation(hideLeftAnim);
				ipk_join_run_free.setVisibility(View.INVISIBLE);
				ipk_join_run_hunt.startAnimation(hideRightAnim);
				ipk_join_run_hunt.setVisibility(View.INVISIBLE);
			}
		});

		ipk_scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any drag on the scroll view while the join-run choices are showing collapses
				// them the same way the cancel button does; returning false leaves the event
				// unconsumed so scrolling still works.
				if (event.getAction() == MotionEvent.ACTION_MOVE
						&& ipk_join_run_cancel.getVisibility() == View.VISIBLE) {
					ipk_join_run_cancel.startAnimation(hideCancelAnim);
					ipk_join_run_cancel.setVisibility(View.INVISIBLE);
					ipk_join_run_free.startAnimation(hideLeftAnim);
					ipk_join_run_free.setVisibility(View.INVISIBLE);
					ipk_join_run_hunt.startAnimation(hideRightAnim);
					ipk_join_run_hunt.setVisibility(View.INVISIBLE);
				}
				return false;
			}
		});
	}

	/**
	 * 判断生命值是否足够
	 * 
	 * @return 返回值为true，表示生命值足够，可以开始跑步；返回值为false，表示生命值已耗尽，需要先购买体力。
	 */
	public boolean isLifeEnough() {
		// At least one power is needed; 0 or less means the user must buy more first.
		if (myApp.getUserStatic().getPowers() >= 1)
			return true;
		return false;
	}

	public void setOnClickListener() {
		ipk_search_runners.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ipk_search_runners.startAnimation(animSet);
				// Location is checked at tap time; without it a toast is shown and nothing opens.
				if (myApp.getLocation() != null) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// 启动搜索跑友界面
							Intent it = new Intent(IpkHomePage.this,
									DiscoverActivity.class);
							startActivityForResult(it, 2);
						}
					}, 200);
				} else {
					MyToast.showToast(IpkHomePage.this, 1000, null);
				}
			}
		});
		ipk_assemble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ipk_assemble.startAnimation(animSet);
				if (myApp.getLocation() != null) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(IpkHomePage.this,
									AssembleHomeActivity.class);
							startActivity(intent);
						}
					}, 200);
				} else {
					MyToast.showToast(IpkHomePage.this, 1000, null);
				}
			}
		});
		ipk_join_run.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ipk_join_run.startAnimation(animSet);
				// Powers are checked before location, so a user lacking both sees the powers
				// message.
				if (isLifeEnough()) {
					if (myApp.getLocation() != null) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(IpkHomePage.this,
										RunningGameModeActivity.class);
								intent.putExtra("YuePao", true);
								startActivity(intent);
							}
						}, 200);
					} else {
						MyToast.showToast(IpkHomePage.this, 1000, null);
					}
				} else {
					MyToast.showToast(IpkHomePage.this, 1000,
							"您的生命值已耗尽，请先购买体力...");
				}
			}
		});
		ipk_hunt_race.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ipk_hunt_race.startAnimation(animSet);
				if (isLifeEnough()) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// 启动猎战足迹弹框
							if (myApp.getLocation() != null) {
								Intent intent = new Intent(IpkHomePage.this,
										MyGameActivity.class);
								startActivity(intent);
							} else {
								MyToast.showToast(IpkHomePage.this, 1000, null);
							}
						}
					}, 200);
				} else {
					MyToast.showToast(IpkHomePage.this, 1000, "您的生命值已耗尽，请先");
				}
			}
		});
		ipk_pk_race.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ipk_pk_race.startAnimation(animSet);
				// This tile and the name-brand tile below only bounce and show a toast; they open
				// no screen.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MyToast.showToast(IpkHomePage.this, 1000, "敬请期待...");
					}
				}, 200);
			}
		});
		ipk_tearNameBrand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ipk_tearNameBrand.startAnimation(animSet);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MyToast.showToast(IpkHomePage.this, 1000, "敬请期待...");
					}
				}, 200);
			}
		});
	}

	/**
	 * 根据触屏的不同，启动不同的游跑模式，先隐藏合跑按键。
	 * 引入参数：v 此属性获取不同触屏区域View的ID值
	 * 
	 * @see R.id.ipk_join_run_free 自由散跑
	 * @see R.id.ipk_join_run_hunt 猎战旧迹
	 */
	public void btnJoinRun(final View v) {
		// The choices are hidden first and the switch runs after 300 ms, the length of the hide
		// animations, so they finish before the next screen opens; v is final so the runnable can
		// read its id.
		ipk_join_run_cancel.startAnimation(hideCancelAnim);
		ipk_join_run_cancel.setVisibility(View.INVISIBLE);
		ipk_join_run_free.startAnimation(hideLeftAnim);
		ipk_join_run_free.setVisibility(View.INVISIBLE);
		ipk_join_run_hunt.startAnimation(hideRightAnim);
		ipk_join_run_hunt.setVisibility(View.INVISIBLE);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Free run opens YuePaoActivity with Types 1; hunt opens FieldListActivity with
				// Types 2 and YP true; any other view does nothing beyond the hiding.
				switch (v.getId()) {
				case R.id.ipk_join_run_free:
					// 启动自由散跑
					Intent intent = new Intent(IpkHomePage.this,
							YuePaoActivity.class);
					intent.putExtra("Types", 1);
					startActivity(intent);
					break;
				case R.id.ipk_join_run_hunt:
					// 启动猎战旧迹
					Intent intent1 = new Intent(IpkHomePage.this,
							FieldListActivity.class);
					intent1.putExtra("Types", 2);
					intent1.putExtra("YP", true);
					startActivity(intent1);
					break;
				default:
					break;
				}

			}
		}, 300);
	}

	/**
	 * Always starts from a fresh Run in "Running" mode, replacing any Run on MyApplication; the
	 * Field is set only when FieldID was filled by LoadFieldsTask, otherwise the Field already on
	 * MyApplication is not touched here.
	 */
	public void StartRun() {
		Intent it = new Intent(this, YuePaoActivity.class);
		Run run = new Run();
		run.setRunMode("Running");
		myApp.setRun(run);
		if (FieldID != null) {
			Field field = new Field();
			field.setFieldId(FieldID);
			myApp.setField(field);
		}
		startActivity(it);
	}

	/**
	 * 后退键，关闭当前页面
	 * 
	 * @see ipk_back
	 */
	public void btnBackHandle(View v) {
		finish();
	}

	/**
	 * Runs the field fetch off the UI thread while pd is shown; it writes the activity fields
	 * city, list, FieldID and dbHelper, which onPostExecute then reads back on the UI thread.
	 */
	public class LoadFieldsTask extends
			AsyncTask<Object, Map<String, Object>, Object> {
		SQLiteDatabase db;

		@Override
		protected void onPreExecute() {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			pd.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			HttpManager hm = myApp.getHttpManager();
			// Needs a non-null location, since getCity is called on it without a check.
			city = myApp.getLocation().getCity();
			list = hm.getLatLngFields(city, myApp.getLatLng());
			// A null or empty result returns before the database is opened, so the local Fields
			// table keeps its old rows in that case.
			if (list == null || list.isEmpty())
				return null;
			dbHelper = new DBFieldsHelper(IpkHomePage.this);
			db = dbHelper.getWritableDatabase();
			// 加载前清空本地资源
			String sql = "delete from Fields";
			db.execSQL(sql);
			db = dbHelper.getWritableDatabase();
			for (Map<String, Object> map : list) {
				// Each map must hold all eight keys read below, or toString throws on the missing
				// one. The row whose ID is "1" supplies FieldID, e.g. ID "1" with FieldId "42"
				// gives FieldID 42.
				if (map.get("ID").toString().equals("1")) {
					FieldID = Integer.parseInt(map.get("FieldId").toString());
				}
				ContentValues cv = new ContentValues();
				cv.put("ID", map.get("ID").toString());
				// The map key FieldId is stored under the column name FieldID.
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
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			pd.dismiss();
			// Null means the request failed and only a toast is shown; an empty list starts the
			// run with no field; a non-empty list also calls setLoadFields(false) before StartRun.
			if (list == null) {
				MyToast.showToast(IpkHomePage.this, 1000,
						"请求失败，请重试...");
			} else if (list.isEmpty()) {
				// 直接启动游戏
				StartRun();
			} else {
				myApp.setLoadFields(false);
				StartRun();
			}
		}
	}
}
