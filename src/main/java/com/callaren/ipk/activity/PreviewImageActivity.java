/*
 * Shows the bitmap held by TakePhotoActivity and lets the user confirm or cancel it. Confirming
 * writes that bitmap as a JPEG at quality 90 into /sdcard/qmpb/school/, named from the "photoName"
 * intent extra, then sets result code 1 and closes. Cancelling closes without setting a result, so
 * the caller gets the default cancelled code. Both buttons get the shared touch animation with
 * 200.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PreviewImageActivity extends Activity {

	private ImageView imageView;
	private ImageButton imageCommitBtn;
	private ImageButton imageCancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_preview_image);
		initView();
	}

	private void initView() {
		imageView = (ImageView) findViewById(R.id.previewImage);
		imageCommitBtn = (ImageButton) findViewById(R.id.submitCameraBtn);
		imageCancelBtn = (ImageButton) findViewById(R.id.cancelCameraBtn);
		imageCommitBtn.setOnClickListener(new subMitCameraOnClick());
		imageCancelBtn.setOnClickListener(new cancelCameraOnClick());
		TouchAnimation.setOnTouchAnim(imageCommitBtn, 200);
		TouchAnimation.setOnTouchAnim(imageCancelBtn, 200);
		// The same static bitmap is read again on submit, so what is saved is what is shown.
		imageView.setImageBitmap(TakePhotoActivity.getPrviewImageBitMap());
	}

	/**
	 * Creates the directory if it is missing and builds the path from bitName plus the extension
	 * written in the code. An IOException from createNewFile is ignored, so opening the stream
	 * decides success; if opening fails, the error is logged and nothing is written. Flush and
	 * close errors are only logged.
	 */
	public void saveMyBitmap(String bitName, Bitmap mBitmap) {
		File dir = new File("/sdcard/qmpb/school/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File f = new File("/sdcard/qmpb/school/" + bitName + ".txt");
		try {
			f.createNewFile();
		} catch (IOException e1) {
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Encodes the bitmap as JPEG at quality 90 straight into the file stream.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消按钮的点击事件
	 * */
	class cancelCameraOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * 提交按钮的点击事件：保存图片后返回
	 * */
	class subMitCameraOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Bitmap bitmap = TakePhotoActivity.getPrviewImageBitMap();
			// If the extra is absent, bitName is null and string concatenation turns it into the
			// text null in the path.
			saveMyBitmap(getIntent().getStringExtra("photoName"), bitmap);
			setResult(1);
			finish();
		}
	}

}
