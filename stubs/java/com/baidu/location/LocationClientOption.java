// Stand-in for the Baidu Location SDK's LocationClientOption: keeps the scan span and whether to fill the address.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy, Battery_Saving }

	int scanSpan;
	boolean needAddress;

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setAddrType(String addrType) {
		needAddress = "all".equals(addrType);
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	// The stand-in always reads the GPS provider in plain WGS-84 degrees, so these settings change nothing.
	public void setLocationMode(LocationMode mode) {}
	public void setOpenGps(boolean openGps) {}
	public void setCoorType(String coorType) {}
	public void setNeedDeviceDirect(boolean needDeviceDirect) {}
	public void SetIgnoreCacheException(boolean ignore) {}
}
