/*
 * Holds a user's profile and settings: id, location names, avatar url, nickname, sex,
 * level_Length, music and school-mode switches, weights, heights, birthday, oldYears, mobile and
 * verifycode. userId, city, country, province, isBgMusic and verifycode have setters only; the
 * others can also be read.
 */
package com.callaren.ipk.model;

public class User {

	/**
	 * Every member is a boxed type, so values never set stay null, and a caller that unboxes one,
	 * such as comparing getOldYears with 0, needs it to be set first.
	 */
	private Integer userId;
	private String city;
	private String country;
	private String province;
	private String headImgUrl;
	private String nickName;
	private String sex;
	private Integer level_Length;
	private Integer isBgMusic;
	private Integer isSchoolMode;
	private Integer weights;
	private Integer heights;
	private String birthday;
	/**
	 * Read by SizeActivity, which treats 0 as "no age yet" when it fills its input.
	 */
	private Integer oldYears;
	private String mobile;
	private Integer verifycode;

	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getHeadImgUrl() {
		return headImgUrl;
	}
	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public Integer getLevel_Length() {
		return level_Length;
	}
	public void setLevel_Length(Integer level_Length) {
		this.level_Length = level_Length;
	}
	public void setIsBgMusic(Integer isBgMusic) {
		this.isBgMusic = isBgMusic;
	}
	public Integer getIsSchoolMode() {
		return isSchoolMode;
	}
	public void setIsSchoolMode(Integer isSchoolMode) {
		this.isSchoolMode = isSchoolMode;
	}
	public Integer getWeights() {
		return weights;
	}
	public void setWeights(Integer weights) {
		this.weights = weights;
	}
	public Integer getHeights() {
		return heights;
	}
	public void setHeights(Integer heights) {
		this.heights = heights;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public Integer getOldYears() {
		return oldYears;
	}
	public void setOldYears(Integer oldYears) {
		this.oldYears = oldYears;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public void setVerifycode(Integer verifycode) {
		this.verifycode = verifycode;
	}
}
