// Stand-in for the Baidu Map SDK's Overlay: an item kept on a BaiduMap with the options it came from.
package com.baidu.mapapi.map;

public class Overlay {
	final OverlayOptions options;
	BaiduMap map;

	Overlay(OverlayOptions options) {
		this.options = options;
	}

	public void remove() {
		if (map != null)
			map.overlays.remove(this);
		map = null;
	}
}
