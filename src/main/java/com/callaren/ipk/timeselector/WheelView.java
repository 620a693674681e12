/*
 * Connects the base wheel to a WheelAdapter, which supplies the item count, item text and widest
 * length, and passes the base class's change and scroll events on to the listeners registered
 * here. The base class does all drawing and scrolling and calls back through these overrides.
 * Listeners are called in the order they were added.
 */
package com.callaren.ipk.timeselector;

import android.content.Context;
import android.util.AttributeSet;

import com.callaren.ipk.view.AbstractWheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮控件
 */
public class WheelView extends AbstractWheelView {
	private WheelAdapter adapter;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Clamps the current item into the new adapter's range and lays the view out again. No
		// change event is sent, even when the index had to be clamped.
		resetItems();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected int getCount() {
		// With no adapter the count is 0, so the base class draws no items and ignores touches.
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	@Override
	protected String getItemText(int index) {
		return adapter.getItem(index);
	}

	@Override
	protected int getMaxLength() {
		return adapter == null ? 0 : adapter.getMaximumLength();
	}

	@Override
	protected void notifyChanged(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	@Override
	protected void notifyScrolling(boolean started) {
		for (OnWheelScrollListener listener : scrollingListeners) {
			if (started) {
				listener.onScrollingStarted(this);
			} else {
				listener.onScrollingFinished(this);
			}
		}
	}
}
