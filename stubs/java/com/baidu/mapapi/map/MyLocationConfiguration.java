// Stand-in for the Baidu Map SDK's MyLocationConfiguration: drawing settings, which the stand-in does not draw.
package com.baidu.mapapi.map;

public final class MyLocationConfiguration {
	public enum LocationMode { NORMAL }

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
	}
}
