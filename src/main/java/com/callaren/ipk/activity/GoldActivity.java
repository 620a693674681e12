/*
 * Lets a logged-in user exchange diamonds for gold coins from a fixed list of packages. onCreate
 * starts the light and tip animations, and ItemAddTask fills the list adapter with six hard-coded
 * gold/diamond packages. Clicking a package checks the cached diamond balance, stores the package
 * in itemMap and runs BuyGoldTask. BuyGoldTask asks the server to buy that much gold, writes the
 * returned balances into UserStatic, then refreshes the embedded fragment on success or shows a
 * retry dialog on failure. The static openState records whether the screen has been created (1) or
 * destroyed (2).
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.UserStatic;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoldActivity extends Activity {
	
	
	ListView lvGold;
	GoldAdapter adapter;
	AlertDialog myDialog;
	Button btnback;
	/**
	 * The package most recently clicked; BuyGoldTask reads its "gold" and "diamond" values off the
	 * UI thread, so it must be set before the task starts, and the retry button buys the same
	 * package again.
	 */
	Map<String,Object> itemMap;
	private TextView Colorful_light;
	
	private AnimationDrawable animition;
	private ImageView tip_imageview;
	MyApplication myApp;
	
	ProgressDialog pd;
	BuyGoldTask task;
	/**
	 * Written by BuyGoldTask.doInBackground and read on the UI thread in onProgressUpdate; it is
	 * reset to false at the start of every purchase.
	 */
	Boolean buySuccess=false;
	NewGoldDiamondFragmengt fm;
	
	/**
	 * Static, so one value is shared across instances: 0 before any creation, 1 once onCreate
	 * passes the user check, and 2 after onDestroy.
	 */
	static  int openState = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) this.getApplication();
		setContentView(R.layout.activity_gold);
		// With no current user the activity closes before any view, listener or task is set up,
		// and openState keeps its previous value.
		if(myApp.getCurrentUser() == null)
		{
			this.finish();
			return;
		}
		
		
		openState = 1;
		
		pd = new LoadingDialog(this);
		myDialog=new AlertDialog.Builder(this).create();
		
		/** 
		 * 彩色灯光动画
		 */
		Colorful_light=(TextView)findViewById(R.id.Colorful_light);
		animition=(AnimationDrawable)getResources().getDrawable(R.drawable.light_animition);
		Colorful_light.setBackgroundDrawable(animition);
		animition.start();
		/**
		 * 提示动画
		 */
		tip_imageview=(ImageView)findViewById(R.id.tip_imageView);
		Animation ani =AnimationUtils.loadAnimation(GoldActivity.this, R.anim.tip);
		LinearInterpolator lin=new LinearInterpolator();
		ani.setInterpolator(lin);
		if (ani != null) {
			tip_imageview.setAnimation(ani);
		}
		
		lvGold=(ListView)findViewById(R.id.lvGold);
		
		fm = (NewGoldDiamondFragmengt)this.getFragmentManager().findFragmentById(R.id.New_gold_diamond);
		
		btnback = (Button)findViewById(R.id.btnBack);
		TouchAnimation.setOnTouchAnim(btnback, 200);
		adapter=new GoldAdapter(this);
		lvGold.setAdapter(adapter);
		
		lvGold.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				// The position indexes the adapter's data in the order ItemAddTask added it, so
				// position 1 is the 2000-gold package.
				itemMap = adapter.getData().get(position);
				Integer diamond = (Integer)itemMap.get("diamond");
				// The price is compared with the locally cached balance; for example, the
				// 18-diamond package with 10 diamonds shows the toast and sends no request.
				if(diamond>myApp.getUserStatic().getDiamonds()){
					Toast.makeText(GoldActivity.this, "钻石不足", Toast.LENGTH_SHORT).show();
				}else{
					task=new BuyGoldTask();
					task.execute();
				}
			}
		});
		
		// Pressing back while the loading dialog is up hides it and cancels a running purchase;
		// returning false lets the dialog still handle the key itself.
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					if(pd.isShowing())
						pd.dismiss();
					if(task!=null && task.getStatus() == AsyncTask.Status.RUNNING)
						task.cancel(true);
				}
				return false;
			}
		});
		
		new ItemAddTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		openState = 2;
		
		if (animition != null) {
			animition.stop();
		}
		super.onDestroy();
	}
	public void btnBackHandle(View v){
		this.finish();
	}
	class BuyGoldTask extends AsyncTask<Object,Map<String,Object>,Object>{

		@Override
		protected void onPreExecute() {
			pd.show();
		}
		@Override
		protected Object doInBackground(Object... params) {
			buySuccess=false;
			UserStatic us = myApp.getUserStatic();
			HttpManager hm = myApp.getHttpManager();
			Integer integer = (Integer) itemMap.get("diamond");
			Integer gold = (Integer) itemMap.get("gold");
			// Only the gold amount goes to the server. A null response, a false "Success" or a
			// JSON error all leave buySuccess false.
			String content = hm.buyGold(gold);
			if(content!=null){
				try {
					JSONObject jo=new JSONObject(content);
					if(jo.getBoolean("Success")){
						JSONObject data = jo.getJSONObject("Data");
						// On success the server's Gold and Diamond values replace the cached
						// balances, so later clicks check against the new diamond count.
						us.setGoldCoins(data.getInt("Gold"));
						us.setDiamonds(data.getInt("Diamond"));
						buySuccess=true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// publishProgress with no values is used only to run onProgressUpdate on the UI
			// thread, which ignores its argument and acts on buySuccess.
			publishProgress((Map<String,Object>[])null);
			return null;
		}
        public void onProgressUpdate(Map<String,Object>... value) {
			pd.dismiss();
        	if(buySuccess){
        		fm.set();
        	}else{
				myDialog.show();
				// The custom layout is set after show(), because the dialog window is set up when
				// it is first shown; its single button closes the dialog and starts a fresh
				// BuyGoldTask for the same itemMap.
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				myDialog.setCanceledOnTouchOutside(false);
				TextView msg = (TextView)myDialog.getWindow().findViewById(R.id.myDialogMsg);
				msg.setText("购买失败，请重试...");
				myDialog.getWindow().findViewById(R.id.myDialog1btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
						new BuyGoldTask().execute();
					}
				});
			}
        }
        @Override
        protected void onPostExecute(Object result) {
           GoldActivity.this.setProgressBarIndeterminateVisibility(false);
        }
	}
	
	/**
	 * Publishes six fixed packages one at a time; each is appended to the adapter and the list is
	 * refreshed. For example, 1000 gold costs 10 diamonds and 100000 gold costs 830.
	 */
	class ItemAddTask extends AsyncTask<Object,Map<String,Object>,Object>{
		@Override
		protected Object doInBackground(Object... params) {
			Map<String,Object> item = new HashMap<String,Object>();
			item.put("gold", 1000);
			item.put("diamond", 10);
			publishProgress(item);
			
			item = new HashMap<String,Object>();
			item.put("gold", 2000);
			item.put("diamond", 18);
			publishProgress(item);
			
			item = new HashMap<String,Object>();
			item.put("gold", 5000);
			item.put("diamond", 45);
			publishProgress(item);
			
			item = new HashMap<String,Object>();
			item.put("gold", 10000);
			item.put("diamond", 88);
			publishProgress(item);
			
			item = new HashMap<String,Object>();
			item.put("gold", 50000);
			item.put("diamond", 430);
			publishProgress(item);
			
			item = new HashMap<String,Object>();
			item.put("gold", 100000);
			item.put("diamond", 830);
			publishProgress(item);
			return null;
		}
        public void onProgressUpdate(Map<String,Object>... value) {
        	for(Map<String,Object> item:value){
        		adapter.addItem(item);
        	}
        	adapter.notifyDataSetChanged();
        }
        @Override
        protected void onPostExecute(Object result) {
           GoldActivity.this.setProgressBarIndeterminateVisibility(false);
        }
	}
}
