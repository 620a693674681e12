// Stand-in for the Baidu Map SDK's MarkerOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Keeps only the icon and position, unlike the SDK's MarkerOptions, which also sets anchor,
 * z-index and dragging.
 */
public final class MarkerOptions extends OverlayOptions {
	BitmapDescriptor icon;
	LatLng position;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	@Override
	Overlay toOverlay() {
		return new Marker(this);
	}
}
