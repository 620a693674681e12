/*
 * Mutable holder of four Integer fields, each read and written unchanged through a getter and
 * setter pair. Each field is null until its setter runs.
 */
package com.callaren.ipk.model;

public class Pet {

	
	
	private Integer personId;
	private Integer theOrder;
	/**
	 * Typed Integer, so setPersonName and getPersonName take and return numbers, not text.
	 */
	private Integer personName;
	private Integer needMoneys;

	public Integer getPersonId() {
		return personId;
	}
	public void setPersonId(Integer personId) {
		this.personId = personId;
	}
	public Integer getTheOrder() {
		return theOrder;
	}
	public void setTheOrder(Integer theOrder) {
		this.theOrder = theOrder;
	}
	public Integer getPersonName() {
		return personName;
	}
	public void setPersonName(Integer personName) {
		this.personName = personName;
	}
	public Integer getNeedMoneys() {
		return needMoneys;
	}
	public void setNeedMoneys(Integer needMoneys) {
		this.needMoneys = needMoneys;
	}
	
}
