/*
 * Mutable record joining a personId to a userId under a String iidd. It also carries nowLevel,
 * lifeValue, lenValue and two Date timestamps. Each accessor stores or returns its field
 * unchanged.
 */
package com.callaren.ipk.model;

import java.util.Date;

public class UserPerson {


	private String iidd;
	private Integer personId;
	private Integer userId;
	private Integer nowLevel;
	private Integer lifeValue;
	private Double lenValue;
	/**
	 * buyDateTime and lastUpdate keep the caller's Date instances directly, so mutating a Date
	 * after setting it also changes what the getter returns. Nothing here refreshes lastUpdate
	 * when the other setters run.
	 */
	private Date buyDateTime;
	private Date lastUpdate;
	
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
	public Integer getUserId() {
		return userId;
	}
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	public Integer getNowLevel() {
		return nowLevel;
	}
	public void setNowLevel(Integer nowLevel) {
		this.nowLevel = nowLevel;
	}
	public Integer getLifeValue() {
		return lifeValue;
	}
	public void setLifeValue(Integer lifeValue) {
		this.lifeValue = lifeValue;
	}
	public Double getLenValue() {
		return lenValue;
	}
	public void setLenValue(Double lenValue) {
		this.lenValue = lenValue;
	}
	public Date getBuyDateTime() {
		return buyDateTime;
	}
	public void setBuyDateTime(Date buyDateTime) {
		this.buyDateTime = buyDateTime;
	}
	public Date getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

}
