/*
 * Lets the user fill in and submit a new assemble order: a name, a start time, a map coordinate
 * and an address. init seeds the form from the application's current location, with a default time
 * one week ahead. It then wires each row to a dialog, a wheel time picker or a coordinate-picking
 * activity, and each one writes its chosen value back into a label. On commit, IsMessageOK checks
 * the labels, and UploadAssemble sends them and the picked lat/lng through the shared HttpManager
 * off the UI thread. A toast reports the outcome.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LegalString;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;
import com.callaren.ipk.timeselector.JudgeDate;
import com.callaren.ipk.timeselector.ScreenInfo;
import com.callaren.ipk.timeselector.WheelMain;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 该类实现创建集结令的功能，请求网络更新当前申请，并将申请成功与否显示出来
 */
public class AssembleCreateActivity extends Activity{
	private Button commit;
	private Button back;
	private TextView assembleName;
	private TextView assembleTime;
	private TextView assembleCoordinate;
	private TextView assembleAddress;
	private TextView assembleTimeSpan;
	private Calendar calendar;
	private BDLocation location;
	private LatLng assembleLatLng;
	private LoadingDialog pd;
	private RelativeLayout assembleNameLayout;
	private RelativeLayout assembleTimeLayout;
	private RelativeLayout assembleCoordinateLayout;
	private RelativeLayout assembleAddressLayout;
	private MyApplication myApp;
	/**
	 * lat and lng start at the application's LatLng and are replaced only by the coordinate
	 * picker's result; these two values, not location, are what gets uploaded.
	 */
	private double lat;
	private double lng;
	/**
	 * One pattern is shared by the default time label, the parsing of the picker's text and the
	 * time string sent on upload, so all three must stay in the same format.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private WheelMain wheelMain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		setContentView(R.layout.activity_assemble_create);
		// init reads the location's coordinates and address straight away, so without a location
		// the screen is closed before any view is wired.
		if(myApp.getLocation() == null)
		{
			finish();
		}
		else
		{
			init();
		}
	}
	
	public void init()
	{
		pd = new LoadingDialog(this);
		location = myApp.getLocation();
		lat = myApp.getLatLng().latitude;
		lng = myApp.getLatLng().longitude;
		assembleLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		commit = (Button)findViewById(R.id.assemble_create_commit);
		back = (Button)findViewById(R.id.assemble_create_back);
		TouchAnimation.setOnTouchAnim(commit, 200);
		TouchAnimation.setOnTouchAnim(back, 200);
		
		assembleTimeSpan = (TextView)findViewById(R.id.assemble_create_timeSpan);
		assembleName = (TextView)findViewById(R.id.assemble_create_name);
		assembleTime = (TextView)findViewById(R.id.assemble_create_time);
		assembleCoordinate = (TextView)findViewById(R.id.assemble_create_coordinate);
		assembleAddress = (TextView)findViewById(R.id.assemble_create_address);
		assembleNameLayout = (RelativeLayout)findViewById(R.id.assemble_create_nameLayout);
		assembleTimeLayout = (RelativeLayout)findViewById(R.id.assemble_create_timeLayout);
		assembleCoordinateLayout = (RelativeLayout)findViewById(R.id.assemble_create_coordinateLayout);
		assembleAddressLayout = (RelativeLayout)findViewById(R.id.assemble_create_addressLayout);
		
		// Because the time label is prefilled here, the commit check never has to test it; the
		// remaining-time label stays blank until a time is confirmed in the picker.
		Date date = new Date();
		calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, 7);  //设置集结令默认参与者活动释放时间为一个星期
		date = calendar.getTime();
		String time = dateFormat.format(date);
		assembleTime.setText(time);
		assembleAddress.setText(location.getAddrStr());
		
		assembleNameLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				final EditText nameTV = new EditText(AssembleCreateActivity.this);
				new AlertDialog.Builder(AssembleCreateActivity.this).setTitle("集结名称")
				.setView(nameTV)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						String name = nameTV.getText().toString();
						// Empty input is ignored and illegal input only shows a toast, so in both
						// cases the previous name is kept.
						if(name!=null && !name.equals("")){
							if(LegalString.islegalChar(name))
							{
								assembleName.setText(name);
							}
							else
							{
								MyToast.showToast(AssembleCreateActivity.this, 1000, "您输入的名称包含非法字符");
							}
						}

					}
				})
				.setNegativeButton("取消", null)
				.show();
			}
		});
		
		assembleTimeLayout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v,MotionEvent event)
			{
				// The picker opens on ACTION_DOWN only, and the listener returns false so the
				// touch is not consumed.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					LayoutInflater inflater = LayoutInflater.from(AssembleCreateActivity.this);
					View timepickerView = inflater.inflate(R.layout.timepicker, null);
					ScreenInfo screenInfo = new ScreenInfo(AssembleCreateActivity.this);
					wheelMain = new WheelMain(timepickerView,true);
					wheelMain.screenheight = screenInfo.getHeight();
					
					// calendar is reset to now and then overwritten with the label's time if that
					// text matches the pattern, so the wheels start at the shown time, or at now
					// if it cannot be read.
					calendar = Calendar.getInstance();
					String time=assembleTime.getText().toString();
					if(JudgeDate.isDate(time, "yyyy-MM-dd HH:mm")){
						try{
							calendar.setTime(dateFormat.parse(time));
						}catch (ParseException e){
							e.printStackTrace();
						}
					}
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DATE);
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					
					wheelMain.initDateTimePicker(year,month,day,hour,minute);
					new AlertDialog.Builder(AssembleCreateActivity.this).setTitle("请选择集结令举行时间")
							.setView(timepickerView)
							.setPositiveButton("确定", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// If the picker's text cannot be parsed, chosenCalendar keeps
									// the current time, which gives a span near zero and is
									// rejected below.
									Calendar chosenCalendar=Calendar.getInstance();
									try {
										chosenCalendar.setTime(dateFormat.parse(wheelMain.getTime()));
									} catch (ParseException e1) {
										e1.printStackTrace();
									}
									long chosenMillis = chosenCalendar.getTimeInMillis();
									calendar = Calendar.getInstance();
									long nowMillis = calendar.getTimeInMillis();
									// Whole minutes from now to the chosen time, truncated; only
									// 60 to 10080 minutes (one hour to seven days) is accepted.
									int timeSpan = (int) ((chosenMillis-nowMillis)/60000);
									if(timeSpan<60||timeSpan>10080){
										MyToast.showToast(AssembleCreateActivity.this, 1000, "时间必须大于当前1小时并小于7天，请重新设置...");
									}
									else{
										assembleTime.setText(wheelMain.getTime());
										// Splits the minutes into days, hours and minutes, e.g.
										// 1500 gives 1 day, (1500-1440)/60 = 1 hour and
										// 1500-1440-60 = 0 minutes, shown as 剩1天1时0分.
										int days = timeSpan/(24*60);
										int hours = (timeSpan-days*24*60)/(60);
										int minutes = timeSpan-days*60*24-hours*60;
										assembleTimeSpan.setText("剩"+days+"天"+hours+"时"+minutes+"分");
									}
								}
								
							})
						.setNegativeButton("取消", null)
						.show();

				}
				return false;
			}
		});
		
		assembleCoordinateLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AssembleCreateActivity.this, AssembleSelectCoordinateActivity.class);
				// Request code 1 is the one onActivityResult matches to read the picked
				// coordinate.
				startActivityForResult(intent, 1);
			}
		});

		assembleAddressLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				final EditText addressTV = new EditText(AssembleCreateActivity.this);
				// The dialog is prefilled with the current address, so the user edits the geocoded
				// text instead of typing it again.
				addressTV.setText(assembleAddress.getText().toString());
				new AlertDialog.Builder(AssembleCreateActivity.this).setTitle("集结地址")
				.setView(addressTV)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						String address = addressTV.getText().toString();
						if(address!=null && !address.equals("")){
							if(LegalString.islegalChar(address))
							{
								assembleAddress.setText(address);
							}
							else
							{
								MyToast.showToast(AssembleCreateActivity.this, 1000, "您输入的地址包含非法字符");
							}
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned intent with request code 1 updates the coordinate, whatever the result
		// code; a missing extra falls back to the application's LatLng.
		if(requestCode==1 && data!=null){
			lat = data.getDoubleExtra("Lat", myApp.getLatLng().latitude);
			lng = data.getDoubleExtra("Lng", myApp.getLatLng().longitude);
			// This is the only place the coordinate label gets text, so commit is refused until a
			// coordinate has been picked.
			assembleCoordinate.setText("经度:"+lng+"\n纬度:"+lat);
		}
	}
	
	
	/**
	 * 点击返回
	 * @param v
	 */
	public void btnBack(View v)
	{
		finish();
	}
	
