/*
 * Settings screen for the signed-in user; it finishes at once if the application has no current
 * user. The music, offline-map and push rows use touch listeners that tint the row on press and
 * act on release. The music choice is saved as the boolean "Mute" in the "config" preferences,
 * where true is shown as "开". Logout opens a custom two-button dialog. Confirming it clears
 * "IMEICode" in the "loginIMEICode" preferences, opens GuardActivity and finishes this screen. The
 * version label is the app name followed by the application's version field.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callaren.ipk.MyApplication;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;

public class ConfigActivity extends Activity {
	private RelativeLayout btnmusic;
	private RelativeLayout downloadMap;
	private RelativeLayout push;

	private int currentProvinceId = 20;
	private String provinceName = null;
	private String cityName = null;

	private Button feedback;
	private Button btnBack;
	private Button loginOut;
	private TextView appVersion;

	/**
	 * In this class, true means music on: the label shows "开" for true and "关" for false.
	 */
	private boolean Mute; //音乐设置
	private boolean PushMute;
	private MyApplication myApp;
	private TextView music_open;
	private AlertDialog myDialog;
	/**
	 * Set to 1 when "开" is chosen and increased by one each time "关" is chosen.
	 */
	private int clickCount;// 音乐开关点击次数

	/**
	 * Both rotations pivot on the view's centre (0.5 of its width and height). onCreate gives them
	 * 300 ms durations, and showRotate keeps its final 90° angle.
	 */
	private RotateAnimation showRotate = new RotateAnimation(0, 90,
			Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF,
			(float) 0.5);
	private RotateAnimation hideRotate = new RotateAnimation(90, 0,
			Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF,
			(float) 0.5);
	 private Animation showtime;
     /**
      * Shrinks a view to 80% about its centre. It is static, so all instances of this class share
      * one animation object.
      */
     static Animation anim = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
             Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
             0.5f);

	private SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        
        //得到全局变量
        myApp = (MyApplication) getApplication();
        setContentView(R.layout.activity_config);
        
        // The guard runs before any view is looked up, so a missing user leaves every listener
        // unset.
        if(myApp.getCurrentUser() == null){
        	ConfigActivity.this.finish();
        } else {
        
        downloadMap = (RelativeLayout) findViewById(R.id.downloadMap);
        feedback = (Button) findViewById(R.id.feedback);
        TouchAnimation.setOnTouchAnim(feedback, 200);
        btnBack = (Button) findViewById(R.id.btnBack);
        TouchAnimation.setOnTouchAnim(btnBack, 200);
        loginOut = (Button) findViewById(R.id.login_out);
        TouchAnimation.setOnTouchAnim(loginOut, 200);
        appVersion = (TextView) findViewById(R.id.appVersion);
        music_open = (TextView) findViewById(R.id.music_open);
        btnmusic = (RelativeLayout)findViewById(R.id.btnmusic);
        push = (RelativeLayout) findViewById(R.id.push);
        
        showRotate.setDuration(300);
		showRotate.setFillAfter(true);
		hideRotate.setDuration(300);
		
		push.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN : 
					push.setBackgroundColor(getResources().getColor(R.color.action_down_color));
					break;
				case MotionEvent.ACTION_UP : 
					// 0x000000 has zero alpha in ARGB, so the row becomes transparent, not black.
					push.setBackgroundColor(0x000000);
					Toast.makeText(ConfigActivity.this, "该功能暂时还没开放", Toast.LENGTH_SHORT).show();
					break;
				}
				// Returning false does not consume the event, so the view's own touch handling
				// still runs after this listener.
				return false;
			}
		});
        
        preference = getSharedPreferences("config", Context.MODE_PRIVATE); 
	    
	    // Missing keys fall back to music on and push off, so on a first launch the label reads
	    // "开".
	    Mute = preference.getBoolean("Mute", true);//默认为开
	    PushMute = preference.getBoolean("PushMute", false);//默认为关
	    if (!Mute) {
		    music_open.setText("关");
	    } else if (Mute) {
	    	music_open.setText("开");
	    }

        downloadMap.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN : 
					downloadMap.setBackgroundColor(getResources().getColor(R.color.action_down_color));
					break;
				case MotionEvent.ACTION_UP : 
					downloadMap.setBackgroundColor(0x000000);
					Intent intent = new Intent(ConfigActivity.this, DownloadMapActivity.class);
					startActivity(intent);
					break;
				}
				return false;
			}
		});

        // The button is hidden, but its listener is still attached.
        feedback.setVisibility(View.INVISIBLE);
        // 点击事件
        feedback.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfigActivity.this,
                        FeedbackActivity.class);
                startActivity(intent);
            }
        });
        
        // 账号注销
        loginOut.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                myDialog = new AlertDialog.Builder(ConfigActivity.this)
                        .create();
                // The custom layout is set after show(), so it replaces the content the dialog
                // installs when it is shown.
                myDialog.show();
                myDialog.setCanceledOnTouchOutside(false);
                myDialog.getWindow().setContentView(R.layout.my_alertdialog);
                // The shared dialog layout has one-button and two-button variants; this shows the
                // two-button one (confirm and cancel).
                myDialog.getWindow().findViewById(R.id.myDialog2btn).setVisibility(View.VISIBLE);
                myDialog.getWindow().findViewById(R.id.myDialog1btn).setVisibility(View.INVISIBLE);
                ((TextView)myDialog.getWindow().findViewById(R.id.myDialogMsg)).setText("您确定要注销帐户？");
                myDialog.getWindow().findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						
						//把sharepreferen中的imeicode删除掉
				        preference = getSharedPreferences("loginIMEICode", Context.MODE_PRIVATE);
						SharedPreferences.Editor myEditor= preference.edit();
						// Putting null through the editor removes the key. commit() writes
						// synchronously before the next screen starts.
						myEditor.putString("IMEICode", null);
						myEditor.commit();
						
						Intent intent = new Intent(ConfigActivity.this,GuardActivity.class);
						startActivity(intent);
						ConfigActivity.this.finish();
						
					}
				});
                myDialog.getWindow().findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
					}
				});
            }
        });

        
        btnmusic.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN : 
					btnmusic.setBackgroundColor(getResources().getColor(R.color.action_down_color));
					break;
				case MotionEvent.ACTION_UP : 
					btnmusic.setBackgroundColor(0x000000);
					// Index 0 turns music on and index 1 turns it off; the chosen index arrives as
					// which.
					final String[] items = {"开","关"};
					AlertDialog.Builder builder= new AlertDialog.Builder(ConfigActivity.this);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// items[which] is compared by reference to the same literal; it
							// matches for index 0.
							if(items[which] == "开"){
								music_open.setText("开");
								clickCount = 1;
								Toast.makeText(ConfigActivity.this, "打开音乐", Toast.LENGTH_SHORT).show();
								SharedPreferences.Editor myEditor= preference.edit();
								myEditor.putBoolean("Mute", true);
								myEditor.commit();
							}else{
								music_open.setText("关");
								Toast.makeText(ConfigActivity.this, "关闭音乐", Toast.LENGTH_SHORT).show();
								SharedPreferences.Editor myEditor= preference.edit();
								myEditor.putBoolean("Mute", false);
								myEditor.commit();

								
								clickCount++;
							}
							
						}
					});
					builder.create().show();
					break;
				}
				return false;
			}
		});

         // 设置版本信息
        appVersion.setText(getResources().getString(R.string.app_name) + myApp.version);
    }
    }

	/**
	 * Reports whether the text parses as a Java int. "12" and "-3" give true; "1.5", "3000000000",
	 * an empty string and null give false, because valueOf throws and the exception is swallowed.
	 */
	public boolean isNumber(String number) {
        boolean valid = false;
        try {
            Integer.valueOf(number);
            valid = true;
        } catch (Exception e) {

        }
        return valid;
    }

    /**
     * Finishes the screen and returns to the previous activity.
     */
    public void btnBackHandle(View v) {
        this.finish();
    }

   
}
