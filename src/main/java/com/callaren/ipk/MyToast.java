/*
 * Shows one custom-layout toast centred on screen, keeping it in a shared static field so that
 * each new call, or dimiss, cancels the previously shown toast first.
 */
package com.callaren.ipk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 改变Toast为自定义的样式
 *
 */
public class MyToast {
	static Toast toast;

	/**
	 * 设置toast的样式并显示
	 */
	@SuppressLint("ShowToast")
	public static  void showToast(Activity activity,int showTime,String content){
		if(toast!=null){
			toast.cancel();
		}
		
		//定义view的样式
		View view = activity.getLayoutInflater().inflate(R.layout.toast, null);
		
		// With null content the text from the toast layout itself stays shown.
		if(content!=null){	//如果内容不为空，就显示内容
			TextView toastTV=(TextView) view.findViewById(R.id.toastTV);
			toastTV.setText(content);
		}
		
		toast=new Toast(activity);
		toast.setGravity(Gravity.CENTER, 0, 0);;
		toast.setDuration(showTime);
		toast.setView(view);
		toast.show();
	}
	/**
	 * 移除Toast的显示
	 */
	public static void dimiss(Activity activity) {
		if(toast!=null){
			toast.cancel();
		}
	}
	
}
