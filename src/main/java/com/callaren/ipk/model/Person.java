/*
 * Mutable data holder whose getters and setters read and write four fields unchanged. Every field
 * starts null, so unboxing an unset Integer getter result into an int throws NullPointerException.
 */
package com.callaren.ipk.model;

public class Person {



	private Integer personId;
	private Integer theOrder;
	private String  personName;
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
	public String getPersonName() {
		return personName;
	}
	public void setPersonName(String personName) {
		this.personName = personName;
	}
	public Integer getNeedMoneys() {
		return needMoneys;
	}
	public void setNeedMoneys(Integer needMoneys) {
		this.needMoneys = needMoneys;
	}

}
