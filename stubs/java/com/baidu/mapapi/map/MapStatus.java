// Stand-in for the Baidu Map SDK's MapStatus: centre, zoom and rotation of the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
	public final float rotate;
	public final LatLng target;
	public final float zoom;

	MapStatus(float rotate, LatLng target, float zoom) {
		this.rotate = rotate;
		this.target = target;
		this.zoom = zoom;
	}

	/**
	 * Sets only rotation; Baidu's Builder also sets target, zoom and overlook.
	 */
	public static final class Builder {
		private float rotate;
		private final LatLng target;
		private final float zoom;

		public Builder(MapStatus status) {
			rotate = status.rotate;
			target = status.target;
			zoom = status.zoom;
		}

		public Builder rotate(float rotate) {
			this.rotate = rotate;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(rotate, target, zoom);
		}
	}
}
