/*
 * Lets a user build a game's route as numbered checkpoints on a Baidu map, save it to the server,
 * and view or edit a route already saved there. Every change goes into the shared points list, and
 * drawPointsAndLines then rebuilds the whole map from it. Mode 1 is editing: the last flag can be
 * dragged, tapping a flag offers to delete it, and red rings mark where the next point may go.
 * Mode 2 is a read-only view. Server calls run in AsyncTasks that chain into one another: a delete
 * runs before a re-upload, the upload sends one point per task using currentUploadPoint as a
 * cursor, and a reload runs after. mapClick tells the two modes apart, and a Station of 2 or more
 * blocks editing and clearing.
 */
package com.callaren.ipk.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.GameUtil;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.Point;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CreateHuntRouteActivity extends FragmentActivity implements BaiduMap.OnMapClickListener {

	private BaiduMap bdMap;
	private LatLng myLatlng;
	private MapView mapView;
	/**
	 * Map update reused by the zoom buttons and by the re-centring done after points load.
	 */
	private MapStatusUpdate u;
	private float zoom;
	private MyApplication myApp;
	/**
	 * The route in order; index i is checkpoint number i+1. Drawing, taps, drags and uploads all
	 * read and write this list, and it briefly holds nulls while a server load places points by
	 * OrderId.
	 */
	private List<LatLng> points;
	/**
	 * Markers currently on the map, in the same order as points; every redraw rebuilds this list.
	 */
	private List<Marker> markers;
	private Button createOrNext, createOrNext1, back_btn_next;
	private LinearLayout editRouteLayout;
	/**
	 * Index of the next point to upload. It is reset to 0 after a full upload, after the delete
	 * that comes before a re-upload, and after a successful clear.
	 */
	private int currentUploadPoint = 0;
	/**
	 * True in edit mode, where map taps add points and the main button uploads. False after saved
	 * points load, where the main button sets routeSaved and closes the screen.
	 */
	private boolean mapClick = true;
	private UiSettings ui;
	private String GameId = null;
	private String GameName = null;
	private String GameType = null;
	private boolean getState = true;
	/**
	 * Comes from the intent and defaults to 1; a value of 2 or more locks editing and clearing.
	 */
	private int Station = 1;
	private boolean canCreateHuntRace = false;
	private AlertDialog myDialog;
	private LoadingDialog pd;
	private TextView distance, uploadAmount, GameNameText;
	/**
	 * Static flag set to 1 when the screen is left through the main button in view mode.
	 */
	static int routeSaved = 0;
	public static final String TAG = null;
	/**
	 * Caches of numbered flag icons: next_flag images for edit mode and flag images for view mode.
	 * Entry i shows the number i+1; the caches only grow and are recycled in onDestroy.
	 */
	private List<BitmapDescriptor> numberMarkers, numberMarkers2;
	List<Point> tempPoints = null;
	/**
	 * Result of the last server load: null means the request failed, and empty means no points are
	 * saved. A non-empty result makes the next upload delete the server's points first.
	 */
	List<Point> getPoints = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles every cached flag descriptor before the map view is destroyed, releasing their
		// bitmaps.
		if (numberMarkers != null && numberMarkers.size() > 0) {
			for (BitmapDescriptor bd : numberMarkers) {
				bd.recycle();
			}
		}
		if (numberMarkers2 != null && numberMarkers2.size() > 0) {
			for (BitmapDescriptor bd : numberMarkers2) {
				bd.recycle();
			}
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		// The map SDK has to be initialised before setContentView inflates the MapView in the
		// layout.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_create_hunt_route);
		// Without a logged-in user the screen closes before init, so no views or lists are set up.
		if (myApp.getCurrentUser() == null) {
			finish();
		} else {
			init();
		}
	}

	/**
	 * Reads the game extras, wires up the views, sets the map to zoom 16 at the stored location,
	 * registers for tap callbacks and then starts loading the saved points.
	 */
	public void init() {
		GameId = this.getIntent().getStringExtra("GameId");
		GameName = this.getIntent().getStringExtra("GameName");
		GameType = this.getIntent().getStringExtra("GameType");
		Station = this.getIntent().getIntExtra("Station",1);
		pd = new LoadingDialog(this);
		markers = new ArrayList<Marker>();
		points = new ArrayList<LatLng>();
		numberMarkers = new ArrayList<BitmapDescriptor>();
		numberMarkers2 = new ArrayList<BitmapDescriptor>();
		editRouteLayout = (LinearLayout) findViewById(R.id.editRouteLayout);
		GameNameText = (TextView) findViewById(R.id.createHuntRouteTitle);
		distance = (TextView) findViewById(R.id.hunt_route_distance);
		uploadAmount = (TextView) findViewById(R.id.hunt_route_uploadAmount);
		createOrNext = (Button) findViewById(R.id.createRouteOrNext);
		createOrNext1 = (Button) findViewById(R.id.createRouteOrNext1);
		back_btn_next = (Button) findViewById(R.id.back_btn_next);
		TouchAnimation.setOnTouchAnim(createOrNext, 200);
		TouchAnimation.setOnTouchAnim(createOrNext1, 200);
		TouchAnimation.setOnTouchAnim(back_btn_next, 200);
		GameNameText.setText(GameName + "(" + GameType + ")" + "路线");
		mapView = (MapView) findViewById(R.id.createHuntRouteMap);
		bdMap = mapView.getMap();
		myLatlng = myApp.getLatLng();
		mapView.showZoomControls(false);
		bdMap.setMaxAndMinZoomLevel(20, 11);
		// This local u shadows the field of the same name.
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(16);
		bdMap.setMapStatus(u);
		bdMap.setMyLocationEnabled(true);
		ui = bdMap.getUiSettings();
		ui.setCompassEnabled(true);
		ui.setOverlookingGesturesEnabled(false);
		// Shows the location stored in the application as "my location", then pans the map to it.
		MyLocationData location = new MyLocationData.Builder()
				.latitude(myLatlng.latitude).longitude(myLatlng.longitude)
				.build();
		bdMap.setMyLocationData(location);
		u = MapStatusUpdateFactory.newLatLng(myLatlng);
		bdMap.animateMapStatus(u);
		bdMap.setOnMapClickListener(this);
		// What this first load returns decides whether the screen opens in view mode or stays in
		// edit mode.
		new getGamePointsTask().execute();
	}

	public void btnLocate(View v) {
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(myLatlng);
		bdMap.animateMapStatus(u);
	}

	/**
	 * Zooms in one level only while the current level is below 19; the map's 11–20 limit set in
	 * init still applies.
	 */
	public void ZoomIn(View v) {
		zoom = bdMap.getMapStatus().zoom;
		if (zoom < 19) {
			u = MapStatusUpdateFactory.zoomIn();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}
	}

	/**
	 * Zooms out one level while the level is above 3; the map's own minimum of 11 still bounds the
	 * result.
	 */
	public void ZoomOut(View v) {
		zoom = bdMap.getMapStatus().zoom;
		if (zoom > 3) {
			u = MapStatusUpdateFactory.zoomOut();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}
	}

	/**
	 * Starts the delete-then-upload path; deletePointsTaskA starts the upload chain once the
	 * delete succeeds.
	 */
	public void addAnddelete() {
		new deletePointsTaskA().execute();
	}

	/**
	 * Main button. In view mode it finishes with routeSaved = 1. In edit mode it uploads when
	 * points remain past the cursor; otherwise it reloads from the server. For example, with 4
	 * points and the cursor at 0 it uploads, and with no points 0 < 0 fails, so it reloads.
	 */
	public void CreateRouteOrNext(View v) {
		if(Station >= 2)
		{
			MyToast.showToast(this, 1000, "当前已经不能编辑此比赛路线");
		}else
		{
			if (!mapClick) {
				CreateHuntRouteActivity.routeSaved = 1;
				this.finish();
			}else{
	
				if (currentUploadPoint < points.size()) {
					// A route loaded from the server is deleted there first, so the new upload
					// replaces it instead of adding to it.
					if(getPoints != null && !getPoints.isEmpty() && !getPoints.toString().equals("")){
						addAnddelete();
					}else{
						new upLoadPointTask().execute();
					}
					
				} else {
					new getGamePointsTask().execute();
				}
			}
		}
		
	}

	/**
	 * Switches to edit mode and redraws with the editable flags; nothing is sent to the server.
	 */
	public void EditRoute(View v) {
		if(Station >= 2)
		{
			MyToast.showToast(this, 1000, "当前已经不能编辑此比赛路线");
		}else
		{
			mapClick = true;
			drawPointsAndLines(1);
		}
	}

	/**
	 * Asks the server to delete every point of this game; the local route is reset only when
	 * deletePointsTask reports success.
	 */
	public void ClearHunRoute(View v) {
		if(Station >= 2)
		{
			MyToast.showToast(this, 1000, "当前已经不能清除此比赛路线");
		}else
		{
			new deletePointsTask().execute();
			canCreateHuntRace = false;
		}
	}

	// 绘制带数字的旗帜
	private Bitmap NumberFlag(Bitmap flag, int number) {
		Bitmap bg = Bitmap.createBitmap(flag.getWidth(), flag.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);
		int h = canvas.getHeight();
		int w = canvas.getWidth();
		canvas.drawBitmap(flag, 0, 0, null);
		Paint paint = new Paint();
		paint.setColor(Color.YELLOW);
		paint.setAntiAlias(true);
		if (number < 100) {
			paint.setTextSize(w / 2);
			float width = paint.measureText(number + "");
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			float fontHeight = fontMetrics.bottom - fontMetrics.top;
			float textBaseY = h - (h - fontHeight) / 2 - fontMetrics.bottom;
			canvas.drawText(number + "", (w / 2 - width / 2), textBaseY - h / 7,
					paint);
		} else {
			paint.setTextSize(w / 3);
			float width = paint.measureText(number + "");
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			float fontHeight = fontMetrics.bottom - fontMetrics.top;
			float textBaseY = h - (h - fontHeight) / 2 - fontMetrics.bottom;
			canvas.drawText(number + "", (w / 2 - width / 2), textBaseY - h / 8,
					paint);
		}
		canvas.save();
		canvas.restore();
		flag.recycle();
		return bg;
	}

	// 计算两点之间距离
	public double getDistance(double lat1, double lon1, double lat2, double lon2) {
		float[] results = new float[1]; // 存放计算的结果
		Location.distanceBetween(lat1, lon1, lat2, lon2, results); // 计算两个点之间距离，结果存放在results数组
		return results[0];
	}

	/**
	 * Clears every overlay and marker, then redraws the route from points. flagColor 1 gives the
	 * editable route with next_flag icons, and 2 gives the read-only route with flag icons.
	 */
	public void drawPointsAndLines(int flagColor) {
		bdMap.clear();
		markers.clear();
		if (points != null && !points.isEmpty()) {
			// Null entries are dropped only when there are two or more points, and points is
			// replaced by the filtered list.
			if (points.size() > 1) {
				List<LatLng> newPoints = new ArrayList<LatLng>();
				for (LatLng latlng : points) {
					if (latlng != null) {
						newPoints.add(latlng);
					}
				}
				points = newPoints;
				OverlayOptions oo = new PolylineOptions().width(4)
						.color(0xff0000ff).points(points);
				bdMap.addOverlay(oo);
			}
			if (flagColor == 1) {
				// Builds icons only for numbers not cached yet: with 3 cached and 5 points, the
				// loop runs for i = 0 and 1 and creates flags 4 and 5.
				if (numberMarkers.size() < points.size()) {
					int numberMarkersSize = numberMarkers.size();
					for (int i = 0; i < (points.size() - numberMarkersSize); i++) {
						InputStream is = getResources().openRawResource(
								R.drawable.next_flag);
						Bitmap numberBitmap = BitmapFactory.decodeStream(is);
						numberBitmap = NumberFlag(numberBitmap,
								(numberMarkersSize + i + 1));
						BitmapDescriptor flag = BitmapDescriptorFactory
								.fromBitmap(numberBitmap);
						numberMarkers.add(flag);
						numberBitmap.recycle();
					}
				}
			} else {
				if (numberMarkers2.size() < points.size()) {
					int numberMarkersSize = numberMarkers2.size();
					for (int i = 0; i < (points.size() - numberMarkersSize); i++) {
						InputStream is = getResources().openRawResource(
								R.drawable.flag);
						Bitmap numberBitmap = BitmapFactory.decodeStream(is);
						numberBitmap = NumberFlag(numberBitmap,
								(numberMarkersSize + i + 1));
						BitmapDescriptor flag = BitmapDescriptorFactory
								.fromBitmap(numberBitmap);
						numberMarkers2.add(flag);
						numberBitmap.recycle();
					}
				}
			}
			// Adds up the straight legs between consecutive points and rounds to whole metres. For
			// example, legs of 120.4 and 250.3 give 370.7, shown as "371m"; a single point shows
			// "0m".
			double totalDistance = 0;
			if (points != null && points.size() > 1) {
				for (int i = 0; i < points.size() - 1; i++) {
					totalDistance += getDistance(points.get(i).latitude,
							points.get(i).longitude, points.get(i + 1).latitude,
							points.get(i + 1).longitude);
				}
				totalDistance = Math.round(totalDistance);
			}
			distance.setText(((int) totalDistance) + "m");
			// View mode: markers cannot be dragged and marker taps are switched off.
			if (flagColor == 2) {
				for (int i = 0; i < points.size(); i++) {
					OverlayOptions oo = new MarkerOptions()
							.icon(numberMarkers2.get(i)).position(points.get(i));
					final Marker marker = (Marker) bdMap.addOverlay(oo);
					// The z-index equals the point's index; the drag listener reads it to know
					// which point moved.
					marker.setZIndex(i);
					marker.setDraggable(false);
					markers.add(marker);
					bdMap.setOnMarkerClickListener(null);
				}
			}
			if (flagColor == 1) {
				for (int i = 0; i < points.size(); i++) {
					OverlayOptions oo = new MarkerOptions()
							.icon(numberMarkers.get(i)).position(points.get(i));
					final Marker marker = (Marker) bdMap.addOverlay(oo);
					marker.setZIndex(i);
					markers.add(marker);
				}
				// Only the last point can be dragged. Rings of 300 m and 80 m around it show the
				// band where myMapClick accepts the next point.
				markers.get(markers.size() - 1).setDraggable(true);
				OverlayOptions bigCircle = new CircleOptions()
						.fillColor(Color.TRANSPARENT)
						.center(points.get(points.size() - 1))
						.stroke(new Stroke(3, 0xAACC0000)).radius(300);
				OverlayOptions smallCircle = new CircleOptions()
						.fillColor(Color.TRANSPARENT)
						.center(points.get(points.size() - 1))
						.stroke(new Stroke(3, 0xAACC0000)).radius(80);
				bdMap.addOverlay(bigCircle);
				bdMap.addOverlay(smallCircle);
				// 绑定Marker点标志的点击事件
				bdMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
					int markerNo = 1;

					@Override
					public boolean onMarkerClick(final Marker marker) {
						if (myDialog != null && myDialog.isShowing()) {
							myDialog.dismiss();
						}
						myDialog = new AlertDialog.Builder(
								CreateHuntRouteActivity.this).create();
						myDialog.show();
						myDialog.setCanceledOnTouchOutside(false);
						myDialog.getWindow().setContentView(
								R.layout.my_alertdialog);
						myDialog.getWindow().findViewById(R.id.myDialog2btn)
								.setVisibility(View.VISIBLE);
						myDialog.getWindow().findViewById(R.id.myDialog1btn)
								.setVisibility(View.INVISIBLE);
						TextView msg = (TextView) myDialog.getWindow()
								.findViewById(R.id.myDialogMsg);
						for (int i = 0; i < points.size(); i++) {
							if (marker.getPosition().latitude == points.get(i).latitude
									&& marker.getPosition().longitude == points
											.get(i).longitude) {
								markerNo = i;
								break;
							}
						}
						msg.setText("您确定要删除'" + (markerNo + 1) + "'号跑点?");
						myDialog.getWindow().findViewById(R.id.confirm)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										myDialog.dismiss();
										// Removing a point shifts later ones down, so the redraw
										// numbers them again from 1.
										points.remove(markerNo);
										drawPointsAndLines(1);
									}
								});
						myDialog.getWindow().findViewById(R.id.cancel)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										myDialog.dismiss();
									}
								});
						return false;
					}
				});
				// 监听Marker拖动
				bdMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
					int numberMarker;

					@Override
					public void onMarkerDrag(Marker marker) {
					}

					@Override
					public void onMarkerDragEnd(final Marker marker) {
						// With two or more markers, a drop needs confirmation and is allowed only
						// when it lies strictly between 80 m and 300 m from the second-to-last
						// marker. With one marker the point simply moves. Any other drop redraws
						// from the unchanged points, which puts the flag back, and shows a
						// warning.
						if (markers.size() > 1
								&& getDistance(
										marker.getPosition().latitude,
										marker.getPosition().longitude,
										markers.get(markers.size() - 2)
												.getPosition().latitude,
										markers.get(markers.size() - 2)
												.getPosition().longitude) < 300
								&& getDistance(
										marker.getPosition().latitude,
										marker.getPosition().longitude,
										markers.get(markers.size() - 2)
												.getPosition().latitude,
										markers.get(markers.size() - 2)
												.getPosition().longitude) > 80) {
							myDialog = new AlertDialog.Builder(
									CreateHuntRouteActivity.this).create();
							myDialog.show();
							myDialog.setCanceledOnTouchOutside(false);
							myDialog.getWindow().setContentView(
									R.layout.my_alertdialog);
							myDialog.getWindow()
									.findViewById(R.id.myDialog2btn)
									.setVisibility(View.VISIBLE);
							myDialog.getWindow()
									.findViewById(R.id.myDialog1btn)
									.setVisibility(View.INVISIBLE);
							((TextView) myDialog.getWindow().findViewById(
									R.id.myDialogMsg)).setText("您确定要移到此处吗?");
							myDialog.getWindow().findViewById(R.id.confirm)
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											myDialog.dismiss();
											// Writes the drop position into points at the index
											// recorded when the drag started.
											points.set(
													numberMarker,
													new LatLng(marker
															.getPosition().latitude,
															marker.getPosition().longitude));
											drawPointsAndLines(1);
										}
									});
							myDialog.getWindow().findViewById(R.id.cancel)
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											myDialog.dismiss();
											// Cancelling redraws from the unchanged points, which
											// moves the flag back to where it was.
											drawPointsAndLines(1);
										}
									});
						} else if (markers.size() == 1) {
							points.set(numberMarker, new LatLng(marker
									.getPosition().latitude, marker
									.getPosition().longitude));
							drawPointsAndLines(1);
						} else {
							drawPointsAndLines(1);
							MyToast.showToast(CreateHuntRouteActivity.this,
									1000, "新建跑点必须间于\n两红圈之间的位置!");
						}
					}

					@Override
					public void onMarkerDragStart(Marker marker) {
						// The z-index read on the next line sets numberMarker to the dragged
						// point's index.
						numberMarker = points.size();
						numberMarker = marker.getZIndex();
						// While dragging, blue 300 m and 80 m rings around the previous point show
						// where a drop is allowed; the next redraw removes them.
						if (points.size() > 1) {
							OverlayOptions bigCircle = new CircleOptions()
									.fillColor(Color.TRANSPARENT)
									.center(points.get(points.size() - 2))
									.stroke(new Stroke(3, 0xAA003399))
									.radius(300);
							OverlayOptions smallCircle = new CircleOptions()
									.fillColor(Color.TRANSPARENT)
									.center(points.get(points.size() - 2))
									.stroke(new Stroke(3, 0xAA003399))
									.radius(80);
							bdMap.addOverlay(bigCircle);
							bdMap.addOverlay(smallCircle);
						}
					}
				});
			}
		}
	}

	// 绘制新的点并记录
	public void myMapClick(LatLng latlng) {
		if (mapClick) {
			if (!markers.isEmpty()
					&& (getDistance(latlng.latitude, latlng.longitude,
							markers.get(markers.size() - 1).getPosition().latitude,
							markers.get(markers.size() - 1).getPosition().longitude) < 80 || getDistance(
							latlng.latitude, latlng.longitude, markers.get(
									markers.size() - 1).getPosition().latitude,
							markers.get(markers.size() - 1).getPosition().longitude) > 300)) {
				MyToast.showToast(CreateHuntRouteActivity.this, 1000,
						"新建跑点必须间于\n两红圈之间的位置!");
			} else {
				points.add(latlng);
				drawPointsAndLines(1);
			}
		}
	}

	@Override
	public void onMapClick(LatLng latlng) {
		myMapClick(latlng);
	}

	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		myMapClick(poi.getPosition());
		return false;
	}

	/**
	 * Both branches close the screen; the warning toast is shown only when markers is null.
	 */
	public void btnBack(View v) {
		if (markers == null) {
			MyToast.showToast(this, 1000, "路线没有设置完成将会无法比赛");
			this.finish();
		} else {
			this.finish();
		}
	}

	/**
	 * Loads the game's saved points into getPoints in the background and, if there are any, shows
	 * them in view mode.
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
			// A failed request shows a dialog whose button starts a fresh load task.
			if (getPoints == null) {
				myDialog = new AlertDialog.Builder(
						CreateHuntRouteActivity.this).create();
				myDialog.show();
				myDialog.setCanceledOnTouchOutside(false);
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				((TextView) myDialog.getWindow().findViewById(
						R.id.myDialogMsg)).setText("请求服务器失败，请重试...");
				myDialog.getWindow().findViewById(R.id.myDialog1btn)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								myDialog.dismiss();
								new getGamePointsTask().execute();
							}
						});
			} else {
				if (getPoints.isEmpty()) {
					MyToast.showToast(CreateHuntRouteActivity.this, 1000,
							"本次比赛并无点标信息，\n您可能未上传您所建的点标...");
				} else if (!getPoints.isEmpty()) {
					// Adds one null per loaded point so set(OrderId) can place points in any
					// order; an OrderId outside the list size throws. The nulls are appended after
					// any points already held. For example, a reload after uploading 3 points
					// gives 6 entries, and the 3 trailing nulls are removed by the next redraw.
					for (int i = 0; i < getPoints.size(); i++) {
						points.add(null);
					}
					for (int i = 0; i < getPoints.size(); i++) {
						Point point = getPoints.get(i);
						int OrderId = point.getOrderId();
						LatLng latlng = new LatLng(point.getLat(),
								point.getLng());
						points.set(OrderId, latlng);
					}
					mapClick = false;
					drawPointsAndLines(2);
					editRouteLayout.setVisibility(View.VISIBLE);
					// Centres the map on the value GameUtil.CenterLatLng returns for the first and
					// last points.
					LatLng center = GameUtil.CenterLatLng(points.get(0),
							points.get(points.size() - 1));
					u = MapStatusUpdateFactory.newLatLng(center);
					bdMap.animateMapStatus(u);
				}
			}
		}
	}

	/**
	 * Uploads the point at currentUploadPoint, with that index as its order, then starts another
	 * task for the next index until every point is sent. For 3 points this runs for 0, 1 and 2,
	 * showing counts 1, 2 and 3, then resets the cursor and reloads. A failure stops the chain and
	 * leaves the cursor on the failed point.
	 */
	public class upLoadPointTask extends AsyncTask<Void, Void, Void> {
		boolean Success;

		@Override
		protected void onPreExecute() {
			pd.show();
			Success = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager hm = myApp.getHttpManager();
			Success = hm.addGamePoint(GameId, currentUploadPoint,
					points.get(currentUploadPoint).latitude, points
							.get(currentUploadPoint).longitude);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!Success) {
				pd.dismiss();
				MyToast.showToast(CreateHuntRouteActivity.this, 1000,
						"上传中断，请重试...");
			} else if (Success && currentUploadPoint < points.size()) {
				currentUploadPoint++;
				uploadAmount.setText("已上传:" + currentUploadPoint);
				if (currentUploadPoint < points.size()) {
					new upLoadPointTask().execute();
				} else {
					pd.dismiss();
					MyToast.showToast(CreateHuntRouteActivity.this, 1000,
							"上传所有点标成功...");
					currentUploadPoint = 0;
					canCreateHuntRace = true;
					new getGamePointsTask().execute();
				}
			}
		}
	}

	/**
	 * Deletes the server's points before a re-upload. On success it redraws in edit mode and
	 * starts the upload chain from index 0.
	 */
	public class deletePointsTaskA extends AsyncTask<Void, Void, Void> {
		boolean Success;

		@Override
		protected void onPreExecute() {
			pd.show();
			Success = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager hm = myApp.getHttpManager();
			Success = hm.deleteGamePointsByGameId(GameId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (!Success) {
				Log.i(TAG, "ERROR");
				MyToast.showToast(CreateHuntRouteActivity.this, 1000,
						"上传中断，请重试...");
			} else {
				mapClick = true;
				currentUploadPoint = 0;
				drawPointsAndLines(1);
				new upLoadPointTask().execute();
			}
		}
	}

	/**
	 * Clears the route on the server and, only on success, resets the map, points, markers,
	 * distance and cursor; the cached flag icons are kept.
	 */
	public class deletePointsTask extends AsyncTask<Void, Void, Void> {
		boolean Success;

		@Override
		protected void onPreExecute() {
			pd.show();
			Success = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpManager hm = myApp.getHttpManager();
			Success = hm.deleteGamePointsByGameId(GameId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (!Success) {
				MyToast.showToast(CreateHuntRouteActivity.this, 1000, "清除失败,请重试");
			} else {
				mapClick = true;
				MyToast.showToast(CreateHuntRouteActivity.this, 1000, "清除成功!");
				bdMap.clear();
				// Fresh empty lists replace the old ones, so later taps start a new route.
				if (markers != null) {
					markers = null;
					markers = new ArrayList<Marker>();
				}
				if (points != null) {
					points = null;
					points = new ArrayList<LatLng>();
				}
				distance.setText("0m");
				currentUploadPoint = 0;
			}
		}
	}
}
