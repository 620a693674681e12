/*
 * Shows assemble orders for the user's province, city and district, one page at a time, in a
 * pull-to-refresh list. onRefresh restarts from page 1 with an empty list, and onLoadMore asks for
 * the next page. Both cancel any running query first and start a new SearchAssembleByShengShiQu,
 * whose onPreExecute reads RefreshOrLoadMore to decide whether to start a fresh list. Each
 * returned page gets a distance per entry to the application's LatLng, is reordered by the
 * HeapSort-sorted distances, is appended to list, and the adapter is refilled from the whole list.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.location.BDLocation;
import com.callaren.ipk.AssembleAdapter;
import com.callaren.ipk.HeapSort;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.view.XListView;
import com.callaren.ipk.view.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AssembleListActivity extends Activity implements IXListViewListener{
	private XListView listView;
	private BDLocation location;
	/**
	 * Read by the task's onPreExecute to decide whether list is replaced.
	 */
	private int RefreshOrLoadMore = 2;//=1刷新，=2加载更多
	/**
	 * Next page to request; it advances only after a non-empty page, so a failed or empty request
	 * retries the same page.
	 */
	private int pageNo = 1;
	private Button back;
	private SearchAssembleByShengShiQu task;
	private List<Map<String, Object>> list;
	private AssembleAdapter adapter;
	private List<Map<String, Object>> searchList;
	private MyApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		setContentView(R.layout.activity_assemble_list);

		if(myApp.getLocation() == null)
		{
			finish();
		}
		else
		{
			init();
		}
	}

	//初始化界面
	public void init()
	{
		location = myApp.getLocation();
		listView = (XListView)findViewById(R.id.assembleListView);
		back = (Button)findViewById(R.id.assemble_back);
		adapter = new AssembleAdapter(this, myApp.getLatLng());
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		TouchAnimation.setOnTouchAnim(back, 200);
		// This first refresh creates list before any load-more can append to it.
		onRefresh();
	}

	@Override
	//刷新
	public void onRefresh()
	{
		this.RefreshOrLoadMore = 1;
		pageNo = 1;
		// The running task is cancelled so that only one task writes the shared searchList and
		// list; a cancelled AsyncTask does not reach onPostExecute.
		if(task!=null && task.getStatus() == Status.RUNNING)
		{
			task.cancel(true);
		}
		if(list!=null)
		{
			list.clear();
		}
		if(adapter!=null)
		{
			adapter.clearAdapter();
			adapter.notifyDataSetChanged();
		}
		task = new SearchAssembleByShengShiQu();
		task.execute(new Void[]{});
	}

	@Override
	//载入更多
	public void onLoadMore()
	{
		this.RefreshOrLoadMore = 2;
		if(task!=null && task.getStatus() == Status.RUNNING)
		{
			task.cancel(true);
		}
		task = new SearchAssembleByShengShiQu();
		task.execute(new Void[]{});
	}

	private class SearchAssembleByShengShiQu extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			// Reset so that a null left by the request is read as a failure in onPostExecute.
			searchList = null;
			if(RefreshOrLoadMore==1)
			{
				list = null;
				list = new ArrayList<Map<String, Object>>();
			}
		}

		@Override
		protected Void doInBackground(Void... params){
			HttpManager hm = myApp.getHttpManager();
			String province = location.getProvince();
			String city = location.getCity();
			String district = location.getDistrict();
			searchList = hm.getAssembleByShengShiQu(province, city, district, pageNo);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			listView.stopRefresh();
			listView.stopLoadMore();

			if(searchList==null)
				MyToast.showToast(AssembleListActivity.this, 1000, "请求失败，请重试...");
			else if(!searchList.isEmpty()){
				pageNo++;
				Double[] distance = new Double[searchList.size()];
				for(int i =0; i<searchList.size(); i++){
					// Distance in meters from the entry's ADRLat/ADRLng to the application's
					// LatLng, stored in the entry under "Distance" for the matching step below.
					double dis = getDistance(Double.parseDouble(searchList.get(i).get("ADRLat").toString()), 
							Double.parseDouble(searchList.get(i).get("ADRLng").toString()), 
							myApp.getLatLng().latitude, myApp.getLatLng().longitude);
					searchList.get(i).put("Distance", dis);
					distance[i] = new Double(dis);
				}
				HeapSort heapsort = new HeapSort();
				heapsort.sort(distance);

				List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
				for(Map<String, Object> map : searchList){
					tempList.add(map);
				}
				searchList.clear();

				// For each value in the sorted array, the first remaining entry with an equal
				// Distance is appended to list and removed from tempList; this yields the array's
				// order, with equal distances in arrival order.
				for(int i = 0; i<distance.length; i++){
					int k = 0;
					for(Map<String, Object> map : tempList){
						if(Double.parseDouble(map.get("Distance").toString())==distance[i].doubleValue()){
							list.add(map);
							tempList.remove(k);
							break;
						}
						k++;
					}
				}

				// The adapter is rebuilt from the whole list, so earlier pages stay ahead of this
				// page's entries.
				adapter.clearAdapter();
				for(Map<String, Object> map : list)
				{
					adapter.addItem(map);
					adapter.notifyDataSetChanged();
				}
				listView.setPullLoadEnable(true);
			}
			else{	//当返回的searchList为空
				MyToast.showToast(AssembleListActivity.this, 1000, "您所在的"+myApp.getLocation().getCity()+myApp.getLocation().getDistrict()
						+"\n暂时无集结令哦,您可以\n到地图上点击创建集结令哦!");
				// Pull-to-load stays off until a later refresh returns a non-empty page.
				listView.setPullLoadEnable(false);
			}
		}
	}

	//计算两点间地位距离
	public double getDistance(double fromLat, double fromLng, double toLat, double toLng){
		float[] results = new float[1];
		// distanceBetween writes the distance in meters into results[0].
		Location.distanceBetween(fromLat, fromLng, toLat, toLng, results);
		return results[0];
	}

	/**
	 * 点击返回
	 * @param v
	 */
	public void btnBack(View v)
	{
		finish();
	}
}
