/*
 * Supplies the integers from min to max to a wheel, each padded to at least two digits.
 */
package com.callaren.ipk.timeselector;

/**
 * min到max的数字滚轮适配器
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int min, max;

	public NumericWheelAdapter(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public int getItemsCount() {
		// Both ends are included: 1 to 12 gives 12 items.
		return max - min + 1;
	}

	@Override
	public String getItem(int index) {
		// Example: min 1 at index 0 gives "01"; a four-digit value such as 1990 keeps all its
		// digits.
		return String.format("%02d", min + index);
	}

	@Override
	public int getMaximumLength() {
		// Only the first and last items are compared, because the padded width grows with the
		// number.
		return Math.max(getItem(0).length(), getItem(max - min).length());
	}
}
