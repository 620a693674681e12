/*
 * Lets the user download, update and delete offline city maps through MKOfflineMap, and lists the
 * maps already stored on the device. On creation it starts the offline module, restarts each
 * stored map whose download is below 100 percent, and binds the list adapter. A download begins
 * either from a typed city name or from the city the location client reports; both paths search
 * that city, start its first match and refresh the list. Progress callbacks reach
 * onGetOfflineMapState, which calls updateView to reload localMapList, the list the inner adapter
 * reads directly. onDestroy releases the offline module and stops location.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;

import java.util.ArrayList;

public class DownloadMapActivity extends Activity implements
		MKOfflineMapListener {

	private Button back_btn;
	private EditText city;
	/**
	 * Created in onCreate and used by every search, download and remove call, so those calls rely
	 * on onCreate having run; it is destroyed in onDestroy.
	 */
	private MKOfflineMap mOffline = null;
	/**
	 * Read directly by LocalMapAdapter; onCreate and updateView replace a null result with an
	 * empty list, so the adapter's getCount never meets null.
	 */
	private ArrayList<MKOLUpdateElement> localMapList = null;
	private ListView mapListView;
	private LocalMapAdapter adapter = null;
	private AlertDialog myDialog;

	private String locateCity = null;

	public BDLocationListener listener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// The client is stopped after the first fix, so one located city starts at most one
			// download.
			locateCity = location.getCity();
			client.stop();
			// 搜索离线地图city名对应的cityID
			ArrayList<MKOLSearchRecord> records = mOffline
					.searchCity(locateCity);

			// A null search result shows a retry message; an empty result starts nothing and shows
			// no message.
			if (records == null) {
				MyToast.showToast(DownloadMapActivity.this, 2000,
						"暂时无法下载你所在地址地图，请稍候再试!");
				return;
			}

			if (records.size() > 0) {
				// Only the first matching record is downloaded.
				mOffline.start(records.get(0).cityID);
				updateView();
				MyToast.showToast(DownloadMapActivity.this, 0, "开始下载"
						+ locateCity + "离线地图!\n" + "下载过程中，请先勿退出此界面。");
			}
		}
	};

	// 百度定位
	private LocationClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized with the application context before the layout and the offline
		// module are created, since both depend on it.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_download_offline_map);

		mOffline = new MKOfflineMap();
		// Registers this activity as the listener, so download progress arrives in
		// onGetOfflineMapState.
		mOffline.init(this);

		city = (EditText) findViewById(R.id.download_city);
		back_btn = (Button) findViewById(R.id.back_btn);
		TouchAnimation.setOnTouchAnim(back_btn, 200);

		// 百度定位
		client = new LocationClient(this);
		client.registerLocationListener(listener);
		// Address details are requested so the fix carries a city name that can be passed to
		// searchCity.
		LocationClientOption option = new LocationClientOption();
		option.setAddrType("all");
		option.setIsNeedAddress(true);
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		client.setLocOption(option);

		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null || localMapList.isEmpty()) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		} else {
			// Restarts each map that is not fully downloaded and shows one toast per map; a map at
			// 45 percent resumes, while one at 100 is left alone.
			for (int i = 0; i < localMapList.size(); i++) {
				if (localMapList.get(i).ratio != 100) {
					mOffline.start(localMapList.get(i).cityID);
					MyToast.showToast(DownloadMapActivity.this, 1000, "开始下载"
							+ localMapList.get(i).cityName + "离线地图!\n"
							+ "下载过程中，请先勿退出此界面。");
				}
			}
		}
		mapListView = (ListView) findViewById(R.id.download_management);
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		// The screen width lets each row size its content area to fill the screen, which leaves
		// the action buttons off to the right until the row is scrolled.
		adapter = new LocalMapAdapter(this, dm.widthPixels);
		mapListView.setAdapter(adapter);
	}

	/**
	 * Returns false when there is no active network, and otherwise whether that network is
	 * available.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE);  
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();  
		if (networkInfo != null) {  
			return networkInfo.isAvailable();  }  
		return false;  
	} 

	public void Back(View v) {
		finish();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		// Only TYPE_DOWNLOAD_UPDATE events are handled, with state carrying the city ID; other
		// event types are ignored. The list refreshes only if update info still exists for that
		// city.
		switch (type) {
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			if (update != null) {
				updateView();
			}
		}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		/**
		 * 退出时，销毁离线地图模块
		 */
		mOffline.destroy();

		// Location is stopped even if it was never started, so the listener, which uses mOffline,
		// is not left running after the module is destroyed.
		client.stop();
		super.onDestroy();
	}

	/**
	 * 更新状态显示
	 */
	public void updateView() {
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		adapter.notifyDataSetChanged();
	}

	// 按钮触发的事件
	public void BtnHandler(View v) {
		switch (v.getId()) {
		case R.id.download_searchAndDown:
			// The search uses the trimmed input; a null result means the name was not recognized,
			// and an empty result does nothing.
			String cityName = city.getText().toString().trim();
			ArrayList<MKOLSearchRecord> records = mOffline
					.searchCity(cityName);
			if (records == null) {
				MyToast.showToast(DownloadMapActivity.this, 2000,
						"请确认您输出的城市名无误！");
				return;
			} else if (records.size() > 0) {
				mOffline.start(records.get(0).cityID);
				updateView();
				MyToast.showToast(DownloadMapActivity.this, 2000, "开始下载"
						+ cityName + "离线地图!\n" + "下载过程中，请先勿退出此界面。");
			}
			break;
		case R.id.download_autoDown:
			// Location starts only when a network is active; with no network the button does
			// nothing. The download itself starts later in the listener, once a fix arrives.
			if(isNetworkConnected()){
				client.start();
			}
			break;
		}
	}

	public class LocalMapAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * The last row touched, kept so the next press can collapse it before the new row is
		 * handled.
		 */
		private View view;
		private int mScreentWidth;
		public LocalMapAdapter(Context context, int screenWidth ) {
			mContext = context;
			mScreentWidth = screenWidth;
		}

		@Override
		public int getCount() {
			return DownloadMapActivity.this.localMapList.size();
		}

		@Override
		public Object getItem(int position) {
			return DownloadMapActivity.this.localMapList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(DownloadMapActivity.this).inflate(R.layout.list_item_offline_map, null);
				holder = new ViewHolder();
				holder.hsv = (HorizontalScrollView) convertView.findViewById(R.id.hsv);
				holder.city = (TextView) convertView.findViewById(R.id.city);
				holder.version = (TextView) convertView.findViewById(R.id.version);
				holder.downProgress = (TextView) convertView.findViewById(R.id.downProgress);
				holder.update = (Button) convertView.findViewById(R.id.update);
				holder.remove = (Button) convertView.findViewById(R.id.remove);	
				holder.action =  convertView.findViewById(R.id.hsv_btn);
				holder.content = convertView.findViewById(R.id.hsv_holder);
				ViewGroup.LayoutParams lp = holder.content.getLayoutParams();
				// The content area is the screen width minus 66 pixels; the touch handler adds the
				// same 66 to the button area's width to get how far a fully opened row scrolls.
				lp.width = mScreentWidth-66;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.remove.setTag(position);
			holder.update.setTag(position);
			convertView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// 按下时收回上一行，抬起时按滑动距离展开或收回按钮区
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						if(view!=null){
							ViewHolder holder = (ViewHolder) view.getTag();
							holder.hsv.smoothScrollTo(0, 0);
						}
						//继续执行case MotionEvent.ACTION_UP
					case MotionEvent.ACTION_UP:
						ViewHolder holder = (ViewHolder) v.getTag();
						view = v;
						// Snaps the row open or shut at half of actionW: with a 134-pixel button
						// area actionW is 200, so a scroll of 120 opens the row to 200 and a
						// scroll of 80 closes it to 0. Returning true consumes the press and
						// release; other actions return false.
						int scrollX = holder.hsv.getScrollX();
						int actionW = holder.action.getWidth()+66;
						if(scrollX<actionW/2){
							holder.hsv.smoothScrollTo(0, 0);
						}else{
							holder.hsv.smoothScrollTo(actionW, 0);
						}
						return true;
					}
					return false;
				}
			});

			// Declared final so the click handlers below act on this row's city.
			final MKOLUpdateElement e = (MKOLUpdateElement) getItem(position);
			
			
			holder.city.setText(new StringBuilder(String.valueOf(e.cityName)).append("\t地图").toString());
			if (e.update) {
				holder.version.setText("可更新");
				holder.version.setTextColor(Color.RED);
				holder.update.setVisibility(View.VISIBLE);
			} else {
				holder.version.setText("最新版");
				holder.version.setTextColor(Color.YELLOW);
				holder.update.setVisibility(View.GONE);
			}
			if (e.ratio == 100) {
				holder.downProgress.setText("下载完成");
			} else {
				holder.downProgress.setText(new StringBuilder(e.ratio + "").append("%").toString());
			}
			holder.update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stored map is removed and its download started again, then the list
					// reloads so the row shows the new progress.
					mOffline.remove(e.cityID);
					mOffline.start(e.cityID);
					updateView();
					MyToast.showToast(DownloadMapActivity.this,
							0,
							"正在更新"
									+ e.cityName
									+ "地图，下载过程中，请先勿退出此界面。");
				}
			});
			holder.remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The custom layout is set into the dialog's window after show(); only the
					// two-button bar is made visible, and the city is removed only when confirm is
					// pressed.
					myDialog = new AlertDialog.Builder(DownloadMapActivity.this).create();
					myDialog.show();
					myDialog.setCanceledOnTouchOutside(false);
					myDialog.getWindow().setContentView(R.layout.my_alertdialog);
					myDialog.getWindow().findViewById(R.id.myDialog2btn).setVisibility(View.VISIBLE);
					myDialog.getWindow().findViewById(R.id.myDialog1btn).setVisibility(View.INVISIBLE);
					((TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg)).setText("您确定删除吗？");
					myDialog.getWindow().findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							myDialog.dismiss();
							mOffline.remove(e.cityID);
							updateView();
						}
					});
					myDialog.getWindow().findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							myDialog.dismiss();
						}
					});
				}
			});
			// A recycled row may still hold the scroll offset of the row it showed before, so it
			// is reset to closed without animation.
			if (holder.hsv.getScrollX() != 0)  
				holder.hsv.scrollTo(0, 0);  
			return convertView;

		}
		/**
		 * Caches a row's child views on its tag, so findViewById runs only when a row is inflated.
		 */
		class ViewHolder {
			public TextView city;
			public TextView version;
			public TextView downProgress;
			public Button update;
			public Button remove;
			public View action;
			public View content;
			public HorizontalScrollView hsv;
		}
	}
}
