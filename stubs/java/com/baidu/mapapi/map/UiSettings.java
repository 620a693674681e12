// Stand-in for the Baidu Map SDK's UiSettings: the stand-in has no compass and no overlook gesture to switch.
package com.baidu.mapapi.map;

public final class UiSettings {
	public void setCompassEnabled(boolean enabled) {}
	public void setOverlookingGesturesEnabled(boolean enabled) {}
}
