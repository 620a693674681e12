/*
 * Creates, edits, routes and runs a hunt game on one screen, switching among a create form, a
 * route summary and a manage panel from the top buttons. getContentRight copies form input into
 * shared fields such as GameName, GameDate, level, IsLimited, provinceName and cityName. The
 * AsyncTask inner classes send those fields through the app's HttpManager, and a successful create
 * also writes them to the local HuntGame SQLite table. GameId links everything: it comes from the
 * intent when an existing game is reopened, or from the server reply after creation, and several
 * buttons check it before acting. Station and number track how far the game has progressed and
 * decide what setstart requests next.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.google.zxing.WriterException;
import com.callaren.ipk.DBHuntGameHelper;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LegalString;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MakeQrCode;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.ProvinceCity;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.citywheel.ArrayWheelAdapter;
import com.callaren.ipk.citywheel.OnWheelChangedListener;
import com.callaren.ipk.citywheel.WheelView;
import com.callaren.ipk.model.Point;
import com.callaren.ipk.timeselector.JudgeDate;
import com.callaren.ipk.timeselector.ScreenInfo;
import com.callaren.ipk.timeselector.WheelMain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateHuntGameNew extends Activity {
	private static final String TAG = null;
	private MyApplication myApp;

	private Bitmap qrBM = null;
	/**
	 * Progress marker read by setstart. It stays 0 until the game info shows Station 2 or 3, when
	 * it becomes 1. With 0 the next request is Station 2, and with 1 it is Station 3.
	 */
	private int number = 0;
	/**
	 * Shared minute-precision pattern. The default date, the picker's start value and the picker's
	 * result are all formatted or parsed with it, so create_game_date text must keep this form.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	/**
	 * GameId stays null until a game exists, either passed in the intent or returned by the create
	 * reply. The buttons use that null check to tell creating from editing.
	 */
	private String GameId = null, GameName, GameType, GameDate,PCount;
	/**
	 * Tier value sent as the level argument on create and edit, and read back from PCount. Only 0,
	 * 30, 50, 100 and 200 have their own labels.
	 */
	private int level = 0;
	private LoadingDialog pd;
	private String Address = null;
	/**
	 * Index into ProvinceCity.cities for the province wheel's current entry, which the city wheel
	 * listener needs to look up a city name. Only the province wheel's change listener updates it.
	 */
	private int currentProvinceId = 20;
	private String provinceName = null, cityName = null;
	private String Intro = "";
	/**
	 * Set to 0 by game_yes and to 1 by game_no, then sent to the server as IsLimited.
	 */
	private int IsLimited = 0;
	private String Creater = "";
	private String CheckCode = "";
	private WheelMain wheelMain;
	private Calendar calendar;
	/**
	 * Rows built from the ranking reply, one map per player, handed to GameRankingActivity through
	 * myApp.setTemp.
	 */
	private List<Map<String, Object>> rankingList;
	private AlertDialog aler;

	private Button create_top_btn, set_top_btn, manage_top_btn, set_start,
			game_info_btn, create_game_back, create_game_rewrite,
			create_game_sure, create_set_way;
	/**
	 * Filled by both point-fetching tasks on their background thread and read in their
	 * onPostExecute. Null means the request failed; an empty list means the game has no route yet.
	 */
	List<Point> getPoints = null;
	private LinearLayout game_manage_linear, set_way_linea;
	private TextView top_txt, create_game_date, create_game_ProvinceAndCity,
			manage_game_name, manage_game_date, manage_game_creater,
			manage_game_introduction, manage_game_PCount,
			create_game_level, way_name_txt, all_way_txt, game_start_time_txt,
			people_number_txt, all_point_txt, game_yes, game_no;
	private EditText create_game_name, create_game_group, create_game_checkcode,
			create_game_creater, create_game_address,
	create_game_introduction;

	private ImageView create_game_qrcode;

	private RelativeLayout create_layout, manage_relayout;
	/**
	 * Route positions indexed by each point's OrderId, used to add up the route length.
	 */
	private List<LatLng> points;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		setContentView(R.layout.activity_create_hunt_game);
		if (null == myApp.getCurrentUser()) {
			finish();
		} else {
			init();
		}
	}

	@Override
	protected void onRestart() {
		if (CreateHuntRouteActivity.routeSaved ==1) {
			new getGamePointsTask().execute();
		} else {
			Log.i(TAG, "未知错误");
		}
		super.onRestart();
	}

	/**
	 * Looks up every view, then picks a mode from the intent. If there is no Level extra, an
	 * existing game is reopened by GameId and loaded from the server. If Level is present, a new
	 * game is prefilled from the current location. The listeners attached after the branch apply
	 * in both modes.
	 */
	public void init() {
		pd = new LoadingDialog(this);
		create_top_btn = (Button) findViewById(R.id.create_top_btn);
		set_top_btn = (Button) findViewById(R.id.set_top_btn);
		manage_top_btn = (Button) findViewById(R.id.manage_top_btn);
		set_start = (Button) findViewById(R.id.set_start);
		game_info_btn = (Button) findViewById(R.id.game_info_btn);
		create_game_name = (EditText) findViewById(R.id.create_game_name);
		create_game_group = (EditText) findViewById(R.id.create_game_group);
		create_game_date = (TextView) findViewById(R.id.create_game_date);
		create_game_checkcode = (EditText) findViewById(R.id.create_game_checkcode);
		create_game_level = (TextView) findViewById(R.id.create_game_level);
		create_game_creater = (EditText) findViewById(R.id.create_game_creater);
		create_game_ProvinceAndCity = (TextView) findViewById(R.id.create_game_ProvinceAndCity);
		create_game_address = (EditText) findViewById(R.id.create_game_address);
		create_game_introduction = (EditText) findViewById(R.id.create_game_introduction);
		manage_game_name = (TextView) findViewById(R.id.manage_game_name);
		manage_game_date = (TextView) findViewById(R.id.manage_game_date);
		manage_game_creater = (TextView) findViewById(R.id.manage_game_creater);
		manage_game_PCount = (TextView) findViewById(R.id.manage_game_PCount);
		manage_game_introduction = (TextView) findViewById(R.id.manage_game_introduction);
		top_txt = (TextView) findViewById(R.id.top_txt);
		create_game_qrcode = (ImageView) findViewById(R.id.create_game_qrcode);
		way_name_txt = (TextView) findViewById(R.id.way_name_txt);
		all_way_txt = (TextView) findViewById(R.id.all_way_txt);
		game_start_time_txt = (TextView) findViewById(R.id.game_start_time_txt);
		people_number_txt = (TextView) findViewById(R.id.people_number_txt);
		all_point_txt = (TextView) findViewById(R.id.all_point_txt);
		create_layout = (RelativeLayout) findViewById(R.id.create_layout);
		manage_relayout = (RelativeLayout) findViewById(R.id.manage_relayout);
		game_manage_linear = (LinearLayout) findViewById(R.id.game_manage_linear);
		set_way_linea = (LinearLayout) findViewById(R.id.set_way_linea);
		game_no = (TextView) findViewById(R.id.create_game_no);
		game_yes = (TextView) findViewById(R.id.create_game_yes);
		create_game_back = (Button) findViewById(R.id.create_game_back);
		// Each action button gets the shared touch animation with a 200 argument.
		TouchAnimation.setOnTouchAnim(create_game_back, 200);
		create_game_sure = (Button) findViewById(R.id.create_game_sure);
		TouchAnimation.setOnTouchAnim(create_game_sure, 200);
		create_game_rewrite = (Button) findViewById(R.id.create_game_rewrite);
		TouchAnimation.setOnTouchAnim(create_game_rewrite, 200);
		TouchAnimation.setOnTouchAnim(set_start, 200);
		TouchAnimation.setOnTouchAnim(game_info_btn, 200);
		create_set_way = (Button) findViewById(R.id.create_set_way);
		TouchAnimation.setOnTouchAnim(create_set_way, 200);
		String Level = getIntent().getStringExtra("Level");
		// Declared final because the city picker's cancel handler reads it later to restore the
		// location's province and city.
		final BDLocation bdLocation = myApp.getLocation();
		points = new ArrayList<LatLng>();
		// Reopen path. If GameId is also missing, the form stays blank and in create state.
		if (null == Level) {
			GameId = getIntent().getStringExtra("GameId");
			if (GameId != null) {
				create_top_btn.setBackgroundResource(R.drawable.rewrite_game_two);
				create_game_rewrite.setVisibility(View.VISIBLE);
				create_game_sure.setVisibility(View.GONE);
				new GetGameInfoByGameIdTask().execute();
				top_txt.setText("已建比赛");
			}
		} else {
			// Integer.parseInt throws NumberFormatException on a non-numeric extra. An unknown
			// number falls to the default case and is reset to 0, so the label and the value later
			// sent stay in step.
			level = Integer.parseInt(Level);
			switch (level) {
			case 0:
				create_game_level.setText("友谊赛");
				break;
			case 30:
				create_game_level.setText("铜赛");
				break;
			case 50:
				create_game_level.setText("银赛");
				break;
			case 100:
				create_game_level.setText("金赛");
				break;
			case 200:
				create_game_level.setText("白金赛");
				break;
			default:
				level = 0;
				create_game_level.setText("友谊赛");
				break;
			}
			// Default game time is now plus 7 days, cut to the minute by dateFormat. The picker
			// below rejects anything more than 7×24×60 minutes ahead, so this default sits at that
			// upper limit.
			Date date = new Date();
			calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.add(Calendar.DATE, 7);
			date = calendar.getTime();
			String time = dateFormat.format(date);
			create_game_date.setText(time);
			Address = bdLocation.getAddrStr();
			// Keeps only the text after the first 市 character. For example, "A省B市C路1号" becomes
			// "C路1号". Addresses without that character are used unchanged.
			if (Address != null && Address.contains("市")) {
				Address = Address.substring(Address.indexOf("市") + 1,
						Address.length());
			}
			create_game_address.setText(Address);
			provinceName = bdLocation.getProvince();
			cityName = bdLocation.getCity();
			create_game_ProvinceAndCity
			.setText(provinceName + "-" + cityName);
		}
			// The two toggles write IsLimited and swap the highlight between themselves, so
			// exactly one looks selected.
			game_yes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					IsLimited = 0;
					game_yes.setBackgroundResource(R.drawable.filter_background);
					game_no.setBackgroundColor(Color.TRANSPARENT);
				}
			});
		game_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IsLimited = 1;
				game_yes.setBackgroundColor(Color.TRANSPARENT);
				game_no.setBackgroundResource(R.drawable.filter_background);
			}
		});
		// Checks the name only when focus leaves the field. Illegal input is cleared and a toast
		// explains which characters are not allowed.
		create_game_name.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String name = create_game_name.getText().toString();
					if (!LegalString.islegalChar(name)) {
						create_game_name.setText(null);
						MyToast.showToast(CreateHuntGameNew.this, 1000,
						"比赛名称包含非法字符,\n如空格 ? * & %等特殊字符...");
					}
				}
			}
		});
		// The picker opens on ACTION_DOWN only, so a single touch opens one dialog.
		create_game_date.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					View timepickerView = LayoutInflater.from(
							CreateHuntGameNew.this).inflate(
									R.layout.timepicker, null);
					ScreenInfo screenInfo = new ScreenInfo(
							CreateHuntGameNew.this);
					wheelMain = new WheelMain(timepickerView, true);
					wheelMain.screenheight = screenInfo.getHeight();
					// The picker starts at the field's current value when it parses with the same
					// pattern; otherwise it starts at the current time.
					calendar = Calendar.getInstance();
					String time = create_game_date.getText().toString();
					if (JudgeDate.isDate(time, "yyyy-MM-dd HH:mm")) {
						try {
							calendar.setTime(dateFormat.parse(time));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DATE);
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					wheelMain.initDateTimePicker(year, month, day, hour, minute);
					new AlertDialog.Builder(CreateHuntGameNew.this)
					.setTitle("请选择集结令举行时间")
					.setView(timepickerView)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							Calendar calendar2 = Calendar
									.getInstance();
							try {
								calendar2
								.setTime(dateFormat
										.parse(wheelMain
												.getTime()));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							long time1 = calendar2
									.getTimeInMillis();
							calendar = Calendar
									.getInstance();
							long time2 = calendar
									.getTimeInMillis();
							// Minutes between the picked time and now. Picking 90 minutes ahead
							// gives 90 and is accepted. 30 minutes is rejected, and so is anything
							// above 10080 (7×24×60). If the picked text fails to parse, calendar2
							// stays at the earlier now, the span is about 0, and the choice is
							// rejected.
							int timeSpan = (int) ((time1 - time2) / 60000);
							if (timeSpan < 60 || timeSpan > 7 * 24 * 60) {
								MyToast.showToast(
										CreateHuntGameNew.this,
										1000,
										"比赛时间必须大于当前1小时并小于7天，请重新设置...");
							} else {
								create_game_date
								.setText(wheelMain
										.getTime());
							}
						}
					})
					.setNegativeButton("取消", null)
					.show();
				}
				// Returning false leaves the touch event unconsumed, so the view's normal handling
				// still runs.
				return false;
			}
		});

		// Brief 1.0 to 1.2 scale pulse around the image centre, 150 ms long.
		final Animation anim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(150);
		create_game_qrcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until a QR bitmap exists, which happens after a successful create
				// or game info load.
				if (qrBM != null) {
					create_game_qrcode.startAnimation(anim);
					final LinearLayout layout = new LinearLayout(
							CreateHuntGameNew.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					LayoutParams params = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					layout.setLayoutParams(params);
					layout.setGravity(Gravity.CENTER);
					ImageView qrIV = new ImageView(CreateHuntGameNew.this);
					// 300 dp converted to pixels for this screen, in both dimensions, so the
					// enlarged code is the same physical size on any density.
					qrIV.setLayoutParams(new LayoutParams((int) TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
									getResources().getDisplayMetrics()),
							(int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 300,
									getResources().getDisplayMetrics())));
					qrIV.setImageBitmap(qrBM);
					qrIV.setBackgroundColor(Color.WHITE);
					TextView msg = new TextView(CreateHuntGameNew.this);
					msg.setText("[扫一扫，加比赛]");
					msg.setGravity(Gravity.CENTER);
					msg.setLayoutParams(new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					layout.addView(qrIV);
					layout.addView(msg);
					// The 150 ms delay matches the pulse duration, so the animation is cleared and
					// the dialog opens only after the pulse plays.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							create_game_qrcode.clearAnimation();
							new AlertDialog.Builder(CreateHuntGameNew.this)
							.setView(layout)
							.setCancelable(true)
							.show();
						}
					}, 150);
				}
			}
		});
		create_game_checkcode
		.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String key = create_game_checkcode.getText().toString();
				// An empty check code is allowed and means no password. Otherwise it must be all
				// digits and 4 to 8 long. For example, "1234" passes, while "123" and "12a4" are
				// cleared.
				if (!hasFocus && !key.equals("") && (!LegalString.isDigit(key) || key.length() < 4
						|| key.length() > 8)) {
					create_game_checkcode.setText(null);
					MyToast.showToast(
							CreateHuntGameNew.this,
									1000,
									"比赛密码必须为4到8位的纯数字");
				}
			}
		});
		create_game_creater
		.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Unlike the name check, this listener runs on both gaining and losing focus,
				// clearing the field whenever its text is illegal.
				String creater = create_game_creater.getText()
						.toString();
				if (!LegalString.islegalChar(creater)) {
					create_game_creater.setText(null);
					MyToast.showToast(
							CreateHuntGameNew.this,
									1000,
									"比赛举办方包含非法字符,\n如空格 ? * & %等特殊字符...");
				}
			}
		});
		create_game_group
		.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same rule as the creator field, applied to the group text on every focus change.
				String group = create_game_group.getText()
						.toString();
				if (!LegalString.islegalChar(group)) {
					create_game_group.setText(null);
					MyToast.showToast(
							CreateHuntGameNew.this,
									1000,
									"比赛组别包含非法字符,\n如空格 ? * & %等特殊字符...");
				}
			}
		});
		// Builds a fresh province and city wheel each time it is tapped. The selection starts at
		// the first province and its first city.
		create_game_ProvinceAndCity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View cityPickerView = LayoutInflater.from(
						CreateHuntGameNew.this).inflate(
								R.layout.activity_city_selector, null);
				final WheelView province = (WheelView) cityPickerView
						.findViewById(R.id.province);
				final WheelView city = (WheelView) cityPickerView
						.findViewById(R.id.city);
				province.setVisibleItems(5);
				province.setCyclic(true);
				province.setAdapter(new ArrayWheelAdapter<String>(
						ProvinceCity.provinces));
				province.setCurrentItem(0);
				city.setAdapter(new ArrayWheelAdapter<String>(
						ProvinceCity.cities[0]));
				city.setCurrentItem(0, true);
				// Presetting the names means pressing confirm without scrolling uses these values
				// rather than an earlier selection.
				provinceName = "北京市";
				cityName = "北京";
				province.addChangingListener(new OnWheelChangedListener() {
					@Override
					public void onChanged(WheelView wheel, int oldValue,
							int newValue) {
						// Changing the province swaps the city list and jumps to its middle entry.
						// A province with 5 cities selects index 2, and cityName is set to match
						// even before the city wheel moves.
						city.setAdapter(new ArrayWheelAdapter<String>(
								ProvinceCity.cities[newValue]));
						city.setCurrentItem(
								ProvinceCity.cities[newValue].length / 2,
								true);
						provinceName = ProvinceCity.provinces[newValue];
						cityName = ProvinceCity.cities[newValue][ProvinceCity.cities[newValue].length / 2];
						currentProvinceId = newValue;
					}
				});
				city.setVisibleItems(5);
				city.addChangingListener(new OnWheelChangedListener() {
					@Override
					public void onChanged(WheelView wheel, int oldValue,
							int newValue) {
						// Reads from currentProvinceId, so it depends on the province listener
						// having stored the matching index.
						cityName = ProvinceCity.cities[currentProvinceId][newValue];
					}
				});
				new AlertDialog.Builder(CreateHuntGameNew.this)
				.setTitle("请选择您所在的城市")
				.setView(cityPickerView)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						create_game_ProvinceAndCity
						.setText(provinceName
								+ "-"
								+ cityName);
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Cancel does not restore the previous pick. It resets both names to the
						// device location's values, while the text field keeps what it showed.
						provinceName = bdLocation
								.getProvince();
						cityName = bdLocation.getCity();
					}
				}).show();
			}
		});
	}

	/**
	 * Copies form text into the shared fields and strips spaces from the name, creator, address
	 * and check code. It then checks fields in a fixed order and stops at the first failure with a
	 * toast. Returns true only when every check passes. Callers start a network task right after,
	 * so the task sends exactly the values checked here.
	 */
	public boolean getContentRight() {
		boolean valid = false;
		GameName = create_game_name.getText().toString();
		GameName = GameName.replace(" ", "");
		GameType = create_game_group.getText().toString();
		GameDate = create_game_date.getText().toString();
		Intro = create_game_introduction.getText().toString();
		Creater = create_game_creater.getText().toString();
		Creater = Creater.replace(" ", "");
		Address = create_game_address.getText().toString();
		Address = Address.replace(" ", "");
		CheckCode = create_game_checkcode.getText().toString();
		CheckCode = CheckCode.replace(" ", "");
		if (GameName == null || GameName.equals("")) {
			MyToast.showToast(this, 1000, "比赛名称不能为空");
		} else if (GameType == null || GameType.equals("")) {
			MyToast.showToast(this, 1000, "比赛组别不能为空");
		} else if (!LegalString.islegalChar(GameName)) {
			create_game_name.setText(null);
			MyToast.showToast(this, 1000, "比赛名称包含非法字符,\n如空格 ? * & %等特殊字符...");
		} else if (GameDate == null || GameDate.equals("")) {
			MyToast.showToast(this, 1000, "比赛日期不能空");
		} else if (Creater == null || Creater.equals("")) {
			MyToast.showToast(this, 1000, "举办者不能空");
		} else if (!LegalString.islegalChar(Creater)) {
			create_game_creater.setText(null);
			MyToast.showToast(this, 1000, "比赛举办方包含非法字符,\n如空格 ? * & %等特殊字符...");
		} else if (Address == null || Address.equals("")) {
			MyToast.showToast(this, 1000, "比赛地址不能空");
		} else if (Intro == null || Intro.equals("")) {
			MyToast.showToast(this, 1000, "比赛简介不能为空");
		} else {
			// Same check-code rule as the focus listener: empty, or 4 to 8 digits. "0123" passes;
			// "123456789" fails and the field is cleared.
			if (CheckCode == null) {
				CheckCode = "";
			}
			if (CheckCode.equals("")
					|| (LegalString.isDigit(CheckCode)
							&& CheckCode.length() >= 4 && CheckCode.length() <= 8)) {
				valid = true;
			} else {
				create_game_checkcode.setText(null);
				MyToast.showToast(this, 1000, "比赛密码必须为4到8位的纯数字或者不设置");
			}
		}
		return valid;
	}

	/**
	 * Called after a successful create with the reply's Data object. It sets GameId, builds the QR
	 * bitmap, and replaces any local HuntGame row with that GameId using delete then insert, so at
	 * most one row per game comes from this path. A missing key throws JSONException to the
	 * caller.
	 */
	public void InserHuntGameIntoDB(JSONObject Data) throws JSONException {
		BDLocation bl = myApp.getLocation();
		String Country = "";
		String Province = "";
		String City = "";
		// Country, province and city are stored only when a location is available; otherwise they
		// stay empty strings.
		if (bl != null) {
			Country = "中国";
			Province = bl.getProvince();
			City = bl.getCity();
		}
		GameId = Data.getString("GameId");
		try {
			// Fills the app's scanUrl template with "Game" and the new GameId. A WriterException
			// only leaves qrBM unchanged.
			String qr = String.format(myApp.scanUrl, "Game", GameId);
			qrBM = MakeQrCode.createQRCode(qr, 300);
		} catch (WriterException e1) {
			e1.printStackTrace();
		}
		DBHuntGameHelper dbHelper = new DBHuntGameHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("HuntGame", "GameId=?", new String[] { GameId });
		ContentValues cv = new ContentValues();
		cv.put("IIDD", "");
		cv.put("GameId", GameId);
		cv.put("GameName", Data.getString("GameName"));
		cv.put("GameDate", Data.getString("GameDate"));
		cv.put("GameType", Data.getString("GameType"));
		cv.put("IsLimited", Data.getInt("IsLimited"));
		cv.put("PCount", Data.getInt("PCount"));
		cv.put("Creater", Data.getString("Creater"));
		cv.put("Intro", Data.getString("Intro"));
		cv.put("CheckCode", Data.getString("CheckCode"));
		cv.put("Station", Data.getString("Station"));
		// Address comes from the space-stripped form value set by getContentRight, not from the
		// reply.
		cv.put("Address", Address);
		cv.put("Country", Country);
		cv.put("Province", Province);
		cv.put("City", City);
		// Route length and point count start at 0 because a new game has no route yet.
		cv.put("Lengths", 0);
		cv.put("PointCount", 0);
		db.insert("HuntGame", null, cv);
		db.close();
	}

	/**
	 * The create request is sent only after validation passes, so an invalid form never reaches
	 * the server.
	 */
	public void btnConfirm(View v) {
		if (getContentRight()) {
			new createHuntGameTask().execute();
		}
	}
	/**
	 * With an existing game, switches back to the form in edit mode: the edit button is visible,
	 * create is hidden, and the route and manage panels are hidden. Before creation it only logs.
	 */
	public void btncreate_game(View v){
		if (GameId!=null) {
			create_top_btn.setBackgroundResource(R.drawable.rewrite_game_two);
			set_top_btn.setBackgroundResource(R.drawable.set_game_one);
			manage_top_btn.setBackgroundResource(R.drawable.set_open_one);
			create_game_rewrite.setVisibility(View.VISIBLE);
			create_game_sure.setVisibility(View.GONE);
			create_layout.setVisibility(View.VISIBLE);
			create_set_way.setVisibility(View.GONE);
			manage_relayout.setVisibility(View.GONE);
			game_manage_linear.setVisibility(View.GONE);
			set_way_linea.setVisibility(View.GONE);
		}else{
			Log.i(TAG, "处于创建状态");
		}
	}
	
	  /**
	   * Disables create, edit, route and start buttons. The start-stage code calls it once Station
	   * reaches 3.
	   */
	  public void btnNouser() {
					create_game_sure.setEnabled(false);
					create_game_rewrite.setEnabled(false);
					create_set_way.setEnabled(false);
					set_start.setEnabled(false);
	}

	/**
	 * Edits use the same validation as creation before sending.
	 */
	public void btnWrite(View v) {
		if (getContentRight()) {
			new EditGameTask().execute();
		}
	}
	/**
	 * Needs a created game. The points fetch then decides whether the manage panel can open.
	 */
	public void btnmamage(View v){
		if (GameId!=null) {
			new getGamePointsTaskA().execute();
		}else{
			MyToast.showToast(this, 1000, "比赛没有创建，请先创建比赛");
		}
	}

	/**
	 * Fetches points first; the result decides between opening the route editor and showing the
	 * route summary.
	 */
	public void btnSetGameRoute(View v) {
		if (null != GameId) {
			new getGamePointsTask().execute();
		} else {
			MyToast.showToast(this, 1000, "比赛还没创建，无法设置路线");
		}
	}

	/**
	 * Opens the route editor directly with the current game fields. Station is passed so the
	 * editor receives the game's stage.
	 */
	public void btnSetway(View v) {
		Intent intent = new Intent(this, CreateHuntRouteActivity.class);
		intent.putExtra("GameId", GameId);
		intent.putExtra("GameName", GameName);
		intent.putExtra("GameType", GameType);
		intent.putExtra("Station", Station);
		this.startActivity(intent);
	}

	/**
	 * The ranking task either opens the ranking screen or shows a toast.
	 */
	public void Gameinfobtn(View v) {
		new GetGameRankingByGameIdTask().execute();
	}
		/**
		 * Game stage. It starts at 1, is set to 2 or 3 by setstart, and is replaced by the
		 * server's value when game info loads.
		 */
		private int Station = 1;
	/**
	 * Chooses the next stage from number: 0 requests Station 2, 1 requests Station 3, and anything
	 * else shows the game-over toast. Station is assigned before the task runs because the task
	 * sends and checks the field, not the execute argument.
	 */
	public void setstart(View v) {
		if (number == 0) {
			Station = 2;
			new SetGameStationTask().execute(2);
		} else if (number == 1) {
			Station = 3;
			new SetGameStationTask().execute(3);
		} else {
			MyToast.showToast(this, 1000, "游戏已结束，不可再设置...");
		}
	}

	public void btnBack(View v) {
		finish();
	}
	/**
	 * Fetches the ranking for GameId and, if it has rows, opens GameRankingActivity. The rows
	 * reach that screen through myApp.setTemp, while the intent carries only GameId.
	 */
	public class GetGameRankingByGameIdTask extends AsyncTask<Void, Void, Void> {
		String content;

		@Override
		protected void onPreExecute() {
			content = null;
			// Dismissing a dialog that is already showing before show() keeps only one loading
			// dialog up.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			content = myApp.getHttpManager().GetGameRankingByGameId(GameId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (content == null) {
				MyToast.showToast(CreateHuntGameNew.this, 1000, "请求失败，请重试");
			} else {
				try {
					JSONObject json = new JSONObject(content);
					if (json.getBoolean("Success")) {
						JSONArray Data = json.getJSONArray("Data");
						if (Data.length() > 0) {
							rankingList = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < Data.length(); i++) {
								Map<String, Object> map = new HashMap<String, Object>();
								JSONObject data = Data.getJSONObject(i);
								map.put("UserId", data.getInt("UserId"));
								map.put("NickName", data.getString("NickName"));
								map.put("Scores", data.getInt("Scores"));
								// get keeps the reply's own JSON type for Lengths instead of
								// forcing int.
								map.put("Lengths", data.get("Lengths"));
								map.put("Times", data.getInt("Times"));
								map.put("FinalRanking",
										data.getInt("FinalRanking"));
								map.put("LastPoint", data.getInt("LastPoint"));
								map.put("IsFinished", data.getString("IsFinished"));
								rankingList.add(map);
							}
							myApp.setTemp(rankingList);
							Intent intent = new Intent(
									CreateHuntGameNew.this,
									GameRankingActivity.class);
							intent.putExtra("GameId", GameId);
							startActivity(intent);
						} else {
							MyToast.showToast(CreateHuntGameNew.this, 1000,
									"暂时未有此比赛详情...");
						}
					} else {
						MyToast.showToast(CreateHuntGameNew.this, 1000,
								"请求失败...");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads an existing game and fills the form, level label, limit toggle, QR image and stage
	 * state. A null reply shows a dialog whose button dismisses it and starts a new copy of this
	 * task, since an AsyncTask can run only once.
	 */
	public class GetGameInfoByGameIdTask extends AsyncTask<Void, Void, Void> {
		String content;

		@Override
		protected void onPreExecute() {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			pd.show();
			content = null;
		}
		@Override
		protected Void doInBackground(Void... params) {
			content = myApp.getHttpManager().GetGameInfoByGameId(GameId);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (null == content) {
				aler = new AlertDialog.Builder(CreateHuntGameNew.this)
				.create();
				aler.show();
				aler.setCanceledOnTouchOutside(false);
				aler.getWindow()
				.setContentView(R.layout.my_alertdialog);
				((TextView) aler.getWindow().findViewById(
						R.id.myDialogMsg)).setText("请求失败，请重试...");
				aler.getWindow().findViewById(R.id.myDialog1btn)
				.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								aler.dismiss();
								new GetGameInfoByGameIdTask()
								.execute();
							}
						});
			} else {
				try {
					JSONObject json = new JSONObject(content);
					if (json.getBoolean("Success")) {
						JSONObject Data = json.getJSONObject("Data");
						// Data with more than one key counts as a real game record.
						if (Data.length() > 1) {
							try {
								String qr = String
										.format(myApp.scanUrl,
												"Game", GameId);
								qrBM = MakeQrCode.createQRCode(qr,
										300);
								create_game_qrcode.setImageBitmap(qrBM);
							} catch (WriterException e) {
								e.printStackTrace();
							}
							GameName = Data.getString("GameName");
							GameType = Data.getString("GameType");		
							GameDate = Data.getString("GameDate");
							CheckCode = Data.getString("CheckCode");
							create_game_name.setText(GameName);
							create_game_group.setText(GameType);
							create_game_date.setText(GameDate);
							create_game_checkcode.setText(CheckCode);
							// Level is read from PCount. Unknown values show the friendly-match
							// label, but level keeps the server's number, unlike the default case
							// in init.
							level = Data.getInt("PCount");
							switch (level) {
							case 0:
								create_game_level.setText("友谊赛");
								break;
							case 30:
								create_game_level.setText("铜赛");
								break;
							case 50:
								create_game_level.setText("银赛");
								break;
							case 100:
								create_game_level.setText("金赛");
								break;
							case 200:
								create_game_level.setText("白金赛");
								break;
							default:
								create_game_level.setText("友谊赛");
								break;
							}	
							IsLimited = Data.getInt("IsLimited");
							if (IsLimited == 0) {
								game_yes.setBackgroundResource(R.drawable.filter_background);
								game_no.setBackgroundColor(Color.TRANSPARENT);
							} else {
								game_yes.setBackgroundColor(Color.TRANSPARENT);
								game_no.setBackgroundResource(R.drawable.filter_background);
							}
							create_game_creater.setText(Data.getString("Creater"));
							create_game_ProvinceAndCity.setText(Data.getString("Province") + "-" + Data.getString("City"));
							provinceName = Data.getString("Province");
							cityName = Data.getString("City");
							create_game_address.setText(Data.getString("Address"));
							create_game_introduction.setText(Data.getString("Intro"));
							// Stage 2 sets number to 1 so setstart next requests stage 3. Stage 3
							// marks the game over and disables the action buttons.
							Station = Data.getInt("Station");
							if (Station == 2){
								number = 1;
								MyToast.showToast(CreateHuntGameNew.this, 1000,"创建比赛已经完成，请按设置进行开始");
							}else if (Station == 3){
								set_start.setEnabled(false);
								set_start.setBackgroundResource(R.drawable.user_keep);
								set_start.setText("比赛结束");
								number = 1;
								btnNouser();
							}						
						} else {
							MyToast.showToast(
									CreateHuntGameNew.this, 1000, "获取比赛数据失败...");
						}
						
					} else {
						MyToast.showToast(CreateHuntGameNew.this, 1000, "请求创建失败...");
					}
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Sends the validated fields as an edit of GameId. On success it rebuilds the QR bitmap and
	 * writes the current Station to the local HuntGame row.
	 */
	public class EditGameTask extends AsyncTask<Void, Void, Void> {
		String content = null;

		@Override
		protected void onPreExecute() {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager http = myApp.getHttpManager();
			content = http.EditGame(GameId, GameName, GameType, GameDate,
					Intro, IsLimited, level, Creater, CheckCode, Address,
					"中国", provinceName, cityName);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (content == null) {
				MyToast.showToast(CreateHuntGameNew.this, 1000, "请求失败，请重试...");
			} else {
				try {
					JSONObject json = new JSONObject(content);
					// optJSONObject returns null when Data is not an object, so a text Data such
					// as "Began" skips this branch and reaches the started-game check below.
					if (json.getBoolean("Success")
							&& json.optJSONObject("Data") != null
							&& json.getJSONObject("Data").length() > 1) {
						MyToast.showToast(CreateHuntGameNew.this, 1000, "修改成功");
						try {
							String qr = String
									.format(myApp.scanUrl, "Game", GameId);
							qrBM = MakeQrCode.createQRCode(qr, 300);
						} catch (WriterException e) {
							e.printStackTrace();
						}
						SQLiteDatabase db = new DBHuntGameHelper(
								CreateHuntGameNew.this).getWritableDatabase();
						ContentValues cv = new ContentValues();
						cv.put("Station", Station);
						db.update("HuntGame", cv, "GameId=?",
								new String[] { GameId });
						db.close();
					} else if (!json.getBoolean("Success")) {
						MyToast.showToast(CreateHuntGameNew.this, 1000, "输入信息有误");
					} else if (json.getBoolean("Success")
							&& json.getString("Data").equals("Began")) {
						MyToast.showToast(CreateHuntGameNew.this, 1000, "比赛已经开始，不能修改");
					} else {
						MyToast.showToast(CreateHuntGameNew.this, 1000, "修改失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// onPostExecute is always called on the UI thread after doInBackground, so the views
			// can be updated here directly.
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends the Station field to the server. On acceptance, stage 2 opens HuntGameActivity and
	 * closes this screen, and stage 3 marks the game over here. Both then write the stage to the
	 * local table.
	 */
	public class SetGameStationTask extends AsyncTask<Integer, Void, Void> {
		String content;
		@Override
		protected void onPreExecute() {
			pd.show();
			content = null;
		}
		@Override
		protected Void doInBackground(Integer... params) {
			content = myApp.getHttpManager()
					.SetGameStation(GameId, Station);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (null == content) {
				MyToast.showToast(CreateHuntGameNew.this, 1000, "请求失败，请重试...");
			} else {
				try {
					JSONObject json = new JSONObject(content);
					// Data arrives as text holding a number, and only 1 means accepted.
					// Non-numeric text throws, and the catch below only prints it, with no toast.
					int Data = Integer.parseInt(json.getString("Data"));
					if (json.getBoolean("Success") && Data == 1) {
						if (Station == 2) {
							Intent intent = new Intent(
									CreateHuntGameNew.this,
									HuntGameActivity.class);
							intent.putExtra("GameId", GameId);
							startActivity(intent);
							// finish() does not end this method, so the local Station update below
							// still runs for stage 2.
							finish();
						}if (Station == 3) {
							set_start.setEnabled(false);
							set_start.setBackgroundResource(R.drawable.user_keep);
							set_start.setText("比赛结束");
							btnNouser();
						}
						SQLiteDatabase db = new DBHuntGameHelper(
								CreateHuntGameNew.this)
								.getWritableDatabase();
						ContentValues cv = new ContentValues();
						cv.put("Station", Station);
						db.update("HuntGame", cv, "GameId=?",
								new String[] { GameId });
						db.close();
					} else {
						if (Station == 2) {
							MyToast.showToast(
									CreateHuntGameNew.this, 1000,
											"设置失败，请您确认比赛未开始...");
						} else if (Station == 3) {
							MyToast.showToast(
									CreateHuntGameNew.this, 1000,
											"设置失败，请您确认比赛未结束...");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * Creates the game from the validated fields. On success, InserHuntGameIntoDB sets GameId, and
	 * the top bar switches to edit mode with the route panel hidden.
	 */
	public class createHuntGameTask extends AsyncTask<Void, Void, Void> {
		String content = null;

		@Override
		protected void onPreExecute() {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager hm = myApp.getHttpManager();
			content = hm.createHuntGame(GameName, GameType, GameDate, Intro,
					IsLimited, level, Creater, CheckCode, Address, "中国", provinceName,
					cityName);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			try {
				JSONObject json = new JSONObject(content);
				if (content == null) {
					MyToast.showToast(CreateHuntGameNew.this, 1000, "请求创建失败，请重试...");
				} else if (!json.getBoolean("Success")) {
					MyToast.showToast(CreateHuntGameNew.this, 1000, "创建失败，请检查您输入的信息是否有误...");
				} else if (json.getBoolean("Success")
						&& json.getJSONObject("Data").length() > 1) {
					InserHuntGameIntoDB(json.getJSONObject("Data"));
					MyToast.showToast(CreateHuntGameNew.this, 1000, "创建成功");
					create_top_btn.setBackgroundResource(R.drawable.rewrite_game_two);
					create_game_rewrite.setVisibility(View.VISIBLE);
					create_game_sure.setVisibility(View.GONE);
					create_set_way.setVisibility(View.GONE);
					set_way_linea.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				MyToast.showToast(CreateHuntGameNew.this, 1000, "请求创建失败，请重试...");
			}
		}

	}

	/**
	 * Fetches the game's points and picks one of three outcomes. A failed request offers a retry
	 * dialog. An empty list highlights the route tab and opens the route editor. A non-empty list
	 * shows the route summary with length, name, start time, player tier and point count.
	 */
	public class getGamePointsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager hm = myApp.getHttpManager();
			getPoints = hm.getGamePointsByGameId(GameId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (getPoints == null) {
				aler = new AlertDialog.Builder(CreateHuntGameNew.this).create();
				aler.show();
				aler.setCanceledOnTouchOutside(false);
				aler.getWindow().setContentView(R.layout.my_alertdialog);
				((TextView) aler.getWindow().findViewById(R.id.myDialogMsg))
				.setText("请求服务器失败，请重试...");
				aler.getWindow().findViewById(R.id.myDialog1btn)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						aler.dismiss();
						new getGamePointsTask().execute();
					}
				});
			} else if (getPoints.isEmpty()) {
				set_top_btn.setBackgroundResource(R.drawable.set_game_two);
				create_top_btn.setBackgroundResource(R.drawable.rewrite_game_one);
				manage_top_btn.setBackgroundResource(R.drawable.set_open_one);
				create_set_way.setVisibility(View.VISIBLE);
				create_game_rewrite.setVisibility(View.GONE);
				game_manage_linear.setVisibility(View.GONE);
				Intent intent = new Intent(CreateHuntGameNew.this,
						CreateHuntRouteActivity.class);
				intent.putExtra("GameId", GameId);
				intent.putExtra("GameName", GameName);
				intent.putExtra("GameType", GameType);
				intent.putExtra("Station", Station);
				startActivity(intent);
			} else if (!getPoints.isEmpty()) {
				set_way_linea.setVisibility(View.VISIBLE);
				create_layout.setVisibility(View.GONE);
				create_game_rewrite.setVisibility(View.GONE);
				game_manage_linear.setVisibility(View.GONE);
				set_top_btn.setBackgroundResource(R.drawable.set_game_two);
				create_top_btn.setBackgroundResource(R.drawable.rewrite_game_one);
				manage_top_btn.setBackgroundResource(R.drawable.set_open_one);
				create_set_way.setVisibility(View.VISIBLE);
				manage_relayout.setVisibility(View.GONE);
				// Pads the list so set(OrderId) can place each point at its route position. The
				// point with OrderId 2 lands at index 2 regardless of reply order, and every
				// OrderId must be below the list size.
				for (int i = 0; i < getPoints.size(); i++) {
					points.add(null);
				}
				for (int i = 0; i < getPoints.size(); i++) {
					Point p = getPoints.get(i);
					int OrderId = p.getOrderId();
					LatLng latlng = new LatLng(p.getLat(), p.getLng());
					points.set(OrderId, latlng);
				}
				// Sums straight-line distances between consecutive positions and rounds to whole
				// metres. For example, legs of 120.4 and 80.3 give 200.7, shown as "201m". A
				// single point gives "0m".
				double all_way_length = 0;
				CreateHuntRouteActivity getdistance = new CreateHuntRouteActivity();
				if (points != null && getPoints.size() > 1) {
					for (int i = 0; i < getPoints.size() - 1; i++) {
						double distance = getdistance.getDistance(
								points.get(i).latitude,
								points.get(i).longitude,
								points.get(i + 1).latitude,
								points.get(i + 1).longitude);
						all_way_length = all_way_length + distance;
					}
					all_way_length = Math.round(all_way_length);
				}
				all_way_txt.setText(((int) all_way_length) + "m");
				way_name_txt.setText(GameName);
				// The player count is derived from the level label text, so it shows nothing new
				// when the label matches none of the five tiers.
				if (create_game_level.getText().toString().equals("友谊赛")) {
					people_number_txt.setText("0");
				} else if (create_game_level.getText().toString()
						.equals("铜赛")) {
					people_number_txt.setText("30");
				} else if (create_game_level.getText().toString()
						.equals("银赛")) {
					people_number_txt.setText("50");
				} else if (create_game_level.getText().toString()
						.equals("金赛")) {
					people_number_txt.setText("100");
				} else if (create_game_level.getText().toString()
						.equals("白金赛")) {
					people_number_txt.setText("200");
				}
				game_start_time_txt.setText(GameDate);
				all_point_txt.setText(String.valueOf(getPoints.size()));
			}
		}

	}

	/**
	 * Opens the manage panel only when the game already has route points. It then chains
	 * GetgameinfoTask to fill that panel; a failed request offers a retry dialog that runs a new
	 * copy of this task.
	 */
	public class getGamePointsTaskA extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager hm = myApp.getHttpManager();
			getPoints = hm.getGamePointsByGameId(GameId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (getPoints == null) {
				aler = new AlertDialog.Builder(CreateHuntGameNew.this).create();
				aler.show();
				aler.setCanceledOnTouchOutside(false);
				aler.getWindow().setContentView(R.layout.my_alertdialog);
				((TextView) aler.getWindow().findViewById(R.id.myDialogMsg))
				.setText("请求服务器失败，请重试...");
				aler.getWindow().findViewById(R.id.myDialog1btn)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						aler.dismiss();
						new getGamePointsTaskA().execute();
					}
				});
			} else if (getPoints.isEmpty()) {
				MyToast.showToast(
						CreateHuntGameNew.this, 1000, "请先设置好路线，再进行管理");

			} else if (!getPoints.isEmpty()) {
				manage_top_btn.setBackgroundResource(R.drawable.set_open_two);
				create_top_btn.setBackgroundResource(R.drawable.rewrite_game_one);
				set_top_btn.setBackgroundResource(R.drawable.set_game_one);
				create_layout.setVisibility(View.GONE);
				set_way_linea.setVisibility(View.GONE);
				manage_relayout.setVisibility(View.VISIBLE);
				game_manage_linear.setVisibility(View.VISIBLE);
				create_game_rewrite.setVisibility(View.GONE);
				create_set_way.setVisibility(View.GONE);
				new GetgameinfoTask().execute();
			}
		}

	}

	/**
	 * Loads game info into the manage panel and refreshes GameName, GameDate and PCount, which
	 * btnSetway and the route summary read later. It also rebuilds the QR image. A null reply
	 * offers a retry dialog that runs a new copy of this task.
	 */
	public class GetgameinfoTask extends AsyncTask<Void, Void, Void> {
		String content;

		@Override
		protected void onPreExecute() {
			pd.show();
			content = null;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager hm = myApp.getHttpManager();
			content = hm.GetGameInfoByGameId(GameId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (content == null) {
				aler = new AlertDialog.Builder(CreateHuntGameNew.this).create();
				aler.show();
				aler.setCanceledOnTouchOutside(false);
				aler.getWindow().setContentView(R.layout.my_alertdialog);
				((TextView) aler.getWindow().findViewById(R.id.myDialogMsg))
				.setText("请求失败，请重试...");
				aler.getWindow().findViewById(R.id.myDialog1btn)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						aler.dismiss();
						new GetgameinfoTask().execute();
					}
				});
			} else {
				try {
					JSONObject json = new JSONObject(content);

					// Success with more than one key in Data counts as a game record; anything
					// else leaves the panel as it was, without a message.
					if (json.getBoolean("Success")
							&& json.getJSONObject("Data").length() > 1) {
						JSONObject data = json.getJSONObject("Data");
						GameName = data.getString("GameName");
						GameDate = data.getString("GameDate");
						PCount = data.getString("PCount");
						manage_game_name.setText(data.getString("GameName"));
						manage_game_date.setText(data.getString("GameDate"));
						manage_game_creater.setText(data.getString("Creater"));
						manage_game_PCount.setText(data.getString("PCount"));
						manage_game_introduction.setText(data.getString("Intro"));
						try {
							String qr = String.format(myApp.scanUrl,
									"Game", GameId);
							qrBM = MakeQrCode.createQRCode(qr, 300);
							create_game_qrcode.setImageBitmap(qrBM);
						} catch (WriterException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}


}
