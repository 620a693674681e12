/*
 * Shows a looping slideshow of four pet drawables in an ImageSwitcher. The Next and Prev buttons
 * and horizontal flings all go through next() and prev(), which move the shared index with
 * wraparound and then set the image. The activity closes at once when the application has no
 * current user.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.callaren.ipk.MyApplication;
import com.callaren.ipk.R;

public class PetListActivity extends Activity implements ViewSwitcher.ViewFactory {
	
	ImageSwitcher isPet;
	MyApplication myApp;
	Integer[] petImgArr = new Integer[] { R.drawable.p1, R.drawable.p2,
			R.drawable.p3, R.drawable.p4};
	/**
	 * Starts at -1 so that the first next() call in onCreate moves it to 0 and shows the first
	 * image.
	 */
	Integer index = -1;
	private GestureDetector gestureDetector;
	/**
	 * These are action codes passed to doResult, not properties of any view.
	 */
	final int RIGHT = 0, LEFT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pet_list);
		myApp = (MyApplication) this.getApplication();
		if (myApp.getCurrentUser() == null) {
			finish();
		} else {
			isPet = (ImageSwitcher) findViewById(R.id.isPet);
			isPet.setFactory(this);
			isPet.setInAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			isPet.setOutAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			gestureDetector = new GestureDetector(this, onGestureListener);
			// Shows the first image; without this call the switcher stays empty until a swipe or
			// button press.
			next();
		}
	}
	
	/**
	 * Every touch that reaches the activity is handed to the gesture detector, and its result
	 * reports whether the event was consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void doResult(int action) {
		switch (action) {

		case RIGHT:
			next();
			break;
		case LEFT:
			prev();
			break;
		default:
			break;
		}
	}
	

	private android.view.GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				final float velocityX, final float velocityY) {
			// Only the sign of the horizontal distance between the down and up events picks the
			// action: rightward goes next, leftward goes back, and zero does nothing. True is
			// returned in every case.
			float x = e2.getX() - e1.getX();
			float y = e2.getY() - e1.getY();

			if (x > 0) {
				doResult(RIGHT);
			} else if (x < 0) {
				doResult(LEFT);
			}
			return true;
		}
	};


	/**
	 * The ImageSwitcher calls this through setFactory to build its child views, each a
	 * black-backed ImageView filling the switcher and fitting the image centred.
	 */
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0xFF000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new ImageSwitcher.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	public void btnPrevHandle(View v) {
		prev();
	}

	private void prev() {
		index--;
		// With four images, index 0 decremented to -1 wraps to 3.
		if (index < 0) {
			index = petImgArr.length - 1;
		}
		isPet.setImageResource(petImgArr[index]);
	}

	public void btnNextHandle(View v) {
		next();
	}

	private void next() {
		index++;
		// With four images, index 3 incremented to 4 equals the length and wraps to 0.
		if (index >= petImgArr.length) {
			index = 0;
		}
		isPet.setImageResource(petImgArr[index]);
	}

	public void btnBackHandle(View v) {
		finish();
	}
}
