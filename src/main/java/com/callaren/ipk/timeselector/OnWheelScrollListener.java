package com.callaren.ipk.timeselector;

/**
 * 滚轮滚动监听器
 */
public interface OnWheelScrollListener {
	/**
	 * 滚轮开始滚动时的回调函数
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 滚轮停止滚动时的回调函数
	 */
	void onScrollingFinished(WheelView wheel);
}
