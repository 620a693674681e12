/*
 * Draws a vertical wheel of text items and moves it by dragging, by flinging or through
 * setCurrentItem, settling each motion on a whole item. The position is kept in pos as a float
 * counted in items. setPos is where it is clamped, turned into the wrapped index current, and
 * reported to the subclass as a change. Animations run on a Scroller that counts in pixels (pos
 * times itemHeight), and the step runnable turns that back into pos once per frame. Subclasses
 * supply the count, text and width and receive the change and scroll-start/finish callbacks.
 */
package com.callaren.ipk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

/**
 * citywheel和timeselector两个WheelView共用的滚轮：画出可见项，拖动和惯性滚动后停在整项上
 */
public abstract class AbstractWheelView extends View {
	private int visibleItems = 5;
	private boolean cyclic;
	private float pos;// 以项为单位的滚动位置
	/**
	 * Index of the selected item, already wrapped into 0..n-1 on a cyclic wheel, whereas pos is
	 * not wrapped.
	 */
	private int current;
	/**
	 * Set by startScrolling and cleared when step snaps, so each scroll sends exactly one start
	 * and one finish event.
	 */
	private boolean scrolling;
	private float lastY;
	private Scroller scroller;
	private VelocityTracker tracker;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// 每帧按scroller推进位置，结束时对齐到整项
	private Runnable step = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				setPos(scroller.getCurrY() / (float) itemHeight());
				postOnAnimation(this);
			} else if (scrolling && tracker == null) {
				scrolling = false;
				setPos(Math.round(pos));
				notifyScrolling(false);
			}
		}
	};

	public AbstractWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
	}

	protected abstract int getCount();

	protected abstract String getItemText(int index);

	protected abstract int getMaxLength();

	protected abstract void notifyChanged(int oldValue, int newValue);

	protected abstract void notifyScrolling(boolean started);

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setTextSize(float size) {
		paint.setTextSize(size);
		requestLayout();
	}

	public int getCurrentItem() {
		return current;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	public void setCurrentItem(int index, boolean animated) {
		int n = getCount();
		if (index < 0 || index >= n) {
			return;
		}
		int delta = index - current;
		// Example: n = 10, current 1, index 9 gives delta 8 > 5, so delta becomes -2 and the wheel
		// turns back through 0 to 9.
		if (cyclic && Math.abs(delta) > n / 2) {
			delta += delta > 0 ? -n : n;// 循环时走近的一边
		}
		scroller.forceFinished(true);
		// Counts from the rounded pos rather than current, because on a cyclic wheel pos may be 23
		// while current is 3.
		float target = Math.round(pos) + delta;
		if (animated) {
			startScrolling();
			int h = itemHeight();
			// The Scroller counts in pixels. For example, h = 72, pos 2 and target 4 start at 144
			// and move 144px over 400 ms.
			scroller.startScroll(0, Math.round(pos * h), 0, Math.round((target - pos) * h), 400);
			scheduleStep();
		} else {
			setPos(target);
		}
	}

	/** 换了适配器后，把当前项限制在新的范围内 */
	protected void resetItems() {
		scroller.forceFinished(true);
		// With an empty adapter, getCount() - 1 is -1 and the max with 0 gives 0.
		current = Math.max(0, Math.min(current, getCount() - 1));
		pos = current;
		requestLayout();
		invalidate();
	}

	private void scheduleStep() {
		removeCallbacks(step);
		postOnAnimation(step);
	}

	private int itemHeight() {
		// A text size of 36px gives rows 72px high; the width and the drag, fling and snap
		// arithmetic all use this value.
		return (int) (paint.getTextSize() * 2);
	}

	private int index(int raw) {
		int n = getCount();
		// Example: n = 12 and raw -1 give (-1 % 12 + 12) % 12 = 11. A non-cyclic wheel returns raw
		// unchanged.
		return cyclic && n > 0 ? (raw % n + n) % n : raw;
	}

	private void setPos(float p) {
		int n = getCount();
		if (!cyclic) {
			p = Math.max(0, Math.min(p, n - 1));
		}
		pos = p;
		int now = index(Math.round(p));
		// n > 0 keeps change events from firing when there are no items.
		if (n > 0 && now != current) {
			int old = current;
			current = now;
			notifyChanged(old, now);
		}
		invalidate();
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			notifyScrolling(true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Leaves room for max(getMaxLength(), 2) characters, each as wide as the text size; for
		// example, 4 × 36px = 144px plus padding.
		int w = (int) (Math.max(getMaxLength(), 2) * paint.getTextSize()) + getPaddingLeft() + getPaddingRight();
		int h = visibleItems * itemHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = getCount(), h = itemHeight(), mid = Math.round(pos);
		float x = getWidth() / 2f, center = getHeight() / 2f;
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Draws one extra row beyond each edge so rows sliding in during a scroll are already
		// there. With 5 visible and mid 3, raw runs from 0 to 6.
		for (int raw = mid - visibleItems / 2 - 1; raw <= mid + visibleItems / 2 + 1; raw++) {
			if (n == 0 || (!cyclic && (raw < 0 || raw >= n))) {
				continue;
			}
			paint.setColor(raw == mid ? Color.BLACK : Color.GRAY);
			// Each row sits (raw - pos) rows from the centre. Subtracting half of ascent plus
			// descent centres the glyphs on that line.
			canvas.drawText(getItemText(index(raw)), x, center + (raw - pos) * h - (fm.ascent + fm.descent) / 2, paint);
		}
		// 选中项的上下两条线
		paint.setColor(Color.GRAY);
		canvas.drawLine(0, center - h / 2f, getWidth(), center - h / 2f, paint);
		canvas.drawLine(0, center + h / 2f, getWidth(), center + h / 2f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCount() == 0) {
			return true;
		}
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(event);
		int h = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			// Stops a parent from taking the gesture, so vertical drags stay with the wheel.
			getParent().requestDisallowInterceptTouchEvent(true);
			startScrolling();
			break;
		case MotionEvent.ACTION_MOVE:
			// lastY holds the previous event's y, including the DOWN. Moving the finger up by h
			// pixels adds one item to pos, so the rows follow the finger.
			setPos(pos + (lastY - event.getY()) / h);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracker.computeCurrentVelocity(1000);
			int max = cyclic ? Integer.MAX_VALUE / 2 : (getCount() - 1) * h;
			// The velocity is negated because an upward fling has a negative y velocity but must
			// raise pos. Non-cyclic bounds are 0 to (n - 1) * h; cyclic ones are effectively
			// unbounded.
			scroller.fling(0, Math.round(pos * h), 0, (int) -tracker.getYVelocity(), 0, 0, cyclic ? -max : 0, max);
			// Example: h = 72 and a final 250 give round(3.47) = 3, so the fling ends at 216.
			scroller.setFinalY(Math.round(scroller.getFinalY() / (float) h) * h);// 停在整项上
			tracker.recycle();
			// Clearing the tracker tells step that the finger is up, so it may snap and finish.
			tracker = null;
			scheduleStep();
			break;
		}
		lastY = event.getY();
		return true;
	}
}
