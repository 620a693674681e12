/*
 * Binds a phone number to the current user in two steps. The get-code button checks the network
 * and the number's length, sets the static get_number flag, asks the server for an SMS
 * verification code on a worker thread, and disables itself for 60 seconds. The confirm button
 * runs only after that flag is set; it sends the number and the typed code on another worker
 * thread. Each worker passes the raw response string to a main-thread Handler, which parses it as
 * JSON with a "Success" field. A confirmed update stores the number and code on the application's
 * current user, returns the number with result code 5 and finishes.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.callaren.ipk.HttpManager;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends Activity {

	private Button callkeep_btn;
	private static EditText input_txt;
	private static EditText callset_txt;
	private Button get_call_btn;
	/**
	 * Stays 0 until a code has been requested and is then set to 1; confirm proceeds only at 1.
	 * Being static, it keeps its value across instances of this activity within the process.
	 */
	private static int get_number = 0;
	private TextView call_back_txt;
	private Thread thread;
	int countdownSeconds = 60;
	/**
	 * Static, like the two input fields, so the static handler classes below can reach them
	 * without an activity reference.
	 */
	private static MyApplication myapp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		myapp = (MyApplication) getApplication();
		
		// If the application object is missing, the activity finishes before any view is bound, so
		// no listener is ever set.
		if (myapp == null) {
			finish();
		} else {
			callkeep_btn = (Button) findViewById(R.id.callkeep_btn);
			get_call_btn = (Button) findViewById(R.id.get_call_btn);
			input_txt = (EditText) findViewById(R.id.input_txt);
			callset_txt = (EditText) findViewById(R.id.callset_txt);
			call_back_txt = (TextView) findViewById(R.id.call_back_txt);

			call_back_txt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					finish();
				}
			});
			callkeep_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					String string_call = input_txt.getText().toString();
					String string_set = callset_txt.getText().toString();

					// Checks run in a fixed order: network, empty number, empty code, then whether
					// a code was requested. Only the first failing check shows its message.
					if (!isNetworkConnected()) {
						Toast.makeText(CallActivity.this, "无网络连接，请检查网络设置",
								Toast.LENGTH_SHORT).show();
					} else if (string_call.equals("")) {
						Toast.makeText(CallActivity.this, "请输入电话号码并进行验证",
								Toast.LENGTH_SHORT).show();
					} else if (string_set.equals("")) {
						Toast.makeText(CallActivity.this, "请把该号码进行验证",
								Toast.LENGTH_SHORT).show();
					} else if (get_number == 1) {
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								HttpManager http = myapp.getHttpManager();
								// The typed code must parse as an int, because it is sent as a
								// number rather than as text.
								String result = http.UpdateMobile(
										input_txt.getText().toString(),
										Integer.parseInt(callset_txt.getText()
												.toString()));
								// The result may be null; the handler treats null the same as an
								// empty string, as a failed request.
								Message msg = new Message();
								msg.obj = result;
								updateHandler.sendMessage(msg);
							}
						});
						thread.start();
					} else {
						MyToast.showToast(CallActivity.this, 1000, "请点击获取验证码");
					}
				}
			});
			get_call_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String string_call = input_txt.getText().toString();
					if (!isNetworkConnected()) {
						Toast.makeText(CallActivity.this, "无网络连接，请检查网络设置",
								Toast.LENGTH_SHORT).show();
					} else if (string_call.equals("")) {
						Toast.makeText(CallActivity.this, "请输入号码",
								Toast.LENGTH_SHORT).show();
					} else if (string_call.length() != 11) {
						Toast.makeText(CallActivity.this, "请输入正确的电话号码",
								Toast.LENGTH_SHORT).show();
					} else {
						// Set before the request completes, so confirm becomes usable even if the
						// code request later fails.
						get_number = 1;
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								HttpManager http = myapp.getHttpManager();
								String string_verify = http
										.GetMobileVerify(input_txt.getText()
												.toString());
								Message msg = new Message();
								msg.obj = string_verify;
								verifyHandler.sendMessage(msg);
							}
						});
						thread.start();
						
						 // Runs 60000 ms with a tick every 1000 ms. The label shows
						 // millisUntilFinished / 1000, so it starts near 60 and drops by one each
						 // second; onFinish restores the button.
						 CountDownTimer timer = new CountDownTimer(60000, 1000) {
			                    @Override
			                    public void onTick(long millisUntilFinished) {
			                    	get_call_btn.setEnabled(false);
			                    	get_call_btn.setText(millisUntilFinished / 1000 + "秒后可重发");
			                    	get_call_btn.setBackgroundColor(0xff888888);
			                    }

			                    @Override
			                    public void onFinish() {
			                    	get_call_btn.setEnabled(true);
			                    	get_call_btn.setText("获取短信校验码");
			                    	get_call_btn.setBackgroundColor(getResources().getColor(R.color.lightseagreen));
			                    }
			                };
			                timer.start();
					}
				}
			});

		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (!isNetworkConnected()) {
			Toast.makeText(this, "无网络连接，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// No active network gives null, which is reported as not connected.
		return networkInfo != null ? networkInfo.isAvailable() : false;
	}

	@Override
	protected void onDestroy() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		super.onDestroy();
	}

	/**
	 * Created during field initialisation, which runs on the main thread, so handleMessage runs on
	 * the main looper and may touch views.
	 */
	private Handler verifyHandler = new VerifyHandler(this);

	private static final class VerifyHandler extends Handler {
		private static final String TAG = "handle 出错";
		/**
		 * Static, so each new handler overwrites it; it always points to the most recently created
		 * activity.
		 */
		private static WeakReference<CallActivity> mActivity;

		public VerifyHandler(CallActivity activiy) {
			mActivity = new WeakReference<CallActivity>(activiy);
		}

		@Override
		public void handleMessage(Message msg) {
			CallActivity activity = mActivity.get();
			if (activity != null) {
				String content = msg.obj == null ? "" : msg.obj.toString();
				if ("".equals(content)) {
					MyToast.showToast(activity, 1000, "请求失败，请重新操作");

				} else {
					try {
						JSONObject json = new JSONObject(content);
						// getBoolean throws JSONException if "Success" is absent; that exception
						// is only printed, with no message to the user.
						if (json.getBoolean("Success")) {

							// A successful code request records only the number; the code itself
							// is stored after confirmation.
							myapp.getCurrentUser().setMobile(input_txt.getText().toString());

						} else {
							MyToast.showToast(activity, 1000, "上传不成功");

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.i(TAG, "操作错误");
			}
			super.handleMessage(msg);
		}

	}

	private Handler updateHandler = new UpdateHandler(this);

	private static final class UpdateHandler extends Handler {
		private static final String TAG = "handle 出错";
		private static WeakReference<CallActivity> mActivity;

		public UpdateHandler(CallActivity activiy) {
			mActivity = new WeakReference<CallActivity>(activiy);
		}

		@Override
		public void handleMessage(Message msg) {
			CallActivity activity = mActivity.get();
			if (activity != null) {
				String content = msg.obj == null ? "" : msg.obj.toString();
				if ("".equals(content)) {
					MyToast.showToast(activity, 1000, "请求失败，请重新操作");

				} else {
					try {
						JSONObject json = new JSONObject(content);
						// Both conditions must hold: "Success" true and "Data" exactly "1". A
						// missing "Data" key throws JSONException, which is caught below.
						if (json.getBoolean("Success")
								&& json.getString("Data").equals("1")) {

							myapp.getCurrentUser().setMobile(input_txt.getText().toString());
							myapp.getCurrentUser()
									.setVerifycode(
											Integer.parseInt(callset_txt
													.getText().toString()));

							String string_call = input_txt.getText().toString();
							Intent intent = new Intent();
							intent.putExtra("call", string_call);

							// The caller receives result code 5 with the number under the extra
							// "call".
							activity.setResult(5, intent);
							activity.finish();

						} else if (json.getString("Data").equals("ErrCode")) {
							MyToast.showToast(activity, 1000, "验证码错误");

							get_number = 1;
						} else {
							MyToast.showToast(activity, 1000, "上传不成功");

							get_number = 1;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.i(TAG, "操作错误");
			}
			super.handleMessage(msg);
		}

	}

}
