/*
 * Gives a wheel its item count, its item strings and its maximum length.
 */
package com.callaren.ipk.citywheel;

/**滑轮适配器界面
 * 
 *
 */
public interface WheelAdapter {

    public int getItemsCount();

    public String getItem(int index);

    public int getMaximumLength();

}
