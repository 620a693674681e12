// Stand-in for the Baidu Map SDK's BitmapDescriptor: a marker icon, decoded when first needed.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public final class BitmapDescriptor {
	private final int resId;
	private Bitmap bitmap;

	BitmapDescriptor(int resId, Bitmap bitmap) {
		this.resId = resId;
		this.bitmap = bitmap;
	}

	Bitmap getBitmap() {
		if (bitmap == null && resId != 0)
			bitmap = BitmapFactory.decodeResource(SDKInitializer.getContext().getResources(), resId);
		return bitmap;
	}

	public void recycle() {
		if (bitmap != null)
			bitmap.recycle();
	}
}
