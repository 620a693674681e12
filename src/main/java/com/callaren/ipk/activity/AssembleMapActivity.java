/*
 * Shows a Baidu map centred on the user's stored location, with a marker for each assemble entry
 * found in a latitude/longitude box around a tracked centre point. A refresh can come from the
 * first call in init, from the refresh button, or from the map settling far enough from the last
 * centre. Each refresh clears the overlays and starts a SearchAssembleTask, which fetches the rows
 * through the application's HttpManager off the UI thread. When the task finishes, it hides the
 * loading banner, orders the rows by distance from the user and adds one marker per row.
 * centerLatlng and distanceLevel are shared state: the map listeners and marker clicks update
 * them, and the background query reads them to build its box.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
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
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.callaren.ipk.GameUtil;
import com.callaren.ipk.HeapSort;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AssembleMapActivity extends Activity implements OnGetGeoCoderResultListener {

    private MyApplication myApp;// 全局变量
    private MapView mapView;// 声明百度地图对象
    private BaiduMap bdMap;// 声明百度地图
    private LatLng myLatlng;
    private UiSettings ui;
    private MapStatusUpdate u;
    private float zoom;// 地图缩放大小
    private GeoCoder geo;
    private Button refresh;
    // 等待动画图片
    private ImageView loadingImage;

    // 查询到的集结令集合
    private List<Map<String, Object>> mapList = null;
    private List<Map<String, Object>> list = null;
    private Animation anim;// 旋转动画
    private TranslateAnimation tranAnim1;// 移动动画
    private TranslateAnimation tranAnim2;// 移动动画
    private AnimationSet animSet;// 动画集合

    // 刷新按钮动画
    private Animation rotateAnimation = new RotateAnimation(0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    private SearchAssembleTask mapTask;// 后台异步加载
    /**
     * Starts at 2^(19-14) = 32 to match the initial zoom of 14; each level zoomed out doubles it
     * (64 at zoom 13), and the search box built from it doubles in each direction.
     */
    private double distanceLevel = Math.pow(2, 19 - 14);// 操作距离级别
    /**
     * Centre of the last search; settled map moves are measured against it and the background
     * query builds its box around it.
     */
    private LatLng centerLatlng;// 标记屏幕中心地址缓存
    private LinearLayout loadingLayout;// 等待动画布局

    private TranslateAnimation showAction;
    private TranslateAnimation hideAction;

    /**
     * Markers placed for the current result list, in sorted order; emptied together with the map
     * overlays on every refresh.
     */
    private List<Marker> markers;
    // 确认、分享按钮
    private Button assembleConfirm, assembleShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
        setContentView(R.layout.activity_assemble_map);
        // 如果定位失败，返回主页面
        if (myApp.getLocation() == null) {
            finish();
        } else
            init();
    }

    public void init() {
        // 添加动画
        rotateAnimation.setDuration(500);
        markers = new ArrayList<Marker>();
        // 初始化控件
        refresh = (Button) findViewById(R.id.assemble_refresh);
        loadingLayout = (LinearLayout) findViewById(R.id.assemble_loading);
        loadingImage = (ImageView) findViewById(R.id.assemble_loadingImage);
        // 初始化地图
        mapView = (MapView) findViewById(R.id.assemble_mapView);
        bdMap = mapView.getMap();
        mapView.showZoomControls(false);// 去掉百度地图放大缩小按钮
        bdMap.setMaxAndMinZoomLevel(19, 11);// 最大放大级别19，最小级别11
        // 设置地图级别
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(14.0f);// 设置缩放级别
        bdMap.setMapStatus(u);// 修改地图级别
        // 显示我当前的位置并允许定位
        bdMap.setMyLocationEnabled(true);

        ui = bdMap.getUiSettings();
        ui.setCompassEnabled(true);// 设置指南针
        ui.setOverlookingGesturesEnabled(false);// 俯视操作关闭

        // Both start at the user's position, so the first search is built around the user.
        centerLatlng = myLatlng = myApp.getLatLng();
        if (myLatlng != null) {
            MyLocationData locationDation = new MyLocationData.Builder()
                    .latitude(myLatlng.latitude).longitude(myLatlng.longitude)
                    .build();
            // 定位数据的设置
            bdMap.setMyLocationData(locationDation);
        }

        // 更新地图状态，将地图中心点设为我们的位置
        MapStatusUpdate stu = MapStatusUpdateFactory.newLatLng(myLatlng);
        // 设置动画
        bdMap.animateMapStatus(stu);

        // 刷新按钮事件
        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refresh.startAnimation(rotateAnimation);

                // Waits the length of the button's spin, then reads the current map centre so the
                // search covers what is on screen rather than the previous centre.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        centerLatlng = bdMap.getMapStatus().target;
                        onMapRefresh();
                    }
                }, 500);
            }
        });

        // 地图状态改变监听
        bdMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            // 地图状态改变结束
            public void onMapStatusChangeFinish(MapStatus status) {
                // Recomputed on every settled change so the next query box matches the new zoom,
                // even when this move triggers no refresh.
                distanceLevel = Math.pow(2, 19 - status.zoom);// 获取缩放级别
                // Refreshes only if the centre moved more than half of 2^(19-zoom) times 250 in
                // getDistance's units: at zoom 14 that is 32/2*250 = 4000, at zoom 15 it is 2000.
                // Smaller moves keep both the old results and the old centre.
                if (GameUtil.getDistance(centerLatlng.latitude,
                        centerLatlng.longitude, status.target.latitude,
                        status.target.longitude) > (Math.pow(2,
                        19 - status.zoom) / 2) * 250) {// 若移动距离大于放大级别一半
                    centerLatlng = status.target;
                    onMapRefresh();
                }
            }

            // 地图状态改变开始
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            // 地图状态改变中
            public void onMapStatusChange(MapStatus mapStatus) {
            }
        });
        // First search, around the user's position, runs as soon as the map is set up.
        onMapRefresh();

    }

    /**
     * 更新地图
     */
    private void onMapRefresh() {
        // 如果开启线程未关闭，请求后台停止
        if (mapTask != null && mapTask.getStatus() == AsyncTask.Status.RUNNING)
            mapTask.cancel(true);
        // 控件动画
        anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // A new infinite linear spin and a slide-in from one banner height above are built on each
        // call and attached before the banner is made visible.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1000);
        anim.setInterpolator(new LinearInterpolator());
        showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0);
        showAction.setDuration(500);
        loadingLayout.setAnimation(showAction);
        loadingImage.setAnimation(anim);
        loadingLayout.setVisibility(LinearLayout.VISIBLE);
        // 刷新地图
        bdMap.clear();// 清除原来的mark
        // bdMap.clear removes every overlay, so the Marker objects held here no longer belong to
        // the map and are dropped with them.
        if (markers != null)
            markers.clear();
        // A task still running was cancelled above with interruption allowed; a cancelled
        // AsyncTask does not run onPostExecute, so only this newest task places markers.
        mapTask = new SearchAssembleTask();
        mapTask.execute();
    }

    /**
     * 为mark标记直接制定z坐标系来给监听器加号码
     * 
     * @param markers
     */
    private void setMarkerTag(List<Marker> markers) {
        int i = 0;
        for (Marker marker : markers) {

            // Each marker's z-index becomes its position in the list, which after sorting is its
            // rank in the distance order, so the first marker gets 0.
            marker.setZIndex(i++);
        }
        bdMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

            public boolean onMarkerClick(Marker marker) {
                // Setting centerLatlng to the marker before animating makes the status-change
                // listener measure from the marker, so centring on it does not start a new search.
                centerLatlng = marker.getPosition();
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(marker
                        .getPosition());
                bdMap.animateMapStatus(u);
                marker.getZIndex();
                return false;
            }
        });
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
    }

    /**
     * 地图放大事件
     * 
     * @param v
     */
    public void ZoomIn(View v) {
        zoom = bdMap.getMapStatus().zoom;
        // Compares against 19, the maximum set in init, before asking the map to step one level
        // in.
        if (zoom < 19.0f) {
            u = MapStatusUpdateFactory.zoomIn();
            bdMap.animateMapStatus(u);
            zoom = bdMap.getMapStatus().zoom;
        }
    }

    /**
     * 地图缩小事件
     * 
     * @param v
     */
    public void ZoomOut(View v) {
        zoom = bdMap.getMapStatus().zoom;
        // Steps out one level while above 3; the map's own minimum of 11 from init still limits
        // the result.
        if (zoom > 3.0f) {
            u = MapStatusUpdateFactory.zoomOut();
            bdMap.animateMapStatus(u);
            zoom = bdMap.getMapStatus().zoom;
        }
    }

    /**
     * 定位事件
     * 
     * @param v
     */
    public void btnLocate(View v) {
        // 更新地图状态，将地图中心点设为我们的位置
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(myLatlng);
        // 设置动画
        bdMap.animateMapStatus(u);
    }

    /**
     * 返回
     * 
     * @param v
     */
    public void btnBack(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mapView is forwarded each lifecycle call only when init created it.
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    /**
     * 内部类，使用异步方式加载地图上mark标记，根据经纬度范围搜索
     */
    private class SearchAssembleTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            // 读取集合清空
            mapList = null;
        }

        @Override
        protected Object doInBackground(Object... params) {
            HttpManager hm = myApp.getHttpManager();// 访问网络对象
            // The box spans ±0.002·distanceLevel degrees of latitude and ±0.00125·distanceLevel of
            // longitude around centerLatlng; at zoom 14 (level 32) that is ±0.064 and ±0.04.
            mapList = hm.getAssembleByLatLng(centerLatlng.latitude - 0.002
                    * distanceLevel, centerLatlng.longitude - 0.00125
                    * distanceLevel, centerLatlng.latitude + 0.002
                    * distanceLevel, centerLatlng.longitude + 0.00125
                    * distanceLevel, 1);
            // The rows are handed to onPostExecute through the mapList field, not through the
            // return value.
            return null;
        }

        /**
         * 加载完成后动作 异步加载好mark标记后，按与自己的距离对集合进行堆排序，并在地图上添加标记
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // 控件动画
            hideAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, -1);
            hideAction.setDuration(500);
            // The banner is hidden before the result is checked, so it goes away on failure and on
            // an empty result too.
            loadingLayout.setAnimation(hideAction);
            loadingImage.clearAnimation();
            loadingLayout.setVisibility(LinearLayout.GONE);

            if (mapList == null) {
                MyToast.showToast(AssembleMapActivity.this, 1000,
                        "请求失败，请刷新重试...");
                return;
            }
            if (!mapList.isEmpty()) {
                // 计算list集合中每个对象与自己距离并加入到list中
                Double[] distances = new Double[mapList.size()];
                for (int i = 0; i < mapList.size(); i++) {
                    // Parses ADRLat and ADRLng through toString, computes each row's distance to
                    // the user, and stores it both in the row under Distance and in the parallel
                    // array for sorting.
                    Double distance = GameUtil.getDistance(Double
                            .parseDouble(mapList.get(i).get("ADRLat")
                                    .toString()),
                            Double.parseDouble(mapList.get(i).get("ADRLng")
                                    .toString()),
                            myLatlng.latitude, myLatlng.longitude);
                    mapList.get(i).put("Distance", distance);
                    distances[i] = distance;
                }
                // 得到与自己距离的排列集合
                new HeapSort().sort(distances);
                // Rebuilds mapList in the order of the sorted distances: for each sorted value,
                // the first remaining row with an equal Distance is moved over and removed from
                // tempList, so rows sharing a distance each appear once. Example: rows with
                // distances [5, 2, 5] sorted to [2, 5, 5] come out as row 2, row 1, row 3.
                List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
                // 将list复制到临时集合，排列list集合
                for (Map<String, Object> map : mapList)
                    tempList.add(map);
                mapList.clear();

                for (int i = 0; i < distances.length; i++) {
                    int k = 0;
                    for (Map<String, Object> map : tempList) {
                        if (Double.parseDouble(map.get("Distance").toString()) == distances[i]) {
                            mapList.add(map);
                            // The removal inside the for-each is followed at once by break, so the
                            // iterator is never advanced after the list changes.
                            tempList.remove(k);
                            break;
                        }
                        k++;
                    }
                }
                Iterator<Map<String, Object>> iter = mapList.iterator();

                // Emptied again so setMarkerTag numbers only the markers from this result.
                markers.clear();
                while (iter.hasNext()) {
                    Map<String, Object> item = iter.next();

                    BitmapDescriptor mapHead = BitmapDescriptorFactory
                            .fromResource(R.drawable.assemble);
                    // The cast requires ADRLat and ADRLng to be stored as Double objects, unlike
                    // the parse above, which accepts any value whose string form is a number.
                    double lat = (Double) item.get("ADRLat");
                    double lng = (Double) item.get("ADRLng");
                    LatLng latlng = new LatLng(lat, lng);
                    OverlayOptions oo = new MarkerOptions().icon(mapHead)
                            .position(latlng);
                    markers.add((Marker) bdMap.addOverlay(oo));
                }
                // Markers are tagged and the click listener installed only after every marker for
                // this result has been added.
                setMarkerTag(markers);
            } else {
                MyToast.showToast(AssembleMapActivity.this, 1000,
                        "亲！附近暂时无集结令哦\n您可创建集结令\n分享给大家哦...");
            }

        }
    }
}
