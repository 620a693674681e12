/*
 * Drives one screen that shows assemble records from a server in two ways: a pull-to-refresh list
 * for the user's province, city and district, and map markers inside a box around the map centre
 * whose size follows the zoom level. Both fetches run as AsyncTasks that write the shared fields
 * list and mapList. Each then orders the records by distance from the user and hands them to the
 * adapter, or to markers whose z-index doubles as the record's index. Tapping the map enters
 * create mode with a draggable flag, and reverse geocoding fills in the address and the province,
 * city and district that UploadAssemble sends. Tapping a record switches the form to read-only and
 * shows the time left, and one share button saves a combined map and screen snapshot to external
 * storage.
 */
package com.callaren.ipk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.callaren.ipk.AssembleAdapter;
import com.callaren.ipk.HeapSort;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.ShotScreen;
import com.callaren.ipk.timeselector.JudgeDate;
import com.callaren.ipk.timeselector.ScreenInfo;
import com.callaren.ipk.timeselector.WheelMain;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own map-click and reverse-geocode listener, so every GeoCoder created below reports
 * to onGetReverseGeoCodeResult and every plain map tap reaches onMapClick.
 */
public class AssembleActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener,
		BaiduMap.OnMapClickListener, OnGetGeoCoderResultListener{
 
	private MapView mapView;
	private BaiduMap bdMap;
	private UiSettings ui;
	/**
	 * Reused by ZoomIn and ZoomOut for the zoom step they animate.
	 */
	private MapStatusUpdate u;
	private EditText assembleTitle, assembleTime, assembleLatlng, assembleAddress;
	private Button refresh, assembleShare, assembleConfirm, assembleClearAddress;
	private TextView searchResult, assembleCreateTitle, assembleTimeSpan;
	private ListView listView;
	private LinearLayout assembleShareLayout, loadingLayout;
	private RelativeLayout ListLayout, MapLayout;
	private GeoCoder geo;
	/**
	 * Records from the last map-area query. After sorting, entry i belongs to the marker whose
	 * z-index is i, so this list and markers must always be rebuilt together.
	 */
	private List<Map<String, Object>> mapList = null;
	/**
	 * Records from the last district query, kept in the same order they are added to the adapter,
	 * so a ListView position indexes straight into this list.
	 */
	private List<Map<String, Object>> list = null;
	/**
	 * Markers currently drawn for mapList, in the same order as its entries; setMarkerTag turns
	 * each one's position in this list into its z-index.
	 */
	private List<Marker> markers;
	private MyApplication myApp;
	private ImageView loadingImage;
	private LoadingDialog loadingDialog;

	/**
	 * The two task fields are kept so that a new refresh can cancel a fetch that is still running
	 * before it starts its own.
	 */
	private SearchAssembleByShengShiQu task;
	private SearchAssembleTask mapTask;
	private AssembleAdapter adapter;
	/**
	 * Draggable flag placed by myMapClick; UploadAssemble reads its position at upload time, so
	 * the coordinates sent are wherever the user last dropped it.
	 */
	private Marker clickMarker;
	private Marker  createMarker;
	private Calendar calendar;
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private WheelMain wheelMain;
	private Animation anim;
	private TranslateAnimation showAction, hideAction, tranAnim1, tranAnim2;
	private AnimationSet animSet;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * centerLatlng is the point the last map-area query was centred on; map moves are measured
	 * against it to decide when to query again.
	 */
	private LatLng myLatlng, centerLatlng;
	private double lat, lon;
	private float zoom;
	/**
	 * Equals 2 to the power (19 − zoom). The start value 2^5 = 32 matches the zoom of 14 that init
	 * sets. It scales both the query box and the distance that triggers an auto-refresh.
	 */
	private double distanceLevel = Math.pow(2, 5);
	private String address = null;
	private int distanceIndex = 1;
	private int distanceIndexPrepare = 1;
	private boolean firstPopButton = true; //首次点击地图时显示拖动提示
	
	/**
	 * Spin about the view's centre, shared by the refresh and share buttons; init sets its length
	 * to 500 ms.
	 */
	private Animation rotateAnimation = new RotateAnimation(0, 360,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	/**
	 * show slides the share panel up from one own-height below into place, and hide slides it back
	 * down; btnShare gives each a 500 ms duration.
	 */
	TranslateAnimation show = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
	TranslateAnimation hide = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
	/**
	 * Province, city and district from the most recent successful reverse geocode. UploadAssemble
	 * sends these values, or empty strings if no lookup has succeeded yet.
	 */
	private ReverseGeoCodeResult.AddressComponent addrCom = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView because the layout inflates a MapView, which needs the map
		// SDK to be initialised first.
		SDKInitializer.initialize(getApplicationContext());
		myApp = (MyApplication) getApplication();
		setContentView(R.layout.activity_assemble);
		// init reads the user's position and location details from the application object, so the
		// screen closes straight away if either is missing.
		if(myApp.getCurrentUser() == null || myApp.getLocation() == null){
			this.finish();
		}else{
			init();
		}
	}

	private void init() {
		loadingDialog = new LoadingDialog(this);
		markers = new ArrayList<Marker>();
		// Builds a horizontal shake: five 50 ms translations with start offsets of 0, 50, 100, 150
		// and 200 ms, so it lasts 250 ms in total. ShareToWXorQQ waits exactly that long before
		// acting.
		animSet = new AnimationSet(true);
		tranAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -0.1f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		tranAnim1.setDuration(50);
		tranAnim1.setFillAfter(true);
		tranAnim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		tranAnim2.setDuration(50);
		tranAnim2.setStartOffset(50);
		tranAnim2.setFillAfter(true);
		animSet.addAnimation(tranAnim1);
		animSet.addAnimation(tranAnim2);

		tranAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		tranAnim1.setDuration(50);
		tranAnim1.setStartOffset(100);
		animSet.addAnimation(tranAnim1);
		tranAnim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		tranAnim2.setDuration(50);
		tranAnim2.setStartOffset(150);
		tranAnim2.setFillAfter(true);
		animSet.addAnimation(tranAnim2);

		tranAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -0.1f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		tranAnim1.setDuration(50);
		tranAnim1.setStartOffset(200);
		animSet.addAnimation(tranAnim1);

		rotateAnimation.setDuration(500);

		assembleClearAddress = (Button) findViewById(R.id.assemble_clear_address);
		assembleConfirm = (Button) findViewById(R.id.createAssembleConfirm);
		assembleShare = (Button) findViewById(R.id.assembleShare);
		refresh = (Button) findViewById(R.id.assemble_refresh);
		searchResult = (TextView) findViewById(R.id.assemble_search_result);
		loadingImage = (ImageView) findViewById(R.id.assemble_loadingImage);
		listView = (ListView) findViewById(R.id.assemble_listView);
		assembleCreateTitle = (TextView) findViewById(R.id.assembleCreateTitle);
		assembleTimeSpan = (TextView) findViewById(R.id.assembleTimeSpan);
		assembleTitle = (EditText) findViewById(R.id.assembleTitle);
		assembleTime = (EditText) findViewById(R.id.assembleTime);
		assembleLatlng = (EditText) findViewById(R.id.assembleLatlng);
		assembleAddress = (EditText) findViewById(R.id.assembleAddress);
		assembleShareLayout = (LinearLayout) findViewById(R.id.assembleShareLayout);
		loadingLayout = (LinearLayout) findViewById(R.id.assemble_loading);
		ListLayout = (RelativeLayout) findViewById(R.id.assemble_listLayout);
		MapLayout = (RelativeLayout) findViewById(R.id.assemble_mapLayout);

		// 获取刷新旋转动画控件
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.assemble_swipeRefresh);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_red_light);
		// 获取BaiduMap的对象
		mapView = (MapView) findViewById(R.id.assemble_mapView);
		bdMap = mapView.getMap();
		// 隐藏缩放按钮
		mapView.showZoomControls(false);
		// Keeping the zoom between 11 and 19 keeps distanceLevel between 2^8 = 256 and 2^0 = 1.
		bdMap.setMaxAndMinZoomLevel(19, 11);
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(14);
		bdMap.setMapStatus(u);
		// 是否显示我的位置
		bdMap.setMyLocationEnabled(true);
		ui = bdMap.getUiSettings();
		ui.setCompassEnabled(true); // 指南针开
		ui.setOverlookingGesturesEnabled(false); // 地图俯视关
		// 我的手机位置并改变地图中心位置
		myLatlng = centerLatlng = myApp.getLatLng();
		if (myLatlng != null) {
			MyLocationData locationDation = new MyLocationData.Builder()
					.latitude(myLatlng.latitude).longitude(myLatlng.longitude).build();
			bdMap.setMyLocationData(locationDation);
		}
		MapStatusUpdate stu = MapStatusUpdateFactory.newLatLng(myLatlng);
		bdMap.animateMapStatus(stu);
		// 设置地图点击回调事件
		bdMap.setOnMapClickListener(this);

		// 实例化适配器
		adapter = new AssembleAdapter(this, myLatlng);
		listView.setAdapter(adapter);

		// 默认显示周边集结令
		onMapRefresh();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		assembleConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uploads only when title, time, coordinates and address are all non-empty;
				// otherwise it shows a toast asking the user to complete the form.
				if (assembleTitle.getText().toString() != null
						&& !assembleTitle.getText().toString().equals("")
						&& assembleTime.getText().toString() != null
						&& !assembleTime.getText().toString().equals("")
						&& assembleLatlng.getText().toString() != null
						&& !assembleLatlng.getText().toString().equals("")
						&& assembleAddress.getText().toString() != null
						&& !assembleAddress.getText().toString().equals("")) {
					// Shakes the button as feedback while UploadAssemble runs in the background.
					assembleConfirm.startAnimation(animSet);
					new UploadAssemble().execute();
				} else {
					MyToast.showToast(AssembleActivity.this, 1000, "请将信息补充完整!");
				}
			}
		});
	
		// 地图上我的位置按钮点击事件监听
		bdMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
			@Override
			public boolean onMyLocationClick() {
				// Tapping the user's own location dot starts create mode at that spot, just as a
				// map tap would.
				myMapClick(myLatlng);
				return false;
			}
		});
		
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 500 ms delay below matches the spin length, so the map is re-queried once
				// the animation ends, using wherever the map is centred at that moment.
				refresh.startAnimation(rotateAnimation);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						centerLatlng = bdMap.getMapStatus().target;
						onMapRefresh();
					}
				}, 500);
			}
		});
		// 拖动地图的监听事件
		bdMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override public void onMapStatusChangeStart(MapStatus arg0) {
			}
			@Override public void onMapStatusChange(MapStatus arg0) {
			}
			// 手势操作地图，地图状态变化结束时调用
			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// Example: at zoom 14, distanceLevel = 2^5 = 32, so the map re-queries only once
				// the centre has moved more than 250 × 16 = 4000 m from centerLatlng. At zoom 19
				// the threshold drops to 125 m. A fractional zoom such as 14.5 gives about 2^4.5 ≈
				// 22.6.
				distanceLevel = Math.pow(2, 19 - status.zoom);
				double distance = getDistance(centerLatlng.latitude,
						centerLatlng.longitude, status.target.latitude,
						status.target.longitude);
				if (distance > 250 * (distanceLevel / 2)) {
					centerLatlng = status.target;
					// 拖动地图后自动刷新
					onMapRefresh();
				}
			}
		});

		// Opens the date-time wheel on touch-down and returns false, so the EditText still
		// receives the touch event as well.
		assembleTime.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					LayoutInflater inflate = LayoutInflater.from(AssembleActivity.this);
					View timepickerView = inflate.inflate(R.layout.timepicker, null);
					ScreenInfo screenInfo = new ScreenInfo(AssembleActivity.this);
					wheelMain = new WheelMain(timepickerView, true);
					wheelMain.screenheight = screenInfo.getHeight();
					calendar = Calendar.getInstance();
					String time = assembleTime.getText().toString();
					// The wheel starts from the field's current value only if that value matches
					// the "yyyy-MM-dd HH:mm" pattern; otherwise it starts from the current time.
					boolean flag = JudgeDate.isDate(time, "yyyy-MM-dd HH:mm");
					if (flag) {
						try {
							calendar.setTime(dateFormat.parse(time));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int min = calendar.get(Calendar.MINUTE);
					wheelMain.initDateTimePicker(year, month, day, hour, min);
					new AlertDialog.Builder(AssembleActivity.this)
					.setTitle("请选择集结令举行时间")
					.setView(timepickerView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Calendar cal = Calendar.getInstance();
							try {
								cal.setTime(dateFormat.parse(wheelMain.getTime()));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							// If the wheel text fails to parse, cal stays at the current time, so
							// minutes is 0 and the value is rejected below.
							long chosenMillis = cal.getTimeInMillis();
							calendar = Calendar.getInstance();
							long nowMillis = calendar.getTimeInMillis();
							int minutes = (int) ((chosenMillis - nowMillis) / (60 * 1000));
							// Accepts 60 to 10080 minutes ahead, that is, from one hour to seven
							// days. Example: 1500 minutes gives day = 1, hour = (1500 − 1440) / 60
							// = 1 and minu = 0.
							if(minutes >= 60 && minutes <= 60 * 24 * 7){
								assembleTime.setText(wheelMain.getTime());
								int day = minutes / (24 * 60);
								int hour = (minutes - day * 24 * 60) / 60;
								int minu = minutes - day * 60 * 24 - hour * 60;
								assembleTimeSpan.setText("剩" + day + "天" + hour + "时" + minu + "分");
							}else{
								MyToast.showToast(AssembleActivity.this, 1000, "时间必须大于当前1小时并小于7天，请重新设置...");
							}
						}
					}).setNegativeButton("取消", null).show();
				}
				return false;
			}
		});
		// ListView的点击监听事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Switches to the map view and resumes the MapView, then replaces every marker
				// with a single one for the chosen record.
				ListLayout.setVisibility(View.INVISIBLE);
				MapLayout.setVisibility(View.VISIBLE);
				mapView.onResume();
				bdMap.clear();
				markers.clear();
				BitmapDescriptor mapHead = BitmapDescriptorFactory
						.fromResource(R.drawable.assemble);
				// Row values are read through toString and parsed, so either numbers or numeric
				// strings work here.
				double lat = Double.parseDouble(list.get(position).get("ADRLat").toString()); // 纬度
				double lng = Double.parseDouble(list.get(position).get("ADRLng").toString()); // 经度
				LatLng latlng = new LatLng(lat, lng);
				OverlayOptions oo = new MarkerOptions().icon(mapHead).position(latlng);
				bdMap.addOverlay(oo);
				// Removes the marker-click listener because the z-index-to-mapList mapping no
				// longer matches what is drawn on the map.
				bdMap.setOnMarkerClickListener(null);
				centerLatlng = new LatLng(lat, lng);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(centerLatlng);
				bdMap.animateMapStatus(u);
				// 设置可编辑性
				setAssembleEditable(false);
				assembleTitle.setText(list.get(position).get("Title").toString());
				// Drops the last three characters, so a value that ends in ":ss" is shown in the
				// same "yyyy-MM-dd HH:mm" form that the picker and dateFormat use.
				assembleTime.setText(list.get(position).get("JJDateTime").toString().trim().substring(0, list.get(position).get("JJDateTime").toString().trim().length() - 3));
				assembleLatlng.setText(list.get(position).get("ADRLat").toString() + " , " + list.get(position).get("ADRLng").toString());
				assembleAddress.setText(null);
				// 根据位置获取地址
				geo = GeoCoder.newInstance();
				geo.setOnGetGeoCodeResultListener(AssembleActivity.this);
				geo.reverseGeoCode(new ReverseGeoCodeOption()
						.location(new LatLng(Double.parseDouble(list.get(position).get("ADRLat").toString()),
								 Double.parseDouble(list.get(position).get("ADRLng").toString()))));
				// 计算剩余时间并显示
				calendar = Calendar.getInstance();
				// If JJDateTime fails to parse, calendar keeps the current time, so minutes is 0
				// and the record is shown as expired.
				try {
					calendar.setTime(dateFormat.parse(list.get(position)
							.get("JJDateTime").toString()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				long assembleMillis = calendar.getTimeInMillis();
				calendar = Calendar.getInstance();
				long nowMillis = calendar.getTimeInMillis();
				int minutes = (int) ((assembleMillis - nowMillis) / (60 * 1000));
				// The remaining time is split the same way as in the picker; for example, 90
				// minutes shows as 0 days, 1 hour and 30 minutes.
				if (minutes > 0) {
					int day = minutes / (24 * 60);
					int hour = (minutes - day * 24 * 60) / 60;
					int minu = minutes - day * 60 * 24 - hour * 60;
					assembleTimeSpan.setTextColor(Color.BLACK);
					assembleTimeSpan.setText("剩" + day + "天" + hour + "时"
							+ minu + "分");
				} else {
					assembleTimeSpan.setTextColor(Color.RED);
					assembleTimeSpan.setText("该集结令已过期");
				}
			}
		});
	}

	// 截图并关闭dialog
	public void MapScreenShot() {
		// The map is captured through the SDK's snapshot callback, and all later steps run inside
		// that callback once the bitmap is ready.
		bdMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
			// 地图截图
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				// First saves the raw map snapshot as map.png, creating the directory under
				// external storage if needed.
				File file = new File(
						Environment.getExternalStorageDirectory()+ "/qmpb/Screenshot/map.png");
				file.getParentFile().mkdirs();
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
					if (snapshot.compress(Bitmap.CompressFormat.PNG, 90, out)) {
						out.flush();
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 获取地图控件在屏幕上的位置
				int width = 0;
				int height = 0;
				int[] location = new int[2];
				mapView.getLocationOnScreen(location);
				width = location[0];
				height = location[1];
				
				// 获取当前界面截图
				Bitmap screenBm = ShotScreen.takeScreenshotForActivity(AssembleActivity.this);
				// 将地图截图绘制到界面截图上
				Canvas canvas = new Canvas(screenBm);
				canvas.drawBitmap(snapshot, width, height, null);
				canvas.save();
				canvas.restore();

				/**
				 * 截图包含了状态栏，需要裁剪掉。
				 * getWindowVisibleDisplayFrame方法可以获取到程序显示的区域，不包括状态栏
				 */
				Rect statusBar = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBar);
				int statusBarHeight = statusBar.top;
				// Crops off the top statusBarHeight pixel rows, keeping the full width and the
				// remaining height.
				screenBm = Bitmap.createBitmap(screenBm, 0, statusBarHeight, screenBm.getWidth(), screenBm.getHeight() - statusBarHeight);
				File assembleFile = new File(
						Environment.getExternalStorageDirectory()
								+ "/qmpb/Screenshot/assembleScreen.png");
				FileOutputStream assembleOut = null;
				try {
					assembleOut = new FileOutputStream(
							assembleFile);
					if (screenBm.compress(Bitmap.CompressFormat.PNG, 90, assembleOut)) {
						assembleOut.flush();
						assembleOut.close();
					}
					// 关闭LoadingDialog
					loadingDialog.dismiss();
					MyToast.showToast(AssembleActivity.this, 1000, "截图成功");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (assembleOut != null) assembleOut.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
  
	/**
	 * Pauses the MapView while the list is shown, and ShowAssembleByMap resumes it; these look
	 * like layout onClick handlers because they take a View.
	 */
	public void ShowAssembleByList(View v) {
		ListLayout.setVisibility(View.VISIBLE);
		MapLayout.setVisibility(View.INVISIBLE);
		mapView.onPause();
	}

	public void ShowAssembleByMap(View v) {
		ListLayout.setVisibility(View.INVISIBLE);
		MapLayout.setVisibility(View.VISIBLE);
		mapView.onResume();
	}

	//根据经纬度计算距离
	public double getDistance(double latA, double lonA, double latB, double lonB) {
		float[] results = new float[1];
		Location.distanceBetween(latA, lonA, latB, lonB, results);
		return results[0];
	}

	// 设置是否可编辑的方法
	private void setAssembleEditable(boolean isCreate) {
		if (isCreate) {
			assembleCreateTitle.setText("创建集结令");
			assembleConfirm.setVisibility(View.VISIBLE);
			assembleShare.setVisibility(View.INVISIBLE);
			assembleClearAddress.setVisibility(View.VISIBLE);
			assembleTimeSpan.setTextColor(Color.WHITE);
			assembleTitle.setTextColor(Color.YELLOW);
			assembleTitle.setBackgroundResource(R.drawable.frame);
			assembleTitle.setEnabled(true);
			assembleTime.setBackgroundResource(R.drawable.frame);
			assembleTime.setTextColor(Color.YELLOW);
			assembleTime.setEnabled(true);
			assembleLatlng.setBackgroundResource(R.drawable.frame);
			assembleLatlng.setTextColor(Color.YELLOW);
			assembleAddress.setBackgroundResource(R.drawable.frame);
			assembleAddress.setTextColor(Color.YELLOW);
			assembleAddress.setEnabled(true);
		} else {
			assembleCreateTitle.setText("集结令信息");
			assembleShare.setVisibility(View.VISIBLE);
			assembleConfirm.setVisibility(View.GONE);
			assembleClearAddress.setVisibility(View.INVISIBLE);
			assembleTimeSpan.setTextColor(Color.RED);
			assembleTitle.setTextColor(Color.BLUE);
			assembleTitle.setBackgroundResource(R.drawable.text_bg);
			assembleTitle.setEnabled(false);
			assembleTime.setBackgroundResource(R.drawable.text_bg);
			assembleTime.setTextColor(Color.BLUE);
			assembleTime.setEnabled(false);
			assembleLatlng.setBackgroundResource(R.drawable.text_bg);
			assembleLatlng.setTextColor(Color.BLUE);
			assembleAddress.setBackgroundResource(R.drawable.text_bg);
			assembleAddress.setTextColor(Color.BLUE);
			assembleAddress.setEnabled(false);
		}
	}
	//用于设置地图标记的方法
	private void setMarkerTag(List<Marker> markers){
		int markerID = 0;
		for(Marker marker : markers){
			marker.setZIndex(markerID);
			markerID++;
		}
		bdMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Centres on the tapped marker and also moves centerLatlng, so the small pan does
				// not trigger an auto-refresh.
				centerLatlng = marker.getPosition();
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(marker.getPosition());
				bdMap.animateMapStatus(u);
				int markerID = marker.getZIndex();
				// 设置可编辑性
				setAssembleEditable(false);
				// Fills the read-only form exactly as the list click does, trimming seconds from
				// the time, reverse geocoding the coordinates and computing the time left.
				assembleTitle.setText(mapList.get(markerID).get("Title").toString());
				assembleTime.setText(mapList.get(markerID).get("JJDateTime").toString().trim().substring(0, mapList.get(markerID).get("JJDateTime").toString().trim().length() - 3));
				assembleLatlng.setText(mapList.get(markerID).get("ADRLat").toString() + " , " + mapList.get(markerID).get("ADRLng").toString());
				assembleAddress.setText(null);
				// 根据位置获取地址
				geo = GeoCoder.newInstance();
				geo.setOnGetGeoCodeResultListener(AssembleActivity.this);
				geo.reverseGeoCode(new ReverseGeoCodeOption()
						.location(new LatLng(Double.parseDouble(mapList.get(markerID).get("ADRLat").toString()),
								Double.parseDouble(mapList.get(markerID).get("ADRLng").toString()))));
				// 计算剩余时间并显示
				calendar = Calendar.getInstance();
				try {
					calendar.setTime(dateFormat.parse(mapList.get(markerID).get("JJDateTime").toString()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				long assembleMillis = calendar.getTimeInMillis();
				calendar = Calendar.getInstance();
				long nowMillis = calendar.getTimeInMillis();
				int minutes = (int) ((assembleMillis - nowMillis) / (60 * 1000));
				if (minutes > 0) {
					int day = minutes / (24 * 60);
					int hour = (minutes - day * 24 * 60) / 60;
					int minu = minutes - day * 60 * 24 - hour * 60;
					assembleTimeSpan.setTextColor(Color.BLACK);
					assembleTimeSpan.setText("剩" + day + "天" + hour + "时"+ minu + "分");
				} else {
					assembleTimeSpan.setTextColor(Color.RED);
					assembleTimeSpan.setText("该集结令已过期");
				}
				return false;
			}
		});
	}
	//根据列表生成Makers到地图的方法
	private void setMarkersOnMap(List<Map<String, Object>> assembles) {
		// Draws one marker per record using the "Lat" and "Lng" keys, which must hold Double
		// values because of the casts, and then tags the markers through setMarkerTag.
		if (assembles == null || assembles.isEmpty()){
			return;
		}else{
			markers.clear();
			//用于设置地图标志的BitmapDescriptor对象
			BitmapDescriptor bmDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.assemble);
			for (Map<String, Object> map : assembles) {
				double lat = (double) map.get("Lat"); // 纬度
				double lng = (double) map.get("Lng"); // 经度
				OverlayOptions oo = new MarkerOptions().icon(bmDescriptor).position(new LatLng(lat, lng));
				markers.add((Marker) bdMap.addOverlay(oo));
			}
			// 调用方法设置Tag
			setMarkerTag(markers);
		}
	}

	//用于分享按钮的方法
	public void btnShare(View v) {
		// Toggles the share panel: if it is GONE, it slides in and becomes visible; otherwise it
		// slides out and is set to GONE. The button spins either way.
		if (assembleShareLayout.getVisibility() == View.GONE) {
			v.startAnimation(rotateAnimation);
			show.setDuration(500);
			assembleShareLayout.startAnimation(show);
			assembleShareLayout.setVisibility(View.VISIBLE);
		} else {
			v.startAnimation(rotateAnimation);
			hide.setDuration(500);
			assembleShareLayout.startAnimation(hide);
			assembleShareLayout.setVisibility(View.GONE);
		}	
	}
	
	// 分享到微信、微信朋友圈、QQ好友、QQ空间
	public void ShareToWXorQQ(View v) {
		switch (v.getId()) {
		case R.id.assembleShareToWXFriend:
			// Only this button does more than shake. After the 250 ms shake it shows the loading
			// dialog and starts MapScreenShot, which dismisses the dialog once the image is saved.
			findViewById(R.id.assembleShareToWXFriend).startAnimation(animSet);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// 截图并关闭LoadingDialog
					loadingDialog.show();
					MapScreenShot();
				}
			}, 250);
			break;
		case R.id.assembleShareToWXFriendCircle:
			findViewById(R.id.assembleShareToWXFriendCircle).startAnimation(animSet);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 250);
			break;
		case R.id.assembleShareToQQFriend:
			findViewById(R.id.assembleShareToQQFriend).startAnimation(animSet);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 250);
			break;
		case R.id.assembleShareToQQZone:
			findViewById(R.id.assembleShareToQQZone).startAnimation(animSet);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 250);
			break;
		}
	}
	
	public void ZoomIn(View v) {
		zoom = bdMap.getMapStatus().zoom;
		// The limits of 19 and 3 here sit outside the 11 to 19 range set in init, so the map's own
		// limit is reached first when zooming out.
		if (zoom < 19) {
			u = MapStatusUpdateFactory.zoomIn();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}
	}

	public void ZoomOut(View v) {
		zoom = bdMap.getMapStatus().zoom;
		if (zoom > 3) {
			u = MapStatusUpdateFactory.zoomOut();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}
	}

	// 确定我的位置按钮点击事件
	public void btnLocate(View v) {
		// Only re-centres the map; it does not change centerLatlng, so the usual distance check
		// decides whether a refresh follows.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(myLatlng);
		bdMap.animateMapStatus(u);
	}

	// 返回键的点击事件
	public void btnBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because onCreate can finish the activity before init assigns mapView.
		if (mapView != null) {
			mapView.onDestroy();
		}
	}
	
	//在点击位置放置可拖动的创建标志并进入创建状态
	public void myMapClick(LatLng latlng){
		// 设置可编辑性
		setAssembleEditable(true);
		assembleTitle.setText(null);
		assembleTime.setText(null);
		assembleTimeSpan.setText(null);
		assembleAddress.setText(null);
		assembleShareLayout.setVisibility(View.GONE);
		assembleConfirm.setVisibility(View.VISIBLE);
		// In create mode, longitude is written before latitude; UploadAssemble reads the
		// coordinates from clickMarker, not from this text.
		assembleLatlng.setText(latlng.longitude + " , " + latlng.latitude);
		// 根据位置获取地址
		geo = GeoCoder.newInstance();
		geo.setOnGetGeoCodeResultListener(this);
		geo.reverseGeoCode(new ReverseGeoCodeOption().location(latlng));
		// Clearing the map removes the record markers, so the marker-click listener is removed
		// too, stopping stale z-index lookups into mapList.
		bdMap.clear();
		bdMap.setOnMarkerClickListener(null);
		// 设置地图标志
		BitmapDescriptor flag = BitmapDescriptorFactory.fromResource(R.drawable.next_flag);
		OverlayOptions oo = new MarkerOptions().icon(flag).position(latlng);
		clickMarker = (Marker) bdMap.addOverlay(oo);
		// The drag hint toast appears only on the first create tap in this activity's lifetime.
		if (firstPopButton) {
			MyToast.showToast(this, 1000, "长按地图上点击的\n红色创建标志图\n可以拖动它哦!");
			firstPopButton = false;
		}
		clickMarker.setDraggable(true);
		bdMap.setOnMarkerDragListener(new AssembleMarkerDragListener());
	}
	
	//清除Address信息的方法
	public void btnClearAddress(View v){
		assembleAddress.setText(null);
	}
	
	// 标志拖拽监听类
	private class AssembleMarkerDragListener implements BaiduMap.OnMarkerDragListener {
		@Override
		public void onMarkerDragStart(Marker marker) {
		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			assembleLatlng.setText(marker.getPosition().longitude + "," + marker.getPosition().latitude);
			// 根据位置获取地址
			geo = GeoCoder.newInstance();
			geo.setOnGetGeoCodeResultListener(AssembleActivity.this);
			geo.reverseGeoCode(new ReverseGeoCodeOption().location(marker
					.getPosition()));
		}

		@Override
		public void onMarkerDrag(Marker marker) {
		}
	}

	//地图点击监听
	@Override
	public void onMapClick(LatLng latlng) {
		myMapClick(latlng);
	}

	// 地图中其它标志点击监听
	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		// Taps on the map's own points of interest also start create mode, at the point's
		// position.
		myMapClick(poi.getPosition());
		return false;
	}
	
	// 刷新地图上的显示
	@SuppressLint("SimpleDateFormat")
	private void onMapRefresh() {
		// Cancelling with true means the old task's onPostExecute never runs, so a slow earlier
		// response cannot overwrite the markers for the new area.
		if (mapTask != null && mapTask.getStatus() == AsyncTask.Status.RUNNING) {
			mapTask.cancel(true);
		}
		assembleTitle.setText(null);
		assembleTimeSpan.setText(null);
		assembleTime.setText(null);
		assembleLatlng.setText(null);
		assembleAddress.setText(null);
		// The loading bar slides down from above and its image spins without end until
		// SearchAssembleTask's onPostExecute clears it.
		anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1000);
		anim.setInterpolator(new LinearInterpolator());
		showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
				Animation.RELATIVE_TO_SELF, 0);
		showAction.setDuration(500);
		loadingLayout.setAnimation(showAction);
		loadingImage.setAnimation(anim);
		loadingLayout.setVisibility(View.VISIBLE);
		assembleConfirm.setVisibility(View.GONE);
		// Markers are cleared here, before the query runs, so the map stays empty while loading.
		bdMap.clear();
		if (markers != null) {
			markers.clear();
		}
		mapTask = new SearchAssembleTask();
		mapTask.execute();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh path: cancels any running district query, empties both list and adapter,
		// then starts a new query.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
		if (list != null) {
			list.clear();
		}
		if (adapter != null) {
			adapter.clearAdapter();
			adapter.notifyDataSetChanged();
		}
		task = new SearchAssembleByShengShiQu();
		task.execute();
	}

	//内部类，用于按所在省市区获取集结令
	private class SearchAssembleByShengShiQu extends
			AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			swipeLayout.setRefreshing(true);
			// Setting list to null lets onPostExecute tell a failed request (still null) apart
			// from an empty result.
			list = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager hm = myApp.getHttpManager();
			BDLocation location = myApp.getLocation();
			String province = location.getProvince();
			String city = location.getCity();
			String district = location.getDistrict();
			// 请求服务器方法，并返回集结令列表信息
			list = hm.getAssembleByShengShiQu(province, city, district, 1);
			return null;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(Void result) {
			swipeLayout.setRefreshing(false);
			// null means the request failed, an empty list means no records, and anything else is
			// sorted and shown.
			if (list == null) {
				MyToast.showToast(AssembleActivity.this, 1000, "请求失败，请重试...");
			} else if (!list.isEmpty()) {
				//计算距离并进行排序
				Double[] distance = new Double[list.size()];
				for(int i = 0; i < list.size(); i++){
					double dis = getDistance(
							Double.parseDouble(list.get(i).get("ADRLat").toString()),
							Double.parseDouble(list.get(i).get("ADRLng").toString()), 
							myLatlng.latitude, myLatlng.longitude);
					list.get(i).put("Distance", dis);
					distance[i] = dis;
				}
				HeapSort hs = new HeapSort();
				hs.sort(distance);
				List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
				// Rebuilds list by pulling, for each sorted distance in turn, the first remaining
				// record with that exact distance. Removing the match means records with equal
				// distances are each placed once. The break right after remove keeps the loop from
				// using the iterator again after the list has changed.
				for(Map<String, Object> map : list){
					tempList.add(map);
				}
				list.clear();
				for(int i = 0; i < distance.length; i++){
					int k = 0;
					for(Map<String, Object> map : tempList){
						if(Double.parseDouble(map.get("Distance").toString()) == distance[i]){
							list.add(map);
							tempList.remove(k); 
							break;
						}
						k++;
					}
				}
				//显示在ListView上面
				for (Map<String, Object> map : list) {
					adapter.addItem(map);
					adapter.notifyDataSetChanged();
				}
			} else {
				MyToast.showToast(AssembleActivity.this, 1000,
						"您所在的" + myApp.getLocation().getCity() + myApp.getLocation().getDistrict() + "\n暂时无集结令哦,您可以\n到地图上点击创建集结令哦!");
			}
		}
	}

	//内部类，用于获取地图集结令Task
	@SuppressLint("SimpleDateFormat")
	private class SearchAssembleTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			// Cleared before the query so that null after the request means it failed.
			mapList = null;
		}
		@Override
		protected Object doInBackground(Object... params) {
			// 请求服务器函数
			HttpManager hm = myApp.getHttpManager();
			// Queries a square of ±0.00125 × distanceLevel degrees around centerLatlng. Example:
			// at zoom 14 that is ±0.00125 × 32 = ±0.04 degrees, and at zoom 19 it is ±0.00125
			// degrees.
			mapList = hm.getAssembleByLatLng(centerLatlng.latitude - 0.00125 * distanceLevel,
					centerLatlng.longitude - 0.00125 * distanceLevel,
					centerLatlng.latitude + 0.00125 * distanceLevel,
					centerLatlng.longitude + 0.00125 * distanceLevel, 1);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			// The loading bar is hidden whatever the result, before the outcome is checked.
			super.onPostExecute(result);
			hideAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
			hideAction.setDuration(500);
			loadingLayout.setAnimation(hideAction);
			loadingImage.clearAnimation();
			loadingLayout.setVisibility(View.GONE);
			if (mapList == null) {
				MyToast.showToast(AssembleActivity.this, 1000, "请求失败，请刷新重试...");
			} else if (!mapList.isEmpty()) {
				// 计算距离并进行排序
				Double[] distances = new Double[mapList.size()];
				for (int i = 0; i < mapList.size(); i++) {
					Double distance = getDistance(
							Double.parseDouble(mapList.get(i).get("ADRLat").toString()),
							Double.parseDouble(mapList.get(i).get("ADRLng").toString()),
							myLatlng.latitude, myLatlng.longitude);
					mapList.get(i).put("Distance", distance);
					distances[i] = distance;
				}
				HeapSort hs = new HeapSort();
				hs.sort(distances);
				List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
				for(Map<String, Object> map : mapList){
					tempList.add(map);
				}
				mapList.clear();
				for(int i = 0; i < distances.length; i++){
					int k = 0;
					for(Map<String, Object> map : tempList){
						if(Double.parseDouble(map.get("Distance").toString()) == distances[i]){
							mapList.add(map);
							tempList.remove(k); 
							break;
						}
						k++;
					}
				}
				// 将标志放置到地图上
				Iterator<Map<String, Object>> iter = mapList.iterator();
				markers.clear();
				while (iter.hasNext()) {
					Map<String, Object> item = iter.next();
					BitmapDescriptor mapHead = BitmapDescriptorFactory
							.fromResource(R.drawable.assemble);
					// The casts require ADRLat and ADRLng to be stored as Double objects, whereas
					// the distance loop above accepts any value whose text parses as a number.
					double lat = (double) item.get("ADRLat"); // 纬度
					double lng = (double) item.get("ADRLng"); // 经度
					LatLng latlng = new LatLng(lat, lng);
					OverlayOptions oo = new MarkerOptions().icon(mapHead).position(latlng);
					markers.add((Marker) bdMap.addOverlay(oo));
				}
				// 调用函数设置Tag
				setMarkerTag(markers);
			} else {
				MyToast.showToast(
						AssembleActivity.this,
						1000,
						"亲！附近暂时无集结令哦\n您可创建集结令\n分享给大家哦...");
			}
		}
	}

	//内部类，用于上传新的集结令信息
	private class UploadAssemble extends AsyncTask<Object, Object, Object> {
		/**
		 * Results are kept in fields so that onPostExecute can read them. The empty defaults are
		 * sent if no reverse geocode has succeeded yet.
		 */
		boolean success = false;
		String province = "";
		String city = "";
		String district = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.show();
		}
		@Override
		protected Object doInBackground(Object... params) {
			HttpManager hm = myApp.getHttpManager();
			if(addrCom != null){
				province = addrCom.province;
				city = addrCom.city;
				district = addrCom.district;
			}
			// Spaces are stripped from the title and address before upload, while the time text is
			// sent as entered.
			success = hm.uploadAssemble(
					assembleTitle.getText().toString().replace(" ", ""),
					clickMarker.getPosition().latitude,
					clickMarker.getPosition().longitude,
					assembleAddress.getText().toString().replace(" ", ""),
					province, city, district, "1", assembleTime.getText()
							.toString(), "0", 0, 100);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			// On success the form becomes read-only and the map is cleared down to a single marker
			// with the record icon at the flag's position.
			if (success) {
				MyToast.showToast(AssembleActivity.this, 1000, "您已成功创建集结令'"
						+ assembleTitle.getText().toString() + "'");
				setAssembleEditable(false);
				// 更新标志
				BitmapDescriptor flag = BitmapDescriptorFactory
						.fromResource(R.drawable.assemble);
				OverlayOptions oo = new MarkerOptions().icon(flag).position(
						clickMarker.getPosition());
				bdMap.clear();
				createMarker = (Marker)bdMap.addOverlay(oo);
			} else {
				MyToast.showToast(AssembleActivity.this, 1000, "提交请求失败，请重试...");
			}
		}
	}
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Shared by every lookup started on this screen, so each successful reply overwrites
		// addrCom and the address field. The address is shown as HTML with a red note that it
		// comes from network positioning and may be off.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			addrCom = result.getAddressDetail();
			address = result.getAddress();
			address = "<font>" + address
					+ "</font><font color= 'red'>(网络定位,有误差)</font>";
			assembleAddress.setText(Html.fromHtml(address));
		}
	}
}
