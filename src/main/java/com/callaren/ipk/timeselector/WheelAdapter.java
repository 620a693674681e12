package com.callaren.ipk.timeselector;

/**
 * 滚轮消息适配器
 */
public interface WheelAdapter {
	/**
	 * 获得数据总量
	 * @return
	 */
	int getItemsCount();
	
	/**
	 * 获得数据对象
	 * @param index
	 * @return
	 */
	String getItem(int index);
	
	/**
	 * 获得最大长度
	 * @return
	 */
	int getMaximumLength();
}
