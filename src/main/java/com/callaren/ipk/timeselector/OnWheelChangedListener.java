package com.callaren.ipk.timeselector;

/**
 * 滚轮变化监听
 */
public interface OnWheelChangedListener {
	
	/**
	 * 回调函数
	 * @param wheel
	 * @param oldValue
	 * @param newValue
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
