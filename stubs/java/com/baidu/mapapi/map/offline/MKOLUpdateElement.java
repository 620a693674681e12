// Stand-in for the Baidu Map SDK's MKOLUpdateElement: one city's offline map and its download progress.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	public int ratio;
	public boolean update;
}
