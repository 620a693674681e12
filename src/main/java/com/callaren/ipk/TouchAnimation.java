/*
 * Gives a view a press effect. On touch down it scales the view up around its centre over the
 * given time. On up or cancel the scale is cleared.
 */
package com.callaren.ipk;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * 按下时放大控件，松开时还原
 */
public class TouchAnimation {

	public static void setOnTouchAnim(View view, final int ms) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Scales from 1.0 to 1.2 on both axes, pivoting at half the view's own width
					// and height.
					Animation anim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(ms);
					// fillAfter keeps the enlarged size after the animation ends, until
					// clearAnimation on release.
					anim.setFillAfter(true);
					v.startAnimation(anim);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.clearAnimation();
					break;
				}
				return false;// 不拦截，点击事件照常触发
			}
		});
	}
}