	/**
	 * 点击提交，判断信息是否满足要求，提交集结令
	 * @param v
	 */
	public void btnCommit(View v)
	{
		// The upload runs only when name, coordinate and address labels are all non-empty.
		if(IsMessageOK())
			new UploadAssemble().execute();
	}
	
	/**
	 * 判断提交的信息是否符合要求，判断标准不可为空
	 * @return
	 */
	public boolean IsMessageOK()
	{
		// The checks run in the order name, coordinate, address, and only the first empty field
		// gets a toast.
		boolean isOK = false;
		if(assembleName.getText().toString()==null || assembleName.getText().toString().equals(""))
		{
			MyToast.showToast(this, 1000, "集结令名称不能为空哦...");
		}
		else if((assembleCoordinate.getText().toString()==null || assembleCoordinate.getText().toString().equals("")))
		{
			MyToast.showToast(this, 1000, "集结令坐标不能为空哦...");
		}
		else if(assembleAddress.getText().toString()==null || assembleAddress.getText().toString().equals(""))
		{
			MyToast.showToast(this, 1000, "集结令地址为能为空哦...");
		}
		else
		{
			isOK = true;
		}
		return isOK;
	}
	
	/**
	 * 提交集结令
	 *
	 */
	private class UploadAssemble extends AsyncTask<Object, Object, Object>
	{
		/**
		 * success is written in doInBackground and read in onPostExecute on the UI thread, after
		 * the background step has finished.
		 */
		boolean success = false;
		String province="";
		String city = "";
		String district = "";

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
			// Without a location, province, city and district are sent as empty strings.
			if(location!=null){
				province = location.getProvince();
				city = location.getCity();
				district = location.getDistrict();
			}

			// Spaces are stripped from name and address before sending; the time goes out as the
			// label text in the shared pattern.
			success = hm.uploadAssemble(assembleName.getText().toString().replace(" ", ""),
					lat, lng,
					assembleAddress.getText().toString().replace(" ", ""),
					province, city, district, "1",
					assembleTime.getText().toString(), "0", 0, 100);
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			pd.dismiss();
			// The loading dialog is dismissed in both cases, and the screen stays open after
			// success.
			if(success)
			{
				MyToast.showToast(AssembleCreateActivity.this, 1000, "您已成功创建集结令'"+assembleName.getText().toString()+"'");
			}
			else
				MyToast.showToast(AssembleCreateActivity.this, 1000, "提交请求失败，请重试...");
		}
		
	}

}
