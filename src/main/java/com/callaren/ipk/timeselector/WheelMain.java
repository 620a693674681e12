/*
 * Drives the year, month, day, hour and minute wheels of a date-time picker layout.
 * initDateTimePicker sets up each wheel from a starting value and links year and month to the day
 * count. getTime reads the wheels back as "yyyy-MM-dd", plus " HH:mm" when time selection is on.
 */
package com.callaren.ipk.timeselector;

import android.view.View;

import com.callaren.ipk.R;

import java.util.Calendar;

/**
 * 年月日时分滚轮选择器，布局为timepicker
 */
public class WheelMain {
	private static final int START_YEAR = 1990, END_YEAR = 2100;
	private View view;
	private boolean hasSelectTime;
	private WheelView year, month, day, hour, min;
	/**
	 * Must be set before initDateTimePicker for the text size to apply; at 0 the wheels keep their
	 * default size.
	 */
	public int screenheight;

	public WheelMain(View view, boolean hasSelectTime) {
		this.view = view;
		this.hasSelectTime = hasSelectTime;
	}

	/**
	 * m is a zero-based month as in Calendar, while d is the day of the month from 1.
	 */
	public void initDateTimePicker(int y, int m, int d, int h, int minute) {
		// Wheel indexes are offsets from START_YEAR, so a year y starts at index y - 1990.
		year = wheel(R.id.year, START_YEAR, END_YEAR, y - START_YEAR);
		month = wheel(R.id.month, 1, 12, m);
		day = wheel(R.id.day, 1, days(y, m), d - 1);
		hour = wheel(R.id.hour, 0, 23, h);
		min = wheel(R.id.min, 0, 59, minute);
		if (!hasSelectTime) {
			hour.setVisibility(View.GONE);
			min.setVisibility(View.GONE);
		}
		// 年或月变化时更新当月天数
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Only the adapter is replaced here; the month index is zero-based, matching
				// days().
				day.setAdapter(new NumericWheelAdapter(1,
						days(START_YEAR + year.getCurrentItem(), month.getCurrentItem())));
			}
		};
		year.addChangingListener(listener);
		month.addChangingListener(listener);
	}

	private WheelView wheel(int id, int from, int to, int current) {
		WheelView w = (WheelView) view.findViewById(id);
		w.setAdapter(new NumericWheelAdapter(from, to));
		w.setCyclic(true);
		w.setCurrentItem(current);
		if (screenheight > 0) {
			// Integer division comes first: a screenheight of 1920 gives 19 * 3 = 57.
			w.setTextSize(screenheight / 100 * 3);
		}
		return w;
	}

	private static int days(int y, int m) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months count from 0, so m = 1 is February and gives 28 or 29 depending on y.
		c.set(y, m, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public String getTime() {
		String date = String.format("%d-%02d-%02d", START_YEAR + year.getCurrentItem(),
				month.getCurrentItem() + 1, day.getCurrentItem() + 1);
		if (!hasSelectTime) {
			return date;
		}
		return date + String.format(" %02d:%02d", hour.getCurrentItem(), min.getCurrentItem());
	}
}
