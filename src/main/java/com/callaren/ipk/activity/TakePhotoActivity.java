/*
 * Takes a photo by grabbing a single preview frame instead of using the camera's capture call. The
 * shutter asks for a one-shot preview callback. onPreviewFrame converts the NV21 frame to RGB,
 * rotates it upright and stores it in a static field for PreviewImageActivity. When the preview
 * returns result 1, this screen passes 1 back; any other result resumes the camera for another
 * try.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;

public class TakePhotoActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Static so PreviewImageActivity can read the photo through getPrviewImageBitMap instead of
	 * receiving it in an intent; it holds only the latest photo.
	 */
	private static Bitmap previewBitmap;
	private Camera camera;
	private ImageButton startCameraBtn;

	public static Bitmap getPrviewImageBitMap() {
		return previewBitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_takephoto);
		((SurfaceView) findViewById(R.id.surfaceView)).getHolder().addCallback(this);
		startCameraBtn = (ImageButton) findViewById(R.id.startCameraBtn);
		TouchAnimation.setOnTouchAnim(startCameraBtn, 200);
		startCameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera != null) {
					// The button is disabled until the preview screen returns, so one tap yields
					// one photo.
					startCameraBtn.setEnabled(false);
					// The one-shot callback delivers only the next frame and then removes itself.
					camera.setOneShotPreviewCallback(TakePhotoActivity.this);
				}
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			Camera.Parameters p = camera.getParameters();
			if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(p);
			}
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// The shutter is enabled only once the preview is running.
			startCameraBtn.setEnabled(true);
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
			camera.release();
			camera = null;
		}
	}

	// 取下一帧预览(NV21)作为照片
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		int[] px = new int[w * h];
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				// In NV21, each 2x2 block shares one V,U byte pair after the Y plane. Example:
				// with w=640, h=480, pixel i=3, j=5 reads k = 307200 + 2*640 + 2 = 308482.
				int y = data[j * w + i] & 0xff, k = w * h + j / 2 * w + (i & ~1);
				int v = (data[k] & 0xff) - 128, u = (data[k + 1] & 0xff) - 128;
				// The usual full-range YUV-to-RGB formulas, with each channel clamped into 0..255.
				px[j * w + i] = Color.rgb(clamp(y + 1.402f * v), clamp(y - 0.344f * u - 0.714f * v), clamp(y + 1.772f * u));
			}
		Bitmap bm = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
		// 竖屏拍摄,图片转正
		Matrix m = new Matrix();
		// The sensor frame is landscape, so a 90-degree turn makes the portrait shot upright.
		m.postRotate(90);
		previewBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		Intent it = new Intent(this, PreviewImageActivity.class);
		it.putExtra("photoName", getIntent().getStringExtra("photoName"));
		startActivityForResult(it, 1);
	}

	private static int clamp(float x) {
		// The value is rounded and then bounded: 300.4 gives 255, -5.2 gives 0.
		return Math.max(0, Math.min(255, Math.round(x)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1 from the preview screen is passed on to this screen's caller.
		if (resultCode == 1) {
			setResult(1);
			finish();
		} else if (camera != null) {
			camera.startPreview();
			startCameraBtn.setEnabled(true);
		}
	}
}
