/*
 * Scans QR codes from the live camera preview and opens the screen the code points to.
 * surfaceCreated opens the camera and registers this activity for every preview frame.
 * onPreviewFrame decodes the frame and matches the text against the app's scanUrl template. A
 * YuePao, Game or numeric addFriend code starts the matching activity and finishes this one.
 * surfaceDestroyed releases the camera.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private Camera.Size size;
	private final QRCodeReader reader = new QRCodeReader();
	// scanUrl 的两个 %s 为 action 和 id
	private Pattern scanPattern;
	/**
	 * The last text that couldn't be used, so the same code seen on many frames toasts only once.
	 */
	private String lastText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_qr_code);
		MyApplication myApp = (MyApplication) getApplication();
		// The template is quoted literally, and each %s turns into a lazy capture group. Example:
		// "a/%s/b/%s" becomes \Qa/\E(.+?)\Q/b/\E(.+?)\Q\E, and group 1 is the action, group 2 the
		// id.
		scanPattern = Pattern.compile(Pattern.quote(myApp.scanUrl).replace("%s", "\\E(.+?)\\Q"));
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			Camera.Parameters p = camera.getParameters();
			// Continuous focus is set only when the device lists it.
			if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(p);
			}
			// The preview size is kept for decoding, because frames arrive at this size.
			size = p.getPreviewSize();
			// This rotates only the on-screen preview for portrait; frame data stays in sensor
			// orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			MyToast.showToast(this, 1000, "无法打开相机");
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is detached before release, so no frame is delivered to a released
			// camera.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	// 每一帧 NV21 预览图的亮度部分按二维码解码
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		String text;
		try {
			// The first width*height bytes of an NV21 frame are the luminance plane, and that
			// plane is all the reader uses.
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
		} catch (ReaderException e) {
			// No QR code in this frame; the next frame is tried.
			return;
		}
		Intent it = null;
		Matcher m = scanPattern.matcher(text);
		if (m.matches()) {
			String action = m.group(1), id = m.group(2);
			if (action.equals("YuePao")) {
				it = new Intent(this, YuePaoActivity.class).putExtra("YPID", id);
			} else if (action.equals("Game")) {
				it = new Intent(this, HuntGameActivity.class).putExtra("GameId", id);
			} else if (action.equals("addFriend") && id.matches("\\d+")) {
				// addFriend is accepted only with an all-digit id, which is then passed as an int
				// UserID.
				it = new Intent(this, UserInfoActivity.class).putExtra("UserID", Integer.parseInt(id));
			}
		}
		if (it == null) {
			if (!text.equals(lastText)) {
				lastText = text;
				MyToast.showToast(this, 1000, "无法识别的二维码");
			}
			return;
		}
		// Frames stop before the next screen starts, so later frames can't launch it a second
		// time.
		cam.setPreviewCallback(null);
		startActivity(it);
		finish();
	}
}
