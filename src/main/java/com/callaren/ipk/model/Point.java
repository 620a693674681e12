/*
 * Holds one point's id, number, name, owning field id, coordinates, value flag, IIDD and order.
 * Every member has a setter, and all but pointName and isValue have a getter.
 */
package com.callaren.ipk.model;

public class Point {

	private Integer pointId;
	private String pointNo;
	private String pointName;
	private Integer fieldId;
	private Double lat;
	private Double lng;
	/**
	 * Boxed, like the other members, so it stays null until set.
	 */
	private Boolean isValue;
	private String IIDD;
	private Integer orderId;

	public Integer getPointId() {
		return pointId;
	}
	public void setPointId(Integer pointId) {
		this.pointId = pointId;
	}
	public String getPointNo() {
		return pointNo;
	}
	public void setPointNo(String pointNo) {
		this.pointNo = pointNo;
	}
	public void setPointName(String pointName) {
		this.pointName = pointName;
	}
	public Integer getFieldId() {
		return fieldId;
	}
	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public Double getLng() {
		return lng;
	}
	public void setLng(Double lng) {
		this.lng = lng;
	}
	public void setIsValue(Boolean isValue) {
		this.isValue = isValue;
	}
	public String getIIDD() {
		return IIDD;
	}
	public void setIIDD(String IIDD) {
		this.IIDD = IIDD;
	}
	public Integer getOrderId() {
		return orderId;
	}
	public void setOrderId(Integer orderId) {
		this.orderId = orderId;
	}
}
