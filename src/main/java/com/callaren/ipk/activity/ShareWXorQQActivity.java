/*
 * Shows the score, best score, distance and a saved route screenshot, and shares that image to
 * WeChat. onCreate registers the app with WeChat and fills the views from intent extras. A tap
 * records in MyApplication whether the share goes to the timeline, then calls WXShare with flag 0
 * for a friend or 1 for the timeline.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callaren.ipk.MyApplication;
import com.callaren.ipk.R;
import com.callaren.ipk.WXShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareWXorQQActivity extends Activity implements View.OnClickListener {

	private MyApplication myApp;
	private IWXAPI api;
	private Bitmap routeBmp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		myApp = (MyApplication) getApplication();
		// The API is created and registered with the same appID before any share request is sent.
		api = WXAPIFactory.createWXAPI(this, myApp.appID, true);
		api.registerApp(myApp.appID);

		// The extras must be present, because getExtras() is used without a null check.
		Bundle bundle = getIntent().getExtras();
		((TextView) findViewById(R.id.share_score)).setText("" + bundle.getInt("score"));
		((TextView) findViewById(R.id.shareBestScore)).setText("最高分:" + bundle.getInt("bestScore"));
		((TextView) findViewById(R.id.shareTextView)).setText("跑了" + (int) bundle.getDouble("distance") + "m");
		// ScreenShotMapActivity 保存的路线截图
		routeBmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/qmpb/Screenshot/gameRoute.png");
		((ImageView) findViewById(R.id.ipkImage)).setImageBitmap(routeBmp);

		findViewById(R.id.share_back).setOnClickListener(this);
		findViewById(R.id.shareToWXFriend).setOnClickListener(this);
		findViewById(R.id.shareToWXFriendCircle).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_back:
			finish();
			break;
		case R.id.shareToWXFriend:
			myApp.setWXQuanShare(false);
			WXShare.shareWX(api, this, 0, routeBmp);
			break;
		case R.id.shareToWXFriendCircle:
			myApp.setWXQuanShare(true);
			WXShare.shareWX(api, this, 1, routeBmp);
			break;
		}
	}
}
