/*
 * Lists five power packs priced in diamonds and buys the tapped one from the server. ItemAddTask
 * fills the adapter with fixed rows. A click checks the row's price against the diamonds held in
 * UserStatic, then starts BuyPowerTask. That task calls HttpManager.buyPower, copies the returned
 * power and diamond counts into UserStatic, and either calls the fragment's set() or shows a retry
 * dialog. The clicked row is kept in itemMap, which the purchase task reads, so itemMap must be
 * set before the task runs.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.model.UserStatic;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerActivity extends Activity {
	PowerAdapter adapter;
	ListView lvPower;
	MyApplication myApp;
	Map<String, Object> itemMap;
	NewGoldDiamondFragmengt fm;
	ProgressDialog pd;
	AlertDialog myDialog;
	private TextView powerColorful_light;
	private AnimationDrawable animation;
	private ImageView tip_imageview1;
	/**
	 * Written on the background thread and read in onProgressUpdate on the UI thread; it is reset
	 * to false at the start of each purchase.
	 */
	Boolean buySuccess = false;
	/**
	 * Static, so it is shared by all instances: 0 before any open, 1 after a successful onCreate,
	 * 2 after onDestroy.
	 */
	static int openState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) this.getApplication();
		setContentView(R.layout.activity_power);
		if (myApp.getCurrentUser() == null) {
			finish();
		} else {
			openState = 1;
			pd = new LoadingDialog(this);
			myDialog = new AlertDialog.Builder(this).create();
			powerColorful_light = (TextView) findViewById(R.id.powerColorful_light);
			animation = (AnimationDrawable) getResources().getDrawable(
					R.drawable.light_animition);
			// The light animation is started here and stopped in onDestroy.
			powerColorful_light.setBackgroundDrawable(animation);
			animation.start();
			tip_imageview1 = (ImageView) findViewById(R.id.tip_imageView1);
			Animation ani = AnimationUtils.loadAnimation(this, R.anim.tip);
			LinearInterpolator lin = new LinearInterpolator();
			ani.setInterpolator(lin);
			if (ani != null) {
				tip_imageview1.setAnimation(ani);
			}
			lvPower = (ListView) findViewById(R.id.lvPower);
			fm = (NewGoldDiamondFragmengt) this.getFragmentManager()
					.findFragmentById(R.id.New_gold_diamond);
			adapter = new PowerAdapter(this);
			lvPower.setAdapter(adapter);
			lvPower.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// Stored in a field so that BuyPowerTask, and any retry from the failure
					// dialog, reads this row's power amount.
					itemMap = adapter.getData().get(position);
					Integer diamond = (Integer) itemMap.get("diamond");
					Integer power = (Integer) itemMap.get("power");
					// Only the price is checked locally. For example, a 30-diamond row with 20
					// diamonds held shows a toast for 1000 and sends no request.
					if (diamond > myApp.getUserStatic().getDiamonds()) {
						MyToast.showToast(PowerActivity.this, 1000, "钻石不足");
					} else {
						new BuyPowerTask().execute();
					}
				}
			});
			new ItemAddTask().execute();
		}
	}

	@Override
	protected void onDestroy() {
		if (animation != null) {
			animation.stop();
		}
		openState = 2;
		super.onDestroy();
	}

	class BuyPowerTask extends AsyncTask<Object, Map<String, Object>, Object> {

		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			buySuccess = false;
			UserStatic us = myApp.getUserStatic();
			HttpManager hm = myApp.getHttpManager();
			Integer diamond = (Integer) itemMap.get("diamond");
			Integer power = (Integer) itemMap.get("power");
			// A null reply, a Success of false, or a JSONException all leave buySuccess false.
			String content = hm.buyPower(power);
			if (content != null) {
				try {
					JSONObject jo = new JSONObject(content);
					if (jo.getBoolean("Success")) {
						JSONObject data = jo.getJSONObject("Data");
						// The server's Power and Diamond values replace the local counts instead
						// of being computed here.
						us.setPowers(data.getInt("Power"));
						us.setDiamonds(data.getInt("Diamond"));
						buySuccess = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Used only to get onto the UI thread, where the outcome is handled; the null varargs
			// array is never read.
			publishProgress((Map<String, Object>[]) null);
			return null;
		}

		@Override
		public void onProgressUpdate(Map<String, Object>... value) {
			pd.dismiss();
			if (buySuccess) {
				fm.set();
			} else {
				myDialog.show();
				// Done after show() so that the custom layout replaces the content the dialog
				// installs when it is shown.
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				myDialog.setCanceledOnTouchOutside(false);
				TextView myDialogMsg = (TextView) myDialog.getWindow()
						.findViewById(R.id.myDialogMsg);
				myDialogMsg.setText("购买失败，请重试...");
				myDialog.getWindow()
						.findViewById(R.id.myDialog1btn)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								myDialog.dismiss();
								// Retries the purchase with the same itemMap.
								new BuyPowerTask().execute();
							}
						});
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	class ItemAddTask extends AsyncTask<Object, Map<String, Object>, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Builds five rows with i from 1 to 5: diamond is i*10 and power is i*5, so i=3 gives
			// 30 diamonds for 15 power. Each row is published separately, so the list grows by one
			// row per progress update.
			for (int i = 1; i <= 5; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("diamond", i * 10);
				item.put("power", i * 5);
				publishProgress(item);
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Map<String, Object>... value) {
			for (Map<String, Object> item : value) {
				adapter.addItem(item);
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	public void btnBackHandle(View v) {
		finish();
	}
}
