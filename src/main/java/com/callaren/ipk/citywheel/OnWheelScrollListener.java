/*
 * Callback pair that is notified when a wheel's scrolling starts and when it finishes.
 */
package com.callaren.ipk.citywheel;

/** 用户滚动轮的正在滚动或成为固定
 * 
 *
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
