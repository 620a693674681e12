// Stand-in for the Baidu Map SDK's MapPoi: the stand-in map shows no points of interest, so none is ever tapped.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapPoi {
	private LatLng position;

	public LatLng getPosition() {
		return position;
	}
}
