/*
 * Holds one field's id, name, coordinates, open flag, intro, borders and location names. Only
 * fieldId can be read back through this class.
 */
package com.callaren.ipk.model;

public class Field {

	/**
	 * Every member is a boxed type, so each stays null until its setter is called.
	 */
	private Integer fieldId;
	private String fieldName;
	private Double lat;
	private Double lng;
	private String isOpen;
	private String intro;
	private String borders;
	private String country;
	private String province;
	private String city;

	public Integer getFieldId() {
		return fieldId;
	}
	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public void setLng(Double lng) {
		this.lng = lng;
	}
	public void setIsOpen(String isOpen) {
		this.isOpen = isOpen;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public void setBorders(String borders) {
		this.borders = borders;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public void setCity(String city) {
		this.city = city;
	}
}
