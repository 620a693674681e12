/*
 * Runs the login screen shown at launch. It signs the user in either with an IMEI code saved in
 * the "loginIMEICode" preferences (LoginTask) or with a WeChat SDK authorization code and the
 * device IMEI (WXLoginTask). Both paths fetch the account details and pass them to
 * setLoginMessage. That method fills the User, UserStatic and SchoolRun objects held by
 * MyApplication, rewrites the FriendsMsg table and sets LoginOK. Each task's onPostExecute then
 * reads the shared fields LoginOK and AndroidVer, which were written on the background thread.
 * From them it chooses the update dialog, the main screen, or the login button. onRestart is where
 * the flow resumes after the settings screen, the authorization request or the update page.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.callaren.ipk.DBFriendMsgHelper;
import com.callaren.ipk.DBHelper;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.model.SchoolRun;
import com.callaren.ipk.model.User;
import com.callaren.ipk.model.UserStatic;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuardActivity extends Activity
{
	/**
	 * Stays hidden until a path finds no usable saved code; it is then revealed with showAction.
	 */
	private Button btnLogin;
	TranslateAnimation boyAnim = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_PARENT, 0.8f,
			TranslateAnimation.RELATIVE_TO_SELF, 0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0f);
	private DBFriendMsgHelper helper; // 好友的数据
	/**
	 * First opened on DBHelper's database in onCreate, then replaced by the writable FriendsMsg
	 * database in saveFriendsMsg.
	 */
	private SQLiteDatabase db;
	/**
	 * Built by setLoginMessage and consumed by saveFriendsMsg right after; it stays null until a
	 * login detail response has been parsed.
	 */
	private List<Map<String, Object>> friendsList = null;
	private Animation showAction; // 一个“显示”属性的动画

	private TelephonyManager tm; // 获取手机的IMEI码
	/**
	 * A null value means no saved login. onCreate and onRestart pick the automatic login or the
	 * login button by this value alone.
	 */
	private String IMEICode = null; // 保存的IMEICode
	private SharedPreferences preference; // 保存需要的值

	/**
	 * Read only when the login button is clicked, then sent with the authorization code by
	 * WXLoginTask.
	 */
	private String imei; // 手机的实时IMEI码
	private IWXAPI api;
	private MyApplication myApp;
	private String apkUrl;
	private String loginResult;
	private String loginContent;
	/**
	 * Both rewards come from the login response and are handed to MainActivity as extras by
	 * GoToMain.
	 */
	private int SingleReward = 0;// 单个奖励
	private int RewardMsgCount = 0;// 奖励消息条数
	/**
	 * Starts equal to the app's own version, so the version checks in onPostExecute see "not
	 * older" until a successful response overwrites it.
	 */
	private String AndroidVer; // 版本号
	AlertDialog myDialog;

	private ProgressDialog pd;
	private String code = null;// 微信进入时返回的code
	/**
	 * Becomes true only as the last step of setLoginMessage. LoginTask resets it before each run,
	 * but WXLoginTask does not.
	 */
	private boolean LoginOK = false;// 是否登陆成功
	/**
	 * Both tasks are kept in fields so that the dialog's cancel listener and onDestroy can cancel
	 * whichever one is running.
	 */
	private LoginTask task = null;
	private WXLoginTask wxTask = null;

	/**
	 * Chooses the start path from network state and the saved IMEI code, and wires the login
	 * button to the WeChat authorization request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		myApp = (MyApplication) getApplication();

		setContentView(R.layout.activity_guard);

		apkUrl = myApp.apkUrl;

		AndroidVer = myApp.version;
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); // 获取手机的IMEI码

		// Slides the button up from two of its own heights below into place over 1500 ms.
		this.showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 2f, Animation.RELATIVE_TO_SELF,
				0.0f);
		showAction.setDuration(1500);

		btnLogin = (Button) findViewById(R.id.login);

		pd = new LoadingDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(true); // 设置返回键能起作用
		// Cancelling WXLoginTask only stops it. Cancelling LoginTask also shows the button again
		// and clears the in-memory code, while the saved preference is left as it was. A cancelled
		// AsyncTask skips onPostExecute.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				MyToast.showToast(GuardActivity.this, 1000, "您取消了登陆");
				if (wxTask != null && wxTask.getStatus() == Status.RUNNING)
				{
					wxTask.cancel(true);
				}
				if (task != null && task.getStatus() == Status.RUNNING)
				{
					task.cancel(true);
					btnLogin.setAnimation(showAction);
					btnLogin.setVisibility(View.VISIBLE);
					IMEICode = null;
				}
			}
		});
		DBHelper helper0 = new DBHelper(this);
		db = helper0.getReadableDatabase();
		Cursor c = db.rawQuery("select * from QM_Person_Levels", null);
		c.moveToFirst();
		preference = getSharedPreferences("loginIMEICode",
				Context.MODE_PRIVATE);
		// Returns null when no code was ever saved or when LoginTask removed it after a failed
		// login.
		IMEICode = preference.getString("IMEICode", null);// 获得想要的键
		helper = new DBFriendMsgHelper(this);

		// There are three cases: online with a saved code starts the automatic login; online
		// without one shows the button; offline opens the settings dialog.
		if (isNetworkConnected() && IMEICode != null)
		{
			pd.show();
			if (task != null && task.getStatus() == Status.RUNNING)
			{
				task.cancel(true);
			}
			task = new LoginTask();
			task.execute();
		}
		else if (isNetworkConnected() && IMEICode == null)
		{// 没激活的情况
			btnLogin.setAnimation(showAction);
			btnLogin.setVisibility(View.VISIBLE);
		}
		else
		{
			// 无网络时弹出
			GoToNetwork();
		}
		// The authorization result is not handled here. onRestart reads the returned code from
		// myApp when this activity comes back to the foreground.
		btnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				imei = tm.getDeviceId(); // 获取手机的IMEI码
				// 防止没权限时获取不到
				if (imei != null && !imei.equals(""))
				{
					// 请求用户登陆
					api = WXAPIFactory.createWXAPI(GuardActivity.this,
							myApp.appID);
					// The SDK instance is registered with the app ID before the SendAuth request
					// is sent.
					api.registerApp(myApp.appID);

					final SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "wechat_sdk_demo_test";
					api.sendReq(req);
				}
				else
				{
					MyToast.showToast(GuardActivity.this, 5000,
							"未能读取您手机IMEI码，请开启系统相关权限再登陆!");
				}
			}
		});
	}

	/**
	 * 用于弹出网络设置对话框，以便转向网络设置页面
	 */
	public void GoToNetwork()
	{
		// 由Intent进入系统“无线和网络”设置
		final Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		// The dialog is shown before its window content is replaced, so the layout that the
		// builder installs on show does not overwrite my_alertdialog.
		myDialog = new AlertDialog.Builder(GuardActivity.this).create();
		myDialog.show();
		myDialog.setCanceledOnTouchOutside(false);
		myDialog.getWindow().setContentView(R.layout.my_alertdialog);
		// The layout holds a two-button group and a one-button group. Only the two-button group
		// (confirm and cancel) is shown.
		myDialog.getWindow().findViewById(R.id.myDialog2btn)
				.setVisibility(View.VISIBLE);
		myDialog.getWindow().findViewById(R.id.myDialog1btn)
				.setVisibility(View.INVISIBLE);
		((TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg))
				.setText("当前网络未连接，是否进入网络设置界面");

		// Confirm opens the wireless settings and keeps this activity alive. Coming back then runs
		// onRestart, which checks the network again.
		myDialog.getWindow().findViewById(R.id.confirm)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 开出Intent
						startActivity(intent);
						myDialog.dismiss();
					}
				});

		// Declining the settings leaves no way to log in, so the activity closes.
		myDialog.getWindow().findViewById(R.id.cancel)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						myDialog.dismiss();
						finish();
					}
				});

	}

	/**
	 * Resumes login after returning from the settings screen, the authorization request or the
	 * update page.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (!isNetworkConnected())
		{
			// 断网检测
			GoToNetwork();

		}
		else
		{
			code = myApp.getCode();
			// The authorization login runs only when no code is saved and myApp holds a non-empty
			// authorization code.
			if (isNetworkConnected() && IMEICode == null
					&& code != null && !code.equals(""))
			{
				wxTask = new WXLoginTask();
				// The argument 0 is ignored by doInBackground. The task runs on a fresh cached
				// thread pool instead of the default serial executor.
				wxTask.executeOnExecutor(Executors.newCachedThreadPool(), 0);
			}
			else if (isNetworkConnected() && IMEICode == null)
			{
				btnLogin.setAnimation(showAction);
				btnLogin.setVisibility(View.VISIBLE);
			}
			else if (isNetworkConnected() && IMEICode != null)
			{
				// An AsyncTask can run only once. A null or FINISHED task is replaced, and a
				// PENDING one is started. A task that is still RUNNING matches none of these
				// branches, so no second login starts.
				if (task == null)
				{
					pd.show();
					if (task != null && task.getStatus() == Status.RUNNING)
					{
						task.cancel(true);
					}
					task = new LoginTask();
					task.execute();
				}
				else if (task != null && task.getStatus() == Status.PENDING)
				{
					pd.show();

					if (task != null && task.getStatus() == Status.RUNNING)
					{
						task.cancel(true);
					}
					task.execute();
				}
				else if (task != null && task.getStatus() == Status.FINISHED)
				{
					pd.show();
					if (task != null && task.getStatus() == Status.RUNNING)
					{
						task.cancel(true);
					}
					task = new LoginTask();
					task.execute();
				}
			}
		}
	}

	/**
	 * Running tasks are cancelled so that their onPostExecute never touches this destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (task != null && task.getStatus() == Status.RUNNING)
		{
			task.cancel(true);
		}
		if (wxTask != null && wxTask.getStatus() == Status.RUNNING)
		{
			wxTask.cancel(true);
		}
	}

	/**
	 * Replaces every FriendsMsg row with friendsList. Each map must carry UserID, NickName, Sex,
	 * PersonId, PersonLevel, Scores, Lengths, Lifes and HeadImgUrl. A missing key fails on
	 * toString, and a non-numeric value fails in parseInt. Rank and Times are kept in the list but
	 * not stored.
	 */
	private void saveFriendsMsg()
	{
		helper = new DBFriendMsgHelper(this);
		db = helper.getWritableDatabase();
		// The old rows are deleted first, so the table holds only the latest friend list.
		String sql = "delete from FriendsMsg";
		db.execSQL(sql);
		db = helper.getWritableDatabase();

		for (Iterator<Map<String, Object>> iter = friendsList.iterator(); iter
				.hasNext();)
		{
			Map<String, Object> map = iter.next();
			// 指定需插入的列名和要插入的值
			ContentValues cv = new ContentValues();
			// Values arrive as String or Integer, and toString followed by parseInt accepts both.
			// For example, Scores 120 becomes "120" and then 120.
			cv.put("UserID",
					Integer.parseInt(map.get("UserID").toString()));
			cv.put("NickName", map.get("NickName")
					.toString());
			cv.put("Sex",
					Integer.parseInt(map.get("Sex").toString()));
			cv.put("PersonId",
					Integer.parseInt(map.get("PersonId").toString()));
			cv.put("PersonLevel",
					Integer.parseInt(map.get("PersonLevel").toString()));
			cv.put("Scores",
					Integer.parseInt(map.get("Scores").toString()));
			cv.put("Lengths",
					Integer.parseInt(map.get("Lengths").toString()));
			cv.put("Lifes",
					Integer.parseInt(map.get("Lifes").toString()));
			cv.put("HeadImgUrl", map.get("HeadImgUrl")
					.toString());
			db.insert("FriendsMsg", null, cv);
		}
		db.close();
	}

	/**
	 * Handles the authorization-login response on WXLoginTask's background thread. Nothing happens
	 * unless Success is true. A JSONException is printed and swallowed, so LoginOK and AndroidVer
	 * keep their earlier values.
	 */
	private void setLoginMsg(String content)
	{
		if (content != null)
		{
			try
			{
				JSONObject jo = new JSONObject(content);
				Boolean success = jo.getBoolean("Success");
				if (success == true)
				{
					JSONObject data = jo.getJSONObject("Data");
					String token = data.getString("Token");// 登陆的Token
					String userId = data.getString("UserId");// 登陆的UserId
					// This local variable shadows the field. Only the preference receives the
					// server's code, and the field keeps its old value.
					String IMEICode = data.getString("IMEICode");// 返回用于登陆的手机IMEI码。
					SingleReward = data.getInt("SingleReward");
					RewardMsgCount = data.getInt("RewardMsgCount");
					AndroidVer = data.getString("AndroidVer");

					// The token reaches HttpManager before the version check, so it is set even
					// when an update is required.
					myApp.getHttpManager().setToken(token);
					// For example, app version "1.5" against server "1.6" gives 1.5 < 1.6. Nothing
					// is saved here, and onPostExecute then shows the update dialog.
					if (Float.parseFloat(myApp.version) >= Float
							.parseFloat(AndroidVer))
					{
						SharedPreferences preference = getSharedPreferences(
								"loginIMEICode", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preference.edit();
						// Saving the code lets the next launch use LoginTask instead of a new
						// authorization.
						editor.putString("IMEICode", IMEICode); // 保存IMEI码
						editor.commit();

						myApp.setUserID(Integer.parseInt(userId));
						myApp.setAuthorizationAccessToken(token);
						loginContent = myApp.getHttpManager()
								.GetLoginInfoByUserId();
						if (loginContent != null)
						{
							try
							{
								setLoginMessage(loginContent);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}// loginContent包含了登陆返回信息，需另存
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself available. No active
	 * network gives false.
	 */
	public boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null ? networkInfo.isAvailable() : false;
	}

	/**
	 * 微信登陆
	 * 
	 * @param v
	 */
	public void btnWxLoginHandle(View v)
	{

	}

	/**
	 * LoginTask's counterpart of the tail of setLoginMsg(String). It sets the user ID and token
	 * and then fetches and parses the login details, but it does not write the preference. It is
	 * called from doInBackground. userId must be numeric for parseInt.
	 */
	public void setLoginMsg(String token, String userId)
	{
		myApp.setUserID(Integer.parseInt(userId));
		HttpManager hm = myApp.getHttpManager();
		myApp.setAuthorizationAccessToken(token);
		hm.setToken(token);
		loginContent = hm.GetLoginInfoByUserId();
		if (loginContent != null)
		{
			try
			{
				setLoginMessage(loginContent);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * 登陆成功进入主页面
	 */
	public void GoToMain()
	{
		Intent it = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("SingleReward", SingleReward);
		bundle.putInt("RewardMsgCount", RewardMsgCount);
		it.putExtras(bundle);
		startActivity(it);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		finish();
	}

	/**
	 * 提示需要更新版本
	 */
	public void ScanApkUrl()
	{
		myDialog = new AlertDialog.Builder(GuardActivity.this).create();
		myDialog.show();
		myDialog.setCanceledOnTouchOutside(false);
		myDialog.getWindow().setContentView(R.layout.my_alertdialog);
		myDialog.getWindow().findViewById(R.id.myDialog2btn)
				.setVisibility(View.VISIBLE);
		myDialog.getWindow().findViewById(R.id.myDialog1btn)
				.setVisibility(View.INVISIBLE);
		((TextView) myDialog.getWindow().findViewById(R.id.myDialogMsg))
				.setText("当前有新版本需要更新，请跳到下载地址更新后才可以继续使用!");

		myDialog.getWindow().findViewById(R.id.confirm)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						myDialog.dismiss();
						// 开出Intent
						Intent intent = new Intent();
						intent.setData(Uri.parse(apkUrl));
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);
					}
				});

		myDialog.getWindow().findViewById(R.id.cancel)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						myDialog.dismiss();
						finish();
					}
				});
	}

	/**
	 * Requires Success true and a non-empty Data holding User, UserStatic and FriendInfos.
	 * getJSONObject and getJSONArray throw JSONException when any of these is absent. Inside each
	 * object, a field is copied only when its key exists. SchoolRun is optional.
	 */
	public void setLoginMessage(String content) throws JSONException
	{
		JSONObject json = new JSONObject(content);
		if (json.getBoolean("Success")
				&& json.getJSONObject("Data").length() > 0)
		{

			JSONObject Data = json.getJSONObject("Data");
			JSONObject userJson = Data.getJSONObject("User");
			User user = new User();
			if (userJson.has("UserID"))
			{
				user.setUserId(userJson.getInt("UserID"));
			}
			if (userJson.has("City"))
			{
				user.setCity(userJson.getString("City"));
			}
			if (userJson.has("Country"))
			{
				user.setCountry(userJson.getString("Country"));
			}
			if (userJson.has("Province"))
			{
				user.setProvince(userJson.getString("Province"));
			}
			if (userJson.has("HeadImgUrl"))
			{
				user.setHeadImgUrl(userJson.getString("HeadImgUrl"));
			}
			if (userJson.has("NickName"))
			{
				user.setNickName(userJson.getString("NickName"));
			}
			if (userJson.has("Sex"))
			{
				user.setSex(userJson.getString("Sex"));
			}
			if (userJson.has("Level_Lengh"))
			{
				user.setLevel_Length(userJson.getInt("Level_Lengh"));
			}
			if (userJson.has("IsBgMusic"))
			{
				user.setIsBgMusic(userJson.getInt("IsBgMusic"));
			}
			if (userJson.has("IsSchoolMode"))
			{
				user.setIsSchoolMode(userJson.getInt("IsSchoolMode"));
			}

			if (userJson.has("Weights"))
			{
				user.setWeights(userJson.getInt("Weights"));
			}
			if (userJson.has("Heights"))
			{
				user.setHeights(userJson.getInt("Heights"));
			}
			if (userJson.has("Birthday"))
			{
				user.setBirthday(userJson.getString("Birthday"));
			}
			if (userJson.has("OldYears"))
			{
				user.setOldYears(userJson.getInt("OldYears"));
			}
			if (userJson.has("Mobile"))
			{
				user.setMobile(userJson.getString("Mobile"));
			}
			if (userJson.has("Verifyvode"))
			{
				user.setVerifycode(userJson.getInt("Verifyvode"));
			}

			// The user object is stored before UserStatic is parsed, so a later exception leaves
			// myApp with the new User but earlier other data.
			myApp.setUser(user);

			JSONObject userStaticJson = Data.getJSONObject("UserStatic");
			UserStatic userStatic = new UserStatic();
			if (userStaticJson.has("Diamonds"))
			{
				userStatic.setDiamonds(userStaticJson.getInt("Diamonds"));
			}
			if (userStaticJson.has("Lifes"))
			{
				userStatic.setLifes(userStaticJson.getInt("Lifes"));
			}
			if (userStaticJson.has("GoldCoins"))
			{
				userStatic.setGoldCoins(userStaticJson.getInt("GoldCoins"));
			}
			if (userStaticJson.has("FieldCount"))
			{
				userStatic.setFieldCount(userStaticJson.getInt("FieldCount"));
			}
			if (userStaticJson.has("MaxLengths"))
			{
				userStatic.setMaxLengths(userStaticJson.getInt("MaxLengths"));
			}
			if (userStaticJson.has("MaxScores"))
			{
				userStatic.setMaxScores(userStaticJson.getInt("MaxScores"));
			}
			if (userStaticJson.has("MaxSeconds"))
			{
				userStatic.setMaxSeconds(userStaticJson.getInt("MaxSeconds"));
			}
			if (userStaticJson.has("PersonCount"))
			{
				userStatic.setPersonCount(userStaticJson.getInt("PersonCount"));
			}
			if (userStaticJson.has("Powers"))
			{
				userStatic.setPowers(userStaticJson.getInt("Powers"));
			}
			if (userStaticJson.has("ScoreLevel"))
			{
				userStatic.setScoreLevel(userStaticJson.getInt("ScoreLevel"));
			}
			if (userStaticJson.has("The1Nums"))
			{
				userStatic.setThe1Nums(userStaticJson.getInt("The1Nums"));
			}
			if (userStaticJson.has("The2Nums"))
			{
				userStatic.setThe2Nums(userStaticJson.getInt("The2Nums"));
			}
			if (userStaticJson.has("The3Nums"))
			{
				userStatic.setThe3Nums(userStaticJson.getInt("The3Nums"));
			}
			if (userStaticJson.has("TotalLengths"))
			{
				userStatic.setTotalLengths(userStaticJson
						.getInt("TotalLengths"));
			}
			if (userStaticJson.has("TotalSeconds"))
			{
				userStatic.setTotalSeconds(userStaticJson
						.getInt("TotalSeconds"));
			}
			if (userStaticJson.has("TotalScores"))
			{
				userStatic.setTotalScores(userStaticJson.getInt("TotalScores"));
			}
			if (userStaticJson.has("UserId"))
			{
				userStatic.setUserId(userStaticJson.getInt("UserId"));
			}

			if (userStaticJson.has("LastPersonId"))
			{
				// The last-used person ID is stored through setPersonId.
				userStatic.setPersonId(userStaticJson.getInt("LastPersonId"));
			}
			if (userStaticJson.has("LastPersonLevels"))
			{
				userStatic.setLastPersonLevels(userStaticJson
						.getInt("LastPersonLevels"));
			}
			if (userStaticJson.has("LastPersonLifeValue"))
			{
				userStatic.setLastPersonLifeValue(userStaticJson
						.getInt("LastPersonLifeValue"));
			}
			if (userStaticJson.has("LastPersonLenValue"))
			{
				// Unlike the other statistics, this value is read as a double.
				userStatic.setLastPersonLenValue(userStaticJson
						.getDouble("LastPersonLenValue"));
			}

			myApp.setUserStatic(userStatic);

			JSONArray FriendInfos = Data.getJSONArray("FriendInfos");
			friendsList = new ArrayList<Map<String, Object>>();

			for (int i = 0; i < FriendInfos.length(); i++)
			{
				JSONObject friend = FriendInfos.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				// Rank is the 1-based position in server order, so the first friend gets 1.
				map.put("Rank", i + 1);
				if (friend.has("UserID"))
				{
					map.put("UserID", friend.getString("UserID"));
				}
				if (friend.has("NickName"))
				{
					map.put("NickName", friend.getString("NickName"));
				}
				if (friend.has("Sex"))
				{
					map.put("Sex", friend.getString("Sex"));
				}
				if (friend.has("Lengths"))
				{
					map.put("Lengths", friend.getString("Lengths"));
				}
				if (friend.has("Times"))
				{
					map.put("Times", friend.getString("Times"));
				}
				if (friend.has("PersonId"))
				{
					map.put("PersonId", friend.getString("PersonId"));
				}// 选人id
				if (friend.has("Scores"))
				{
					// Scores is kept as an Integer, while the other fields are kept as strings.
					// saveFriendsMsg converts both through toString.
					map.put("Scores", friend.getInt("Scores"));
				}
				if (friend.has("HeadImgUrl"))
				{
					map.put("HeadImgUrl", friend.getString("HeadImgUrl"));
				}
				if (friend.has("PersonLevel"))
				{
					map.put("PersonLevel", friend.getString("PersonLevel"));
				}
				if (friend.has("Lifes"))
				{
					map.put("Lifes", friend.getString("Lifes"));
				}
				friendsList.add(map);
			}
			// 上学跑数据
			if (Data.has("SchoolRun"))
			{
				JSONObject SchoolRunObj = Data.getJSONObject("SchoolRun");
				SchoolRun schoolRun = new SchoolRun();
				if (SchoolRunObj.has("UserId"))
				{
					schoolRun.setUserId(SchoolRunObj.getInt("UserId"));
				}
				if (SchoolRunObj.has("Sex"))
				{
					schoolRun.setSex(SchoolRunObj.getString("Sex"));
				}
				if (SchoolRunObj.has("SchoolId"))
				{
					schoolRun.setSchoolId(SchoolRunObj.getString("SchoolId"));
				}
				if (SchoolRunObj.has("MinSpeed"))
				{
					schoolRun.setMinSpeed(SchoolRunObj.getDouble("MinSpeed"));
				}
				if (SchoolRunObj.has("MaxSpeed"))
				{
					schoolRun.setMaxSpeed(SchoolRunObj.getDouble("MaxSpeed"));
				}
				if (SchoolRunObj.has("Lengths"))
				{
					schoolRun.setLengths(SchoolRunObj.getInt("Lengths"));
				}
				if (SchoolRunObj.has("IsNeedPhoto"))
				{
					schoolRun.setIsNeedPhoto(SchoolRunObj.getInt("IsNeedPhoto"));
				}
				myApp.setSchoolRun(schoolRun);
			}
			// Runs on the calling task's background thread. LoginOK is set only after every step
			// above succeeded; a thrown exception leaves it unchanged.
			saveFriendsMsg();
			LoginOK = true;
		}
	}

	// 用微信返回的code登陆
	class WXLoginTask extends AsyncTask<Object, Map<String, Object>, Object>
	{
		String content = null;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd.show();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			HttpManager hm = myApp.getHttpManager();
			content = hm.Login(code, imei);
			setLoginMsg(content);
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			pd.dismiss();
			// If the response failed, AndroidVer still holds its previous value, so this branch
			// needs a server version that was actually received as higher.
			if (Float.parseFloat(myApp.version) < Float.parseFloat(AndroidVer))
			{
				ScanApkUrl();
			}
			else if (LoginOK == true)
			{
				GoToMain();
			}
			else
			{
				MyToast.showToast(GuardActivity.this, 1000, "登陆失败，请重新登陆微信...");
			}
		}
	}

	/**
	 * Logs in with the saved IMEI code. onPostExecute can close this screen, ask for an update, or
	 * fall back to the login button.
	 */
	public class LoginTask extends AsyncTask<Object, String, Object>
	{
		boolean Success;

		@Override
		protected void onPreExecute()
		{
			// Both flags are cleared so that a previous run's result cannot decide this run's
			// outcome.
			Success = false;
			LoginOK = false;
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params)
		{

			HttpManager hm = myApp.getHttpManager();
			loginResult = hm.IMEICodeLogin(IMEICode);
			// 根据之前保存在偏好中的IMEICode调用登录接口进行登录
			if (loginResult != null)
			{
				try
				{
					JSONObject json = new JSONObject(loginResult);
					Success = json.getBoolean("Success");
					if (Success == true)
					{
						JSONObject Data = json.getJSONObject("Data");
						String Token = Data.getString("Token");
						String UserId = Data.getString("UserId");
						SingleReward = Data.getInt("SingleReward");
						RewardMsgCount = Data.getInt("RewardMsgCount");
						AndroidVer = Data.getString("AndroidVer");
						// If the app is older than the server version, the details are not fetched
						// and LoginOK stays false. onPostExecute then shows the update dialog.
						if (Float.parseFloat(myApp.version) >= Float
								.parseFloat(AndroidVer))
						{
							setLoginMsg(Token, UserId);
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Success false covers three cases: a null response, an unparsable response, and a server
		 * refusal. All of them drop the saved code. The last branch means Success was true but the
		 * detail fetch or parse failed, so the saved code is kept.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			if (Float.parseFloat(myApp.version) < Float.parseFloat(AndroidVer))
			{
				pd.dismiss();
				ScanApkUrl();
			}
			else if (LoginOK == true)
			{
				pd.dismiss();
				GoToMain();
			}
			else if (Success == false)
			{
				pd.dismiss();
				SharedPreferences preference = getSharedPreferences(
						"loginIMEICode", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();
				// Putting null in SharedPreferences removes the key, so the next getString returns
				// its default of null.
				editor.putString("IMEICode", null); // 清除IMEI码
				editor.commit();
				IMEICode = null;

				btnLogin.setAnimation(showAction);
				btnLogin.setVisibility(View.VISIBLE);
			}
			else
			{
				pd.dismiss();
				btnLogin.setAnimation(showAction);
				btnLogin.setVisibility(View.VISIBLE);
			}
		}
	}

}
