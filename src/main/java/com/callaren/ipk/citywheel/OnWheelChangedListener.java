/*
 * Callback that receives a wheel together with its old and new values.
 */
package com.callaren.ipk.citywheel;

/** 滑轮滑动监听
 * 
 *
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
