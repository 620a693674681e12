/*
 * Shows a map with the device's live position and the marker points of one nearby playing field,
 * and lets the user pick that field. On create it starts a Baidu location client, but only when a
 * network is up. The first fix that yields a city, either directly or through reverse geocoding,
 * calls getLocation. getLocation either downloads nearby fields into the local Fields table
 * through LoadFieldsAsyncTask, or reuses cached rows and goes straight to PointsTask. PointsTask
 * reads the Fields row keyed by ID, takes its points from the Points table or the network, draws
 * them and puts them on MyApplication. The tasks, the listener and the button handlers share ID,
 * FieldID, FieldName, distance, points, city, latlng and the dialog pd.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.callaren.ipk.DBFieldsHelper;
import com.callaren.ipk.DBPointsHelper;
import com.callaren.ipk.FieldsApapter;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.model.Field;
import com.callaren.ipk.model.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Also receives the reverse-geocoding results used to learn the city when a location fix carries
 * none.
 */
public class FieldListActivity extends Activity implements OnGetGeoCoderResultListener{

	MyApplication myApp;
	AlertDialog myDialog;
	private Animation anim;

	Field field=null;
	/**
	 * Key of the Fields row that PointsTask loads; set to 1 by RefreshFields and getLocation, and
	 * to the "ID" extra returned by SelectFieldsActivity.
	 */
	Integer ID=1;
	
	private FieldsApapter adapter;
	private List<Map<String, Object>> list;

	private LoadFieldsAsyncTask fieldTask;
	/**
	 * The instance is replaced several times (LoadingDialog, ProgressDialog.show, a new
	 * LoadingDialog in getLocation); tasks show and dismiss whichever one is current.
	 */
	private  ProgressDialog pd;

	private DBFieldsHelper dbHelper;
	final int RIGHT = 0;
	final int LEFT = 1;
	private MapView mapView;
	private BaiduMap bdMap;
	private MapStatusUpdate u;
	private float zoom;
	@SuppressWarnings("deprecation")
	private LocationClient client;
	private LatLng latlng;
	private MyBDLocationListener listener;
	float radius = 0;
	String FieldName=null;
	/**
	 * Metres shown after FieldName; first taken from the Distance2LonLat column, then recomputed
	 * from every fix once showDistanceChange is true.
	 */
	int distance = 0;
	Integer index = -1;
	String city = null;
	private GeoCoder geoCoder;
	private GeoCoder mSearch;
	private DBPointsHelper PointsHelper;
	private TextView fieldNameAndDistance;
	/**
	 * True until getLocation runs, so the listener starts loading fields only once; separate from
	 * firstLocate, which only controls centering the map.
	 */
	boolean isFirstLocate = true;
	/**
	 * Becomes true once showMapFields stores a field point in slot 1, which lets the listener
	 * compute distance without reading a null slot.
	 */
	boolean showDistanceChange = false;
	/**
	 * Null until PointsTask finds a Fields row; btnChooseHandle refuses to continue while it is
	 * null.
	 */
	private Integer FieldID = null;

	/**
	 * Two slots: index 0 holds the latest fix and index 1 the first point of the shown field;
	 * FieldLocate alternates between them.
	 */
	private List<LatLng> locateAndFields;
	private boolean YP;
	private boolean autoRout;
	/**
	 * Slot of locateAndFields that FieldLocate centers on next.
	 */
	private int locate = 0;

	private PointsTask pointTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, which inflates the MapView from the layout.
		SDKInitializer.initialize(this);
		myApp = (MyApplication)getApplicationContext();
		this.setContentView(R.layout.activity_field_list);

