/*
 * Captures the whole activity window by drawing its decor view into a new ARGB_8888 bitmap of the
 * same size. The view must already be laid out, because a zero width or height makes createBitmap
 * fail.
 */
package com.callaren.ipk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * 截取整个窗口（含状态栏）
 */
public class ShotScreen {

	public static Bitmap takeScreenshotForActivity(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
