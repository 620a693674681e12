/*
 * Mutable data holder for a record keyed by a String iidd and an Integer personId. It carries
 * levels, upType, upMoneys, lifeValues and lenValue. Each accessor stores or returns its value as
 * given, and every field starts null.
 */
package com.callaren.ipk.model;

public class PetLevel {

	
	
	private String  iidd;
	private Integer personId;
	private Integer levels;
	private String upType;
	private Integer upMoneys;
	private Integer lifeValues;
	/**
	 * Float here, while UserPerson keeps lenValue as a Double, so moving a value between the two
	 * needs an explicit conversion such as doubleValue().
	 */
	private Float lenValue;

	public String getIidd() {
		return iidd;
	}
	public void setIidd(String iidd) {
		this.iidd = iidd;
	}
	public Integer getPersonId() {
		return personId;
	}
	public void setPersonId(Integer personId) {
		this.personId = personId;
	}
	public Integer getLevels() {
		return levels;
	}
	public void setLevels(Integer levels) {
		this.levels = levels;
	}
	public String getUpType() {
		return upType;
	}
	public void setUpType(String upType) {
		this.upType = upType;
	}
	public Integer getUpMoneys() {
		return upMoneys;
	}
	public void setUpMoneys(Integer upMoneys) {
		this.upMoneys = upMoneys;
	}
	public Integer getLifeValues() {
		return lifeValues;
	}
	public void setLifeValues(Integer lifeValues) {
		this.lifeValues = lifeValues;
	}
	public Float getLenValue() {
		return lenValue;
	}
	public void setLenValue(Float lenValue) {
		this.lenValue = lenValue;
	}
	
}