		// Without a logged-in user the screen closes at once.
		if(myApp.getCurrentUser() == null){
			finish();
			return;
		}else{
			YP = getIntent().getBooleanExtra("YP",false);
			autoRout = getIntent().getBooleanExtra("autoRout",false);
			if(autoRout){
				MyToast.showToast(this, 1000, "自动生成路线最多只会取到场地的30个点标哦");
			}
			PointsHelper = new DBPointsHelper(FieldListActivity.this);
			pd = new LoadingDialog(this);

			locateAndFields = new ArrayList<LatLng>();
			// latlng is still null here, so both slots hold null until the first fix and the first
			// drawn point fill them.
			locateAndFields.add(latlng);
			locateAndFields.add(latlng);
			
			fieldNameAndDistance = (TextView)findViewById(R.id.fieldNameAndDistance);
			// 获取地图控件引用
			mapView = (MapView)findViewById(R.id.field_mapView);
			bdMap = mapView.getMap();
			mapView.showZoomControls(false);
			// These limits match the 19 and 11 bounds checked in ZoomIn and ZoomOut.
			bdMap.setMaxAndMinZoomLevel(19, 11);
			MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(17);
			bdMap.setMapStatus(u);
			bdMap.setMyLocationEnabled(true);

			mSearch = GeoCoder.newInstance();
			mSearch.setOnGetGeoCodeResultListener(this);

			adapter = new FieldsApapter(this);
			list = new ArrayList<Map<String, Object>>();

			anim = new RotateAnimation(0f, 360f, 
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(800);
			// Without a network no location client is created, so no field loading can ever start;
			// the screen closes instead.
			if(isNetworkConnected()){
				client = new LocationClient(this);
				listener = new MyBDLocationListener();
				client.registerLocationListener(listener);
				LocationClientOption option = new LocationClientOption();
				option.setAddrType("all");
				option.setOpenGps(true);
				option.setCoorType("bd09ll");
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
				// Requests a fix about every 2000 ms, so onReceiveLocation keeps firing and the
				// distance label keeps updating.
				option.setScanSpan(2000);
				client.setLocOption(option);
				client.start();
				// Replaces the LoadingDialog with a cancelable one; cancelling it with the back
				// key stops locating and closes the screen.
				pd = ProgressDialog.show(this, null, "正在定位中...若长时间无法定位可点击'返回键'回主页再重试", true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pd.dismiss();
						client.stop();
						finish();
					}
				});
				pd.setCanceledOnTouchOutside(false);
			}else{
				MyToast.showToast(this, 1000, "网络未连接，无法进入场地界面...");
				finish();
			}
		}
	}
	public void ZoomIn(View v){
		zoom = bdMap.getMapStatus().zoom;
		if (zoom < 19) {
			u = MapStatusUpdateFactory.zoomIn();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}
	}

	public void ZoomOut(View v){
		zoom = bdMap.getMapStatus().zoom;
		if (zoom > 11) {
			u = MapStatusUpdateFactory.zoomOut();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mapView != null){
			mapView.onDestroy();
		}
		if(pd != null && pd.isShowing()){
			pd.cancel();
		}
		if(client != null && client.isStarted()){
			client.stop();
		}
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null ? networkInfo.isAvailable() : false;
	}
	/**
	 * Requires a non-empty list, because it reads points.get(0); callers only pass lists that have
	 * been checked for emptiness. It clears old overlays, adds one marker per point, stores the
	 * first point in slot 1 and centers the map on that point.
	 */
	public void showMapFields(List<Point> points){
		if(bdMap != null) bdMap.clear();
		// Shows the distance read from the database until the next fix recomputes it.
		fieldNameAndDistance.setText(FieldName+"("+distance+"m)");
		for(int i = 0;i<points.size();i++){
			BitmapDescriptor bm = BitmapDescriptorFactory.fromResource(R.drawable.map_point);
			OverlayOptions oo = new MarkerOptions().icon(bm).position(new LatLng(points.get(i).getLat(),points.get(i).getLng()));
			bdMap.addOverlay(oo);
			if(i == 0){
				locateAndFields.set(1, new LatLng(points.get(i).getLat(),points.get(i).getLng()));
				showDistanceChange = true;
			}
		}
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(points.get(0).getLat(),points.get(0).getLng()));
		bdMap.animateMapStatus(u);
	}

	/**
	 * Does nothing until a city is known. The 800 ms delay matches the spin animation before the
	 * field list reloads, and ID is reset so the first row is shown again.
	 */
	public void RefreshFields(View v){
		this.findViewById(R.id.fields_refresh).startAnimation(anim);
		if(city!=null && !city.equals("")){
			ID=1;
			new Handler().postDelayed(new Runnable(){  
				@Override  
				public void run() {  
					new LoadFieldsAsyncTask().execute();
				}  
			}, 800);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one SelectFields uses; the picker returns the chosen row's "ID",
		// and that row's points are then loaded.
		if(requestCode == 1 && data != null){
			ID = data.getExtras().getInt("ID");
			pd.show();
			new PointsTask().execute();
		}
	}

	public void btnBackHandle(View v){
		finish();
	}

	public void btnChooseHandle(View v){
		if(FieldID != null){
			gotoGame(FieldID);
		}else{
			MyToast.showToast(this, 2000, "当前没有场地可以选择...");
		}
	}
	/**
	 * Publishes the field through MyApplication rather than through intent extras. It then opens
	 * the YP screen, returns result code 1 when autoRout is set, or opens JoinActivity otherwise.
	 */
	private void gotoGame(Integer FieldID){
		Field field = new Field();
		field.setFieldId(FieldID);
		myApp.setField(field);
		if(YP){
			Intent it = new Intent(FieldListActivity.this,YuePaoActivity.class);
			it.putExtra("Types", 2);
			startActivity(it);
		}else if(autoRout){
			Intent intent = new Intent(this,CreateHuntRouteActivity.class);
			setResult(1,intent);
			
			finish();
		}else{
			Intent it = new Intent(FieldListActivity.this,JoinActivity.class);
			startActivity(it);
		}
		finish();
	}
	public void SelectFields(View v){

		Intent intent = new Intent(this,SelectFieldsActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * onPreExecute empties the Fields table on the UI thread. doInBackground fetches the fields
	 * near latlng in city, inserts each one and feeds it to the adapter. onPostExecute chooses
	 * between a retry dialog, a toast and PointsTask.
	 */
	public class LoadFieldsAsyncTask extends AsyncTask<Object, Map<String, Object>,Object>{
		
		SQLiteDatabase db;

		protected void onPreExecute() {
			if(pd != null && pd.isShowing()){
				pd.dismiss();
			}
			pd.show();

			dbHelper = new DBFieldsHelper(FieldListActivity.this);
			db = dbHelper.getWritableDatabase();
			String sql = "delete from Fields";
			db.execSQL(sql);
			db = dbHelper.getWritableDatabase();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			HttpManager hm = myApp.getHttpManager();
			// Stored on the activity so onPostExecute can tell a failed request (null) from no
			// fields (empty).
			list = hm.getLatLngFields(city,latlng);
			if (list != null && !list.isEmpty()) {
				for (Map<String, Object> map : list) {
					ContentValues cv = new ContentValues();
					// Every key read below must be present with a non-null value, otherwise
					// toString throws inside the background thread.
					cv.put("ID",map.get("ID").toString());
					cv.put("FieldID",map.get("FieldId").toString());
					cv.put("FieldVersion",map.get("FieldVersion").toString());
					cv.put("FieldName",map.get("FieldName").toString());
					cv.put("Lat",map.get("Lat").toString());
					cv.put("Lng",map.get("Lng").toString());
					cv.put("City",map.get("City").toString());
					cv.put("Distance2LonLat",map.get("Distance2LonLat").toString());
					db.insert("Fields",null,cv);
					// Hands each row to onProgressUpdate on the UI thread, so the adapter grows
					// while inserts continue.
					publishProgress(map);
				}
			}else{
				return null;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Map<String, Object>... values) {
			for (Map<String, Object> map : values) {
				adapter.addItem(map);
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if(list == null){
				pd.dismiss();
				myDialog = new AlertDialog.Builder(FieldListActivity.this).create();
				myDialog.show();
				myDialog.setCanceledOnTouchOutside(false);
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				TextView msg = (TextView)myDialog.getWindow().findViewById(R.id.myDialogMsg);
				msg.setText("获取场地数据失败...");
				myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
						// Retries with a new task, since an AsyncTask instance can execute only
						// once.
						new LoadFieldsAsyncTask().execute();
					}
				});
			}else if(list.isEmpty()){
				pd.dismiss();
				MyToast.showToast(FieldListActivity.this, 2000, "可能无附近场地，或者暂时无法获取场地数据!");
			}else{
				// Loads points for the current ID, which callers set to 1 before this task runs.
				new PointsTask().execute();
			}
		}
	}

	/**
	 * Shared by PointsTask and FieldLocate; null means the network fetch failed, and an empty list
	 * means there was no row or no points.
	 */
	List<Point> points = null;
	public class PointsTask extends AsyncTask<Object, Integer,Object>{
		private String FieldVersion = null;
		@Override
		protected void onPreExecute() {
			points = new ArrayList<Point>();
			super.onPreExecute();
			if(!pd.isShowing()){
				pd.show();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			dbHelper = new DBFieldsHelper(FieldListActivity.this);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select FieldName,FieldID,FieldVersion,Distance2LonLat from Fields where ID="+ID;
			Cursor cursor = db.rawQuery(sql, null);
			// If no row has this ID, points stays empty and onPostExecute shows the no-data toast.
			if(cursor.moveToFirst()){
				FieldVersion = cursor.getString(cursor.getColumnIndex("FieldVersion"));
				FieldName = cursor.getString(cursor.getColumnIndex("FieldName"));
				FieldID = Integer.parseInt(cursor .getString(cursor.getColumnIndex("FieldID")));
				// The distance is stored as text and truncated to whole metres, for example
				// "123.7" becomes 123.
				distance = (int) Float.parseFloat((cursor.getString(cursor.getColumnIndex("Distance2LonLat"))));
				HttpManager hm = myApp.getHttpManager();
				points = new ArrayList<Point>();
				cursor.close();
				db.close();
				db = PointsHelper.getWritableDatabase();
				cursor = db.rawQuery("select FieldVersion,PointNo,Lat,Lng from Points"
						+" where FieldID="+String.valueOf(FieldID),null);
				// Only the first cached row's FieldVersion is compared with the version in the
				// Fields row; on a match all cached rows are used, otherwise the points are
				// fetched again.
				if (cursor.moveToFirst() && cursor.getString(0).equals(FieldVersion)){
					 /**
					  * 本地点标版本一致，直接从数据库中取点
					  */
					do{
						Point point = new Point();
						point.setPointNo(cursor.getString(1));
						point.setLat(Double.parseDouble(cursor.getString(2)));
						point.setLng(Double.parseDouble(cursor.getString(3)));
						points.add(point);
					}while(cursor.moveToNext());
				}else{
					/**
					 * 需要从网络上获取场地点标时
					 */
					points = hm.getPoints(FieldID);
					if(points != null && !points.isEmpty()){
						/**
						 * 获取到点标数据，需要保存
						 */
						db.delete("Points", "FieldID=?", new String[]{String.valueOf(FieldID)});
						for (Point point : points) {
							 ContentValues cv = new ContentValues();
							cv.put("FieldID",point.getFieldId());
							cv.put("FieldVersion",FieldVersion);
							cv.put("FieldName",FieldName);
							cv.put("PointId",point.getPointId());
							cv.put("PointNo",point.getPointNo());
							cv.put("Lat",point.getLat().toString());
							cv.put("Lng",point.getLng().toString());
							db.insert("Points",null,cv);
						}
					}
				}
			}
			// Closes the Points cursor and database when a row was found, otherwise the Fields
			// ones.
			cursor.close();
			db.close();
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();
			// The retry button below also reshows pd, because pd was dismissed just above.
			if(points == null){
				myDialog = new AlertDialog.Builder(FieldListActivity.this).create();
				myDialog.show();
				myDialog.setCanceledOnTouchOutside(false);
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				TextView tv = (TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg);
				tv.setText("获取场地点标失败...");
				myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
						new PointsTask().execute();
						pd.show();
					}
				});
			}else if(points.isEmpty()){
				MyToast.showToast(FieldListActivity.this, 1, "暂时无附近场地点标数据，您可以尝试查看其它场地...");
			}else{
				showMapFields(points);
				// All markers are drawn, but only the first 30 points are kept for route
				// generation: with 45 points, indices 44 down to 30 are removed, leaving 0 to 29.
				// Removing from the end keeps the remaining indices stable.
				if(autoRout && points.size() > 30){
					for(int i = points.size() - 1;i >= 30;i--){
						points.remove(i);
					}
				}
				// Hands the points and the field to the next screen through MyApplication.
				myApp.setPoints(points);
				
				Field field = new Field();
				field.setFieldId(FieldID);
				myApp.setField(field);
			}
		}
	}
	/**
	 * Every fix refreshes latlng, radius and city. Until getLocation has run, a fix with a city
	 * triggers it directly, while a fix without one starts a new reverse geocode, repeated on each
	 * fix until one succeeds.
	 */
	private class MyBDLocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			if(location == null){
			}else{
				latlng=new LatLng(location.getLatitude(),location.getLongitude());
				radius=location.getRadius();
				city = location.getCity();
				if(isFirstLocate && city!=null){
					getLocation();
				}else if(isFirstLocate && city==null){
					mSearch =GeoCoder.newInstance();
					mSearch.setOnGetGeoCodeResultListener(FieldListActivity.this);
					mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latlng));
				}
				// Slot 0 always follows the newest fix.
				locateAndFields.set(0, latlng);
				MyLocationData locationData = new MyLocationData.Builder().accuracy(radius)
						.latitude(location.getLatitude()).longitude(location.getLongitude()).build();
				bdMap.setMyLocationData(locationData);
				// Centers on the user only for the first fix, so later fixes do not pull the map
				// away from a shown field.
				if(firstLocate){
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude()));
					bdMap.animateMapStatus(u);
					firstLocate = false;
				}
				// Replaces the stored distance with the live distance to the field's first point.
				if(showDistanceChange){
					distance = (int) getDistance(location.getLatitude(), location.getLongitude(), locateAndFields.get(1).latitude, locateAndFields.get(1).longitude);
					fieldNameAndDistance.setText(FieldName+"("+distance+"m)");
				}
			}
		}
	}

	private boolean firstLocate = true;

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
	}
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A failed or empty result is ignored; the next fix, about 2 s later, starts another
		// reverse geocode because isFirstLocate is still true.
		if(result == null || result.error != SearchResult.ERRORNO.NO_ERROR){
		}else{
			city = result.getAddressDetail().city;
			getLocation();
		}
	}
	/**
	 * Returns the metres that Location.distanceBetween writes into results[0].
	 */
	public double getDistance(double lat1,double lon1, double lat2, double lon2)
	{
		float[] results = new float[1];
		Location.distanceBetween(lat1,lon1,lat2,lon2,results);
		return results[0];
	}


	/**
	 * With more than one point, it alternates between the user (slot 0) and the field's first
	 * point (slot 1). Otherwise it centers on the latest fix, including when exactly one point is
	 * shown.
	 */
	public void FieldLocate(View v){
		if(points != null && points.size()>1){
			if(locate == 0){
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(locateAndFields.get(locate));
				bdMap.animateMapStatus(u);
				locate = 1;
			}else{
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(locateAndFields.get(locate));
				bdMap.animateMapStatus(u);
				locate = 0;
			}
		}else{
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latlng);
			bdMap.animateMapStatus(u);
		}
	}
	/**
	 * Clearing isFirstLocate first stops the listener from calling this again. It loads fields
	 * from the network when the app marks this as the first load or the Fields table is empty;
	 * otherwise it shows row 1 from the cache. Any still-running task of the same kind is
	 * cancelled before the new one starts.
	 */
	public void getLocation(){
		isFirstLocate = false;
		pd.dismiss();
		// Replaces the cancelable locating dialog with a LoadingDialog that the tasks show while
		// loading.
		pd = new LoadingDialog(this);
		dbHelper = new DBFieldsHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("Select * from Fields", null);
		if(myApp.isFirstFields() || !cursor.moveToFirst()){
			if(fieldTask != null && fieldTask.getStatus() == AsyncTask.Status.RUNNING){
				fieldTask.cancel(true);
			}
			fieldTask = new LoadFieldsAsyncTask();
			fieldTask.execute();
			myApp.setFirstFields(false);
		}else{
			ID=1;
			if(pointTask != null && pointTask.getStatus() == AsyncTask.Status.RUNNING){
				pointTask.cancel(true);
			}
			pointTask = new PointsTask();
			pointTask.execute();
		}
		cursor.close();
		db.close();
	}
}
