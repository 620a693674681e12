// Stand-in for the Baidu Location SDK's BDLocation: one fix with its address fields.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	private double latitude, longitude;
	private float radius;
	private int locType, satelliteNumber;
	private String addrStr, province, city, district;

	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public float getRadius() { return radius; }
	public void setRadius(float radius) { this.radius = radius; }
	public int getLocType() { return locType; }
	public void setLocType(int locType) { this.locType = locType; }
	public int getSatelliteNumber() { return satelliteNumber; }
	public void setSatelliteNumber(int satelliteNumber) { this.satelliteNumber = satelliteNumber; }
	public String getAddrStr() { return addrStr; }
	public void setAddrStr(String addrStr) { this.addrStr = addrStr; }
	public String getProvince() { return province; }
	public void setProvince(String province) { this.province = province; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getDistrict() { return district; }
	public void setDistrict(String district) { this.district = district; }
}
