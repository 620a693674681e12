// Stand-in for the Baidu Map SDK's Marker: an icon at a position, clickable and draggable on the MapView.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	final BitmapDescriptor icon;
	LatLng position;
	boolean draggable;
	private int zIndex;

	Marker(MarkerOptions options) {
		super(options);
		icon = options.icon;
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public int getZIndex() {
		return zIndex;
	}

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}
}
