/*
 * Shows a list of diamond packages and buys the one the user taps. onCreate closes the screen when
 * no user is logged in, registers the WeChat API, binds the list to an adapter and starts
 * ItemAddTask, which feeds seven fixed diamond/price maps into the adapter. Tapping a row stores
 * that row's map in itemMap and starts BuyDiamondTask, which sends the diamond count through the
 * shared HttpManager and parses the JSON reply. On success the new total goes to UserStatic and
 * the fragment is refreshed; on failure a dialog offers a retry with the same itemMap.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.R;
import com.callaren.ipk.model.UserStatic;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiamondActivity extends Activity {

	GoldDiamondFragment fm;
	DiamondAdapter adapter;
	ListView lvDiamond;
	ProgressDialog pd;
	MyApplication myApp;
	AlertDialog myDialog;
	Map<String, Object> itemMap;
	/**
	 * Set in doInBackground and read in onPostExecute; reset to false at the start of each
	 * purchase so an earlier success does not carry over.
	 */
	Boolean buySuccess = false;

	IWXAPI api;
	boolean wxPayOK = false;
	
	static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diamond);

		pd = new LoadingDialog(this);
		myDialog = new AlertDialog.Builder(this).create();
		
		myApp = (MyApplication) getApplication();
		// The return after finish() stops onCreate, so no API setup or task runs without a user.
		if (myApp.getCurrentUser() == null) {
			finish();
			return;
		}

		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
		
		// wxPayOK is true only when the installed WeChat reports an API level at or above this
		// constant.
		wxPayOK = api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;

		lvDiamond = (ListView) findViewById(R.id.lvDiamond);
		fm = (GoldDiamondFragment) getFragmentManager().findFragmentById(
				R.id.fragmentGoldDiamond);

		adapter = new DiamondAdapter(this);
		lvDiamond.setAdapter(adapter);
		lvDiamond.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View convertView,
					int position, long id) {
				// position indexes the adapter data in the order ItemAddTask added it, so position
				// 0 is the 50-diamond, 5-rmb map.
				itemMap = (Map<String, Object>) adapter.getData().get(position);
				new BuyDiamondTask().execute();
			}
		});

		new ItemAddTask().execute();
	}
	
	public void btnBackHandle(View v) {
		finish();
	}

	class BuyDiamondTask extends AsyncTask<Object, Map<String, Object>, Object> {

		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {

			buySuccess = false;
			UserStatic us = myApp.getUserStatic();
			HttpManager hm = myApp.getHttpManager();
			String content;

			// The cast holds for rows from ItemAddTask, whose int literals are boxed to Integer
			// when put in the map.
			Integer diamond = (Integer) itemMap.get("diamond");
			content = hm.buyDiamond(diamond);
			if (content != null) {
				try {
					JSONObject jo = new JSONObject(content);
					// Only a reply with Success true and a Data object holding Diamond counts as
					// bought; null content, a false flag or a JSON error leave buySuccess false.
					if (jo.getBoolean("Success")) {
						JSONObject dataObject = jo.getJSONObject("Data");
						us.setDiamonds(dataObject.getInt("Diamond"));
						buySuccess = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			publishProgress(null);
			return null;
		}

		@Override
		public void onProgressUpdate(Map<String, Object>... value) {
		}

		@Override
		protected void onPostExecute(Object result) {

			setProgressBarIndeterminateVisibility(false);
			pd.dismiss();

			if (buySuccess) {
				// Runs only after the new total has been stored in UserStatic in the background
				// step.
				fm.InitData();
			} else {
				myDialog.show();
				myDialog.getWindow()
						.setContentView(R.layout.my_alertdialog);
				myDialog.setCanceledOnTouchOutside(false);
				((TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg))
						.setText("购买失败，请重试...");
				myDialog.getWindow().findViewById(R.id.myDialog1btn)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								myDialog.dismiss();
								// The retry reuses itemMap, which stays on the failed package
								// until another row is tapped.
								new BuyDiamondTask().execute();
							}
						});
			}
		}
	}

	class ItemAddTask extends AsyncTask<Object, Map<String, Object>, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			Map<String, Object> item;
			item = new HashMap<String, Object>();
			item.put("diamond", 50);
			item.put("rmb", 5);
			// Each publishProgress hands one map to onProgressUpdate on the UI thread, so the
			// adapter is only changed there and the rows appear in this order.
			publishProgress(item);

			item = new HashMap<String, Object>();
			item.put("diamond", 100);
			item.put("rmb", 9);
			publishProgress(item);

			item = new HashMap<String, Object>();
			item.put("diamond", 200);
			item.put("rmb", 18);
			publishProgress(item);

			item = new HashMap<String, Object>();
			item.put("diamond", 500);
			item.put("rmb", 45);
			publishProgress(item);

			item = new HashMap<String, Object>();
			item.put("diamond", 1000);
			item.put("rmb", 88);
			publishProgress(item);

			item = new HashMap<String, Object>();
			item.put("diamond", 5000);
			item.put("rmb", 430);
			publishProgress(item);

			item = new HashMap<String, Object>();
			item.put("diamond", 10000);
			item.put("rmb", 830);
			publishProgress(item);
			
			return null;
		}

		@Override
		public void onProgressUpdate(Map<String, Object>... value) {
			for (Map<String, Object> item : value) {
				adapter.addItem(item);
			}

			// Called after each batch so the ListView redraws with the new rows.
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {

			setProgressBarIndeterminateVisibility(false); // 不显示进度条
		}
	}
}
