/*
 * Mutable holder of one student's running requirements at a school. Accessors pass every value
 * through unchanged. The Integer and String fields start null.
 */
package com.callaren.ipk.model;

public class SchoolRun {

	
	/// <summary>
	/// 学生UserId
	/// </summary>
	private Integer UserId;
	/// <summary>
	/// 学校Id
	/// </summary>
	private String SchoolId;
	/// <summary>
	/// 最小速度
	/// </summary>
	private double MinSpeed;
	/// <summary>
	/// 最大速度
	/// </summary>
	private double MaxSpeed;
	/// <summary>
	/// 达标跑步距离(米)
	/// </summary>
	private Integer Lengths;
	/// <summary>
	/// 是否需要照片
	/// </summary>
	private Integer IsNeedPhoto;
	
	/// <summary>
	/// 性别
	/// </summary>
	private String Sex;

	public Integer getUserId() {
		return UserId;
	}
	public void setUserId(Integer userId) {
		this.UserId = userId;
	}
	public String getSex() {
		return Sex;
	}
	public void setSex(String sex) {
		this.Sex = sex;
	}
	public String getSchoolId() {
		return SchoolId;
	}
	public void setSchoolId(String schoolId) {
		SchoolId = schoolId;
	}
	/**
	 * MinSpeed and MaxSpeed are primitive doubles, so an unset object reports 0.0 rather than
	 * null. Neither setter compares the two values, so callers must keep min no greater than max
	 * themselves.
	 */
	public double getMinSpeed() {
		return MinSpeed;
	}
	public void setMinSpeed(double minSpeed) {
		MinSpeed = minSpeed;
	}
	public double getMaxSpeed() {
		return MaxSpeed;
	}
	public void setMaxSpeed(double maxSpeed) {
		MaxSpeed = maxSpeed;
	}
	public Integer getLengths() {
		return Lengths;
	}
	public void setLengths(Integer lengths) {
		Lengths = lengths;
	}
	/**
	 * Stored as an Integer code rather than a Boolean, so it reads as null until set, and any
	 * non-null value must be interpreted by the caller.
	 */
	public Integer getIsNeedPhoto() {
		return IsNeedPhoto;
	}
	public void setIsNeedPhoto(Integer isNeedPhoto) {
		IsNeedPhoto = isNeedPhoto;
	}
}
