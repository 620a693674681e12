/*
 * Lets the user pick a point on a Baidu map and returns its latitude and longitude to the calling
 * activity. onCreate centres the map on the application's stored position. Map taps, POI taps and
 * taps on the my-location dot all go through MyMapClick, which keeps at most one draggable marker
 * in the shared marker field. The confirm button reads that marker's current position, so a
 * dragged marker reports where it was dropped. btnLocate recentres the map and leaves the marker
 * alone.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;

/**
 * 选择集结点位置地图页
 */
public class AssembleSelectCoordinateActivity extends Activity {

    private MyApplication myApp;// 全局变量
    private MapView mapView;// 声明百度地图对象
    private BaiduMap bdMap;// 声明百度地图
    /**
     * Null until the first map tap; the confirm handler treats null as "no point chosen yet".
     */
    private Marker marker = null;
    private Button confirm;// 确认定位按钮
    private Button back;// 返回
    private UiSettings ui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
        setContentView(R.layout.activity_assemble_map_select_coordinate);
        // 如果定位失败，返回主页面
        if (myApp.getLocation() == null) {
            // Closing here happens before any view is looked up, so every view and map field stays
            // null for this instance.
            finish();
        } else {
            confirm = (Button) findViewById(R.id.assemble_selectCoordinate_confirm);
            back = (Button) findViewById(R.id.assemble_selectCoordinate_back);
            TouchAnimation.setOnTouchAnim(confirm, 200);
            TouchAnimation.setOnTouchAnim(back, 200);
            // 初始化地图
            mapView = (MapView) findViewById(R.id.assemble_selectCoordinate_map);
            bdMap = mapView.getMap();
            mapView.showZoomControls(false);// 去掉百度地图放大缩小按钮
            // Restricts zoom to levels 11 to 19; the 18 applied next lies inside that range.
            bdMap.setMaxAndMinZoomLevel(19, 11);// 最大放大级别19，最小级别11
            // 设置地图级别
            MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18.0f);
            bdMap.setMapStatus(u);// 修改地图级别
            // 显示我当前的位置并允许定位
            bdMap.setMyLocationEnabled(true);

            ui = bdMap.getUiSettings();
            ui.setCompassEnabled(true);// 设置指南针
            ui.setOverlookingGesturesEnabled(false);// 俯视操作关闭

            // Feeds the stored coordinates to the my-location layer so the user's dot appears even
            // though this screen starts no locating of its own.
            MyLocationData locationDation = new MyLocationData.Builder()
                    .latitude(myApp.getLatLng().latitude)
                    .longitude(myApp.getLatLng().longitude).build();
            // 定位数据的设置
            bdMap.setMyLocationData(locationDation);
            // 更新地图状态，将地图中心点设为我们的位置
            u = MapStatusUpdateFactory.newLatLng((myApp.getLatLng()));
            // 设置动画
            bdMap.animateMapStatus(u);

            bdMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
                @Override
                public boolean onMyLocationClick() {
                    // Tapping the my-location dot places the marker exactly on the stored
                    // position.
                    MyMapClick(myApp.getLatLng());
                    return false;
                }
            });

            bdMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

                @Override
                public boolean onMapPoiClick(MapPoi arg0) {
                    // A POI tap drops the marker on the POI's own position rather than the raw
                    // touch point.
                    MyMapClick(arg0.getPosition());
                    return false;
                }

                @Override
                public void onMapClick(LatLng latlng) {
                    MyMapClick(latlng);
                }
            });

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (marker == null) {
                        MyToast.showToast(AssembleSelectCoordinateActivity.this,
                                1000, "请您点击地图选择地址哦，\n长按坐标可以拖动哦...");
                    } else {
                        // Position is read at confirm time, so a drag made after placement is
                        // included.
                        double lat = marker.getPosition().latitude;
                        double lng = marker.getPosition().longitude;
                        Intent intent = new Intent(
                                AssembleSelectCoordinateActivity.this,
                                AssembleCreateActivity.class);
                        intent.putExtra("Lat", lat);
                        intent.putExtra("Lng", lng);
                        // Returns result code 1 with double extras "Lat" and "Lng". setResult only
                        // delivers the Intent to the caller, so the AssembleCreateActivity class
                        // named in it opens nothing.
                        setResult(1, intent);
                        finish();
                    }
                }
            });
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Removing the old marker first keeps at most one marker on the map, so repeated taps move the
     * selection instead of adding points.
     */
    public void MyMapClick(LatLng latlng) {
        if (marker != null)
            marker.remove();
        BitmapDescriptor bd = BitmapDescriptorFactory
                .fromResource(R.drawable.assemble);
        OverlayOptions oo = new MarkerOptions().position(latlng).icon(bd);
        // addOverlay returns a general Overlay; the cast holds because the options built here are
        // MarkerOptions.
        marker = (Marker) bdMap.addOverlay(oo);
        // Dragging lets the user adjust the point after placing it, as the hint toast on confirm
        // describes.
        marker.setDraggable(true);
    }

    /**
     * 定位事件
     * 
     * @param v
     */
    public void btnLocate(View v) {
        // 更新地图状态，将地图中心点设为我们的位置
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(myApp.getLatLng());
        // 设置动画
        bdMap.animateMapStatus(u);
    }
}
