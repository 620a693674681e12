// Stand-in for the Baidu Map SDK's MapView: a plain view holding a BaiduMap, not a renderer.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return map.onTouch(event);
	}

	// Nothing is rendered, so there are no zoom controls to show and no renderer to pause or free.
	public void showZoomControls(boolean show) {}
	public void onResume() {}
	public void onPause() {}
	public void onDestroy() {}
}
