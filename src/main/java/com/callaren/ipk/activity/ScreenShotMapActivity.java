/*
 * Draws a finished game route on a Baidu map and saves a snapshot of it for sharing. onCreate
 * initialises the map SDK before inflating the layout that holds the MapView; init then reads the
 * route points from myApp, marks the first and last point, draws the route in green and centres on
 * the midpoint of start and end. Buttons zoom, toggle satellite view and recentre, and Confirm
 * writes the snapshot as a PNG on external storage, then forwards score, best score and distance
 * extras to ShareWXorQQActivity.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ScreenShotMapActivity extends Activity {

	private MapView mapView;
	private BaiduMap bdMap;
	private float zoom;
	private LatLng centerStartAndEnd;
	private double latLengths = 0.0016;
	private double lngLengths = 0.00125;
	private List<LatLng> points;
	private MapStatusUpdate u;
	private MyApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		myApp = (MyApplication) this.getApplication();
		// The Baidu map SDK must be initialised before a layout containing a MapView is inflated.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_screenshot_map);
		if(myApp.getCurrentUser() == null){
			finish();
		}else{
			init();
		}
	}

	public void init() {
	
		// At least one point is needed, since the first and last points are read; with a single
		// point both markers share one spot and no line is drawn.
		points = myApp.getGamePoints();
		mapView = (MapView)findViewById(R.id.screenShot_mapView);
		bdMap = mapView.getMap();
		mapView.showZoomControls(false);
		// Zoom is bounded to levels 11 to 19 and starts at 16.
		bdMap.setMaxAndMinZoomLevel(19f, 11f);
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(16f);
		bdMap.setMapStatus(u);
		
	    BitmapDescriptor bdBegin = BitmapDescriptorFactory.fromResource(R.drawable.start_point);
	    BitmapDescriptor bdEnd = BitmapDescriptorFactory.fromResource(R.drawable.end_point);
	    
	    OverlayOptions startOO = new MarkerOptions().icon(bdBegin).position(points.get(0)); 
	    bdMap.addOverlay(startOO);
	    OverlayOptions endOO = new MarkerOptions().icon(bdEnd).position(points.get(points.size()-1)); 
	    bdMap.addOverlay(endOO);
	   
	    
		// Each consecutive pair is drawn as its own two-point segment, so n points give n-1
		// polylines.
		for (int i = 0; i <points.size()-1 ; i++) {
			List<LatLng> twoPoints = new ArrayList<LatLng>();
			twoPoints.add(points.get(i));
			twoPoints.add(points.get(i+1));
		    OverlayOptions oo = new PolylineOptions().width(6).color(getResources().getColor(R.color.green)).points(twoPoints);
		    bdMap.addOverlay(oo);
		}
		// The centre is the mean of the start and end coordinates only, not of the whole route:
		// start (30.000, 120.000) and end (30.002, 120.004) centre on (30.001, 120.002).
		centerStartAndEnd = new LatLng((points.get(0).latitude + points.get(points.size()-1).latitude)/2,(points.get(0).longitude + points.get(points.size()-1).longitude)/2);
		u = MapStatusUpdateFactory.newLatLng(centerStartAndEnd);
		bdMap.animateMapStatus(u);
		
	}	
	
	/**
	 * Zooms in one level only while below the maximum of 19 set in init.
	 */
	public void ZoomIn(View v){
		zoom = bdMap.getMapStatus().zoom;
		if(zoom < 19){
			u = MapStatusUpdateFactory.zoomIn();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}
	}
	
	/**
	 * Returns the distance in metres that Location.distanceBetween writes into results[0] as a
	 * float.
	 */
	public double getDistance(double lat1, double lon1, double lat2, double lon2) {  
		float[] results = new float[1];
		android.location.Location.distanceBetween(lat1,  lon1,lat2,lon2, results);
		return  results[0];
	   }
	
	/**
	 * Toggles between normal and satellite map types, and the button's background shows the
	 * current state.
	 */
	public void stateliteMap(View v){
		int mapType = bdMap.getMapType();
		if(mapType == BaiduMap.MAP_TYPE_NORMAL){
			bdMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
			v.setBackgroundResource(R.drawable.statellite_press);
		}else{
			bdMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
			v.setBackgroundResource(R.drawable.statellite);
		}
	}
	
	public void ZoomOut(View v){
		zoom = bdMap.getMapStatus().zoom;
		// The minimum of 11 set in init limits how far the map zooms out.
		if(zoom > 3){
			u = MapStatusUpdateFactory.zoomOut();
			bdMap.animateMapStatus(u);
			zoom = bdMap.getMapStatus().zoom;
		}
	}
	/**
	 * Recentres on the start-end midpoint computed in init.
	 */
	public void btnLocate(View v) {
		
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(centerStartAndEnd);
		bdMap.animateMapStatus(u);
	}
	
	/**
	 * The snapshot is taken asynchronously, so saving the file and opening the share screen both
	 * happen inside the callback.
	 */
	public void Confirm(View v){
		
		BaiduMap.SnapshotReadyCallback callback = new BaiduMap.SnapshotReadyCallback() {
			
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				// The same path is used each time, so every capture overwrites the previous image.
				File file = new File(Environment.getExternalStorageDirectory() + "/qmpb/Screenshot/gameRoute.png");
				file.getParentFile().mkdirs();
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // If compression fails the method returns with no toast or share screen; the
                    // finally block still closes the stream.
                    if (snapshot.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                            out.flush();
                            out.close();
                    } else {
                            return;
                    }
                    MyToast.showToast(ScreenShotMapActivity.this, 1000, "截图成功!");
                    Intent it = new Intent(ScreenShotMapActivity.this,ShareWXorQQActivity.class);
                    Bundle bundle = new Bundle();
            		// The extras come from this activity's own intent; distance is read as an int
            		// and stored as a double.
            		bundle.putInt("score", getIntent().getExtras().getInt("score"));
            		bundle.putInt("bestScore", getIntent().getExtras().getInt("bestScore"));
            		bundle.putDouble("distance", getIntent().getExtras().getInt("distance"));
            		it.putExtras(bundle);
        			startActivity(it);
                    
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        try {
                                if (out != null) out.close();
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }
				
			}
		};
		bdMap.snapshot(callback );
	}
	public void btnBack(View v){
		finish();
	}
	
}
