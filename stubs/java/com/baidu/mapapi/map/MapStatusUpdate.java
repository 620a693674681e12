// Stand-in for the Baidu Map SDK's MapStatusUpdate: a change to apply to the map status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
	private final MapStatus status;
	private final LatLng target;
	private final float zoom, zoomBy;

	MapStatusUpdate(MapStatus status, LatLng target, float zoom, float zoomBy) {
		this.status = status;
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	MapStatus applyTo(MapStatus s) {
		if (status != null)
			return status;
		return new MapStatus(s.rotate, target != null ? target : s.target, Float.isNaN(zoom) ? s.zoom + zoomBy : zoom);
	}
}
