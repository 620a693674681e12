/*
 * Stacks the arrow drawable, scaled to half width and 40% height, in a 72-pixel band above a car
 * bitmap and returns the combined ARGB image. The car bitmap passed in is recycled, so callers
 * must not draw it afterwards.
 */
package com.callaren.ipk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class ArrowCar {
	public static Bitmap MakeArrowCar(Context context, Bitmap bitmapCar){
		// Width follows the car, so any arrow wider than the car is clipped.
		Bitmap bitmap = Bitmap.createBitmap(bitmapCar.getWidth(),bitmapCar.getHeight()+72, Bitmap.Config.ARGB_8888);
		Bitmap bitmapArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);
    	//创建缩放所需矩阵  
    	Matrix mx = new Matrix();  
    	mx.postScale(0.5F, 0.4F);
        //放缩图片  
        bitmapArrow= Bitmap.createBitmap(bitmapArrow, 0, 0, bitmapArrow.getWidth(), bitmapArrow.getHeight(), mx, true); 
		Canvas canvas=new Canvas(bitmap);
		canvas.drawBitmap(bitmapArrow, 0, 0, null);
		canvas.drawBitmap(bitmapCar, 0, 72, null);
		canvas.save();
		canvas.restore();
		bitmapArrow.recycle();
		bitmapCar.recycle();
		return bitmap;
	}
}
