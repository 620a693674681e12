/*
 * Shows a group run ("约跑") and starts the running game from it. init picks a path from the "YPID"
 * extra. Without it, the user is the creator and CreateYuePaoTask creates a run at the app's
 * current location. With it, GetYuePaoTask loads that run and the button becomes a join button.
 * Both tasks copy the reply's "Data" fields into this activity, store the points in MyApplication
 * and refresh the screen through setMessage, or they show a retry dialog. StartGame then either
 * joins through AddYuePaoTask or, once GPS is on and points exist, fills the shared Run, Field and
 * points and opens RunningGameActivity.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MakeQrCode;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.model.Field;
import com.callaren.ipk.model.Point;
import com.callaren.ipk.model.Run;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 约跑页面
 */
public class YuePaoActivity extends Activity {

	private Button startYuePao, back;
	private TextView runnerQuantityTV, createTime, runModeTV, fieldName;
	private LinearLayout layout, fieldLayout;
	/**
	 * A null value means this user is creating the run; the server reply fills it in afterwards.
	 */
	private String YPID = null;
	private MyApplication myApp;
	/**
	 * These defaults last only until a server reply overwrites them; YPCounts is the runner count
	 * shown with the "人" suffix.
	 */
	private int FieldId = 0, YPCounts = 1;
	private String startPointNo = "", NickName, FieldName, CreateTime;
	private int Types;
	private List<Point> points;
	private HttpManager hm;
	private AlertDialog myDialog;

	private LoadingDialog pd;
	private ImageView qrcodeImage;// 显示二维码地址

