/*
 * Mutable record linking one user id (fromUserId) to another (toUserId) under a String iidd. It
 * also holds an isAllow flag, a message and a noMore flag, each stored and returned unchanged.
 */
package com.callaren.ipk.model;

public class UserFriend {

	
	private String iidd;
	private Integer fromUserId;
	private Integer toUserId;
	/**
	 * isAllow and noMore are boxed Booleans, so each has three states: true, false, or null before
	 * its setter runs. Unboxing a null value throws NullPointerException.
	 */
	private Boolean isAllow;
	private String message;
	private Boolean noMore;
	
	public String getIidd() {
		return iidd;
	}
	public void setIidd(String iidd) {
		this.iidd = iidd;
	}
	public Integer getFromUserId() {
		return fromUserId;
	}
	public void setFromUserId(Integer fromUserId) {
		this.fromUserId = fromUserId;
	}
	public Integer getToUserId() {
		return toUserId;
	}
	public void setToUserId(Integer toUserId) {
		this.toUserId = toUserId;
	}
	public Boolean getIsAllow() {
		return isAllow;
	}
	public void setIsAllow(Boolean isAllow) {
		this.isAllow = isAllow;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Boolean getNoMore() {
		return noMore;
	}
	public void setNoMore(Boolean noMore) {
		this.noMore = noMore;
	}
	
}