	/**
	 * Holds the most recent task and is reassigned on every retry, so onDestroy cancels the latest
	 * one.
	 */
	private AsyncTask<Void, Void, Void> task;
	/**
	 * Set only on the join path and cleared after the first successful fetch; it decides whether
	 * GetYuePaoTask shows the loading dialog.
	 */
	private boolean firstGetYPMsg = false;
	private boolean isCreater = false;// 判断该用户是否为约跑的创建者
	private boolean gameStart = false;
	/**
	 * Marks that the QR image has been built, so setMessage generates it only once.
	 */
	private boolean qrCode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		setContentView(R.layout.activity_create_joinrun);
		// With no logged-in user the screen closes at once and init never runs, so the views and
		// tasks are never set up.
		if (myApp.getCurrentUser() == null) {
			this.finish();
		} else
			init();
	}

	public void init() {

		hm = myApp.getHttpManager();
		pd = new LoadingDialog(this);
		qrcodeImage = (ImageView) findViewById(R.id.joinrun_qrcode);
		startYuePao = (Button) findViewById(R.id.startYuePao);
		createTime = (TextView) findViewById(R.id.joinrun_createTime);
		runnerQuantityTV = (TextView) findViewById(R.id.joinrun_runnersQuantity);
		runModeTV = (TextView) findViewById(R.id.joinrun_runMode);
		fieldName = (TextView) findViewById(R.id.joinrun_fieldName);
		fieldLayout = (LinearLayout) findViewById(R.id.joinrun_fieldLayout);

		back = (Button) findViewById(R.id.back);

		TouchAnimation.setOnTouchAnim(back, 200);
		TouchAnimation.setOnTouchAnim(startYuePao, 200);
		Intent intent = getIntent();
		YPID = intent.getStringExtra("YPID");

		if (YPID == null) {
			isCreater = true;
			// Type 2 is the "一起约跑" mode that setMessage shows until the server reply supplies the
			// real value.
			Types = intent.getIntExtra("Types", 2);
			task = new CreateYuePaoTask();
			task.execute();
		} else {
			// The button label also serves as state: StartGame compares it with this exact string
			// to choose between joining and starting.
			startYuePao.setText("加入约跑");
			firstGetYPMsg = true;
			task = new GetYuePaoTask();
			task.execute();
		}

	}

	/*
	 * 判断Gps是否开启
	 */
	public boolean isGpsOpen() {
		// Returns true only when the GPS provider is enabled. Otherwise it shows a dialog and
		// returns false, so the user must tap start again after enabling GPS in settings.
		boolean gpsOpen = false;
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
		{
			gpsOpen = true;
		} else {
			myDialog = new AlertDialog.Builder(this).create();
			myDialog.show();
			myDialog.setCanceledOnTouchOutside(false);
			myDialog.getWindow().setContentView(R.layout.my_alertdialog);
			// The shared dialog layout has one-button and two-button variants; this shows the
			// two-button one with confirm and cancel.
			myDialog.getWindow().findViewById(R.id.myDialog2btn)
					.setVisibility(View.VISIBLE);
			myDialog.getWindow().findViewById(R.id.myDialog1btn)
					.setVisibility(View.INVISIBLE);
			((TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg))
					.setText("您未开启GPS定位，无法进入游戏，请先进入GPS设置界面开启GPS!");
			myDialog.getWindow().findViewById(R.id.confirm)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							myDialog.dismiss();
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
			myDialog.getWindow().findViewById(R.id.cancel)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							myDialog.dismiss();
						}
					});
		}
		return gpsOpen;
	}

	// 设置数据加载后的显示数据
	public void setMessage() {
		// 首次显示约跑二维码
		if (!qrCode) {

			Bitmap qrBm = null;
			try {
				// The code encodes scanUrl, formatted with "YuePao" and YPID, at size 300. Both
				// tasks assign YPID before calling this method. On a WriterException the bitmap
				// stays null, but the flag is still set, so later calls do not retry.
				qrBm = MakeQrCode.createQRCode(String.format(myApp.scanUrl,
						"YuePao", YPID), 300);
			} catch (WriterException e) {
				e.printStackTrace();
			}
			qrcodeImage.setImageBitmap(qrBm);
			qrCode = true;
		}
		createTime.setText(CreateTime);
		runnerQuantityTV.setText(YPCounts + "人");
		// Type 1 shows "自由跑" and leaves the field row hidden; any other value shows the field
		// name.
		if (Types == 1) {
			runModeTV.setText("自由跑");
		} else {
			runModeTV.setText("一起约跑");
			fieldLayout.setVisibility(View.VISIBLE);
			fieldName.setText(FieldName);
		}

	}

	// 开始游戏
	public void StartGame(View v) {
		// After a successful join the label changes to "开始", so the next tap takes the GPS branch.
		if (startYuePao.getText().toString().equals("加入约跑")) {
			task = new AddYuePaoTask();
			task.execute();
		} else {
			// 判断手机GPS是否打开
			if (!isGpsOpen()) {
				return;
			} else {
				// The points come from the last successful reply; without them no game can start.
				if (points == null || points.isEmpty()) {
					MyToast.showToast(YuePaoActivity.this, 1000, "此约跑暂时没有点标，请重新建约跑尝试...");
				} else {
					myApp.setPoints(points);
					Field field = new Field();
					field.setFieldId(FieldId);
					myApp.setField(field);
					Run run = new Run();
					run.setYPID(YPID);
					run.setStartTime(CreateTime);
					// Marks the run as a group run: type "1" and mode "YuePao". Its start time is
					// the creation time the server sent.
					run.setRunType("1");// 约跑
					run.setfUserId(0);

					run.setRunMode("YuePao");
					// Reads the same "Level_Length" extra, with the same 3000 default, that
					// CreateYuePaoTask sent to the server.
					run.setLevel_Length(getIntent().getIntExtra("Level_Length",
					    3000));
					myApp.setRun(run);
					gameStart = true;
					Intent intent = new Intent(this, RunningGameActivity.class);
					startActivity(intent);
					// Finishing here keeps the Back button from returning to this screen during
					// the game.
					this.finish();
				}
			}
		}
	}

	public void btnBack(View v) {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the task only while it is running; AsyncTask does not call onPostExecute after a
		// cancel, so no dialogs or views are touched after destroy.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
	}

	// 加入约跑
	public class AddYuePaoTask extends AsyncTask<Void, Void, Void> {

		boolean Success = false;

		String result = null;

		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Joining reports only success or failure; the run data is not fetched again.
			Success = hm.joinYuePao(YPID);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (!Success) {

				MyToast.showToast(YuePaoActivity.this, 1000, "加入约跑失败,请重试!");

			} else {// 即 完成了加入约跑，那么就应该开始游戏
				startYuePao.setText("开始");
				// The count goes up by one locally instead of being reloaded from the server.
				runnerQuantityTV.setText((YPCounts + 1) + "人");
			}

		}
	}

	// 生成约跑
	public class CreateYuePaoTask extends AsyncTask<Void, Void, Void> {
		String content = null;

		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Sends the app's current coordinates and the requested length from the "Level_Length"
			// extra, 3000 by default.
			content = hm.createJoinRun(myApp.getLatLng().latitude,
			    myApp.getLatLng().longitude,
			    getIntent().getIntExtra("Level_Length", 3000));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();

			JSONObject json = null;
			try {
				if (content != null) {
					json = new JSONObject(content);
				}
				// The code goes ahead only when there is a reply and either "Success" is true or
				// "Data" has more than one key; otherwise it shows the retry dialog.
				if (content != null
				    && (content == null || json.getBoolean("Success")
				    || json.getJSONObject("Data").length() > 1)) {

					json = json.getJSONObject("Data");
					YPID = json.getString("YPID");
					NickName = json.getString("NickName");
					CreateTime = json.getString("CreateTime");
					Types = (int) json.getLong("Types");
					FieldId = (int) json.getLong("FieldId");
					FieldName = json.getString("FieldName");
					YPCounts = (int) json.getLong("YPCounts");
					// The screen is refreshed before the points are parsed, so the run details
					// appear even when the point list is empty.
					setMessage();

					JSONArray Points = json.getJSONArray("Points");
					if (Points != null && Points.length() > 0) {
						points = new ArrayList<Point>();
						for (int i = 0; i < Points.length(); i++) {
							Point point = new Point();
							point.setLat(Points.getJSONObject(i).getDouble(
							    "Lat"));
							point.setLng(Points.getJSONObject(i).getDouble(
							    "Lng"));
							point.setPointNo(Points.getJSONObject(i).getString(
							    "PointNo"));
							points.add(point);
						}
						myApp.setPoints(points);
					} else {
						// With no points, the user only gets a toast; points stays null, so
						// StartGame will refuse to start later.
						MyToast.showToast(
						    YuePaoActivity.this,
						    1000,
						    "当前无法获取场地点标，因此与约跑的人产生的路线不一定相同哦，您可重试看看是否能获取路线");
					}

				} else {
					myDialog = new AlertDialog.Builder(YuePaoActivity.this)
					    .create();
					myDialog.show();
					myDialog.getWindow().setContentView(R.layout.my_alertdialog);
					myDialog.setCanceledOnTouchOutside(false);
					((TextView) myDialog.getWindow().findViewById(
					    R.id.myDialogMsg)).setText("访问失败，请重试...");

					// 重试生成约跑
					myDialog.getWindow().findViewById(R.id.myDialog1btn)
					    .setOnClickListener(new View.OnClickListener() {

						    @Override
						    public void onClick(View v) {
							    myDialog.dismiss();

							    task = new CreateYuePaoTask();
							    task.execute();
						    }
					    });
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// 回复缺少内容时同访问失败，显示重试
				content = null;
				onPostExecute(result);
			}
		}
	}

	// 查询约跑
	public class GetYuePaoTask extends AsyncTask<Void, Void, Void> {
		String content = null;

		@Override
		protected void onPreExecute() {
			// The loading dialog appears only for the first fetch on the join path.
			if (firstGetYPMsg)
				pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// This local variable hides the field of the same name, but both come from
			// myApp.getHttpManager().
			HttpManager hm = myApp.getHttpManager();
			content = hm.getYuePaoMsg(YPID);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			JSONObject json = null;
			try {
				if (content != null) {
					json = new JSONObject(content);
				}
				if (content != null
				    && (content == null || json.getBoolean("Success")
				    || json.getJSONObject("Data").length() > 1)) {

					// The flag is cleared only after a successful reply, so a retry after a
					// failure shows the loading dialog again.
					if (firstGetYPMsg)
						firstGetYPMsg = false;

					json = json.getJSONObject("Data");
					YPID = json.getString("YPID");
					NickName = json.getString("NickName");
					CreateTime = json.getString("CreateTime");
					Types = (int) json.getLong("Types");
					FieldId = (int) json.getLong("FieldId");
					FieldName = json.getString("FieldName");
					YPCounts = (int) json.getLong("YPCounts");

					JSONArray Points = json.getJSONArray("Points");
					if (Points != null && Points.length() > 0) {

						points = new ArrayList<Point>();
						for (int i = 0; i < Points.length(); i++) {
							Point point = new Point();
							point.setLat(Points.getJSONObject(i).getDouble(
							    "Lat"));
							point.setLng(Points.getJSONObject(i).getDouble(
							    "Lng"));
							point.setPointNo(Points.getJSONObject(i).getString(
							    "PointNo"));
							points.add(point);
						}
						myApp.setPoints(points);
					}
					// Unlike the create path, the screen is refreshed here after the points are
					// stored.
					setMessage();

				} else {
					myDialog = new AlertDialog.Builder(YuePaoActivity.this)
					    .create();
					myDialog.show();
					myDialog.getWindow().setContentView(R.layout.my_alertdialog);
					myDialog.setCanceledOnTouchOutside(false);
					((TextView) myDialog.getWindow().findViewById(
					    R.id.myDialogMsg)).setText("访问失败，请重试...");

					// 重试查询约跑
					myDialog.getWindow().findViewById(R.id.myDialog1btn)
					    .setOnClickListener(new View.OnClickListener() {

						    @Override
						    public void onClick(View v) {
							    myDialog.dismiss();
							    task = new GetYuePaoTask();
							    task.execute();
						    }
					    });
				}

			} catch (JSONException e) {
				// A malformed reply gets the same retry dialog as a failed request.
				myDialog = new AlertDialog.Builder(YuePaoActivity.this)
				    .create();
				myDialog.show();
				myDialog.getWindow().setContentView(R.layout.my_alertdialog);
				myDialog.setCanceledOnTouchOutside(false);
				((TextView) myDialog.getWindow()
				    .findViewById(R.id.myDialogMsg)).setText("访问失败，请重试...");

				// 重试查询约跑
				myDialog.getWindow().findViewById(R.id.myDialog1btn)
				    .setOnClickListener(new View.OnClickListener() {

					    @Override
					    public void onClick(View v) {
						    myDialog.dismiss();

						    task = new GetYuePaoTask();
						    task.execute();
					    }
				    });
			}
		}
	}
}
