/*
 * Mutable per-user statistics record. It holds the1Nums to the3Nums counters, totals and maxima
 * for lengths, seconds and scores, field and person counts, score level, coins, diamonds, lifes,
 * powers and best score. It also keeps the last person's level, life and len values, plus sex,
 * head image URL and nickname. Accessors store and return each field unchanged, and nothing here
 * derives a total or maximum from other fields, so callers must keep them consistent. Every field
 * is a wrapper type or String and starts null.
 */
package com.callaren.ipk.model;

public class UserStatic {
	

	private Integer userId;
	
	private Integer the1Nums;
	
	private Integer the2Nums;
	
	private Integer the3Nums;
	
	/**
	 * Integer caps each total at 2147483647. A caller whose sum passes that value wraps to a
	 * negative number before the setter ever sees it.
	 */
	private Integer totalLengths;
	
	private Integer totalSeconds;
	
	private Integer totalScores;
	
	/**
	 * Maxima are plain stored values. setMaxLengths and its siblings do not compare against the
	 * current value, so passing a smaller number overwrites a larger one.
	 */
	private Integer maxLengths;
	
	private Integer maxSeconds;
	
	private Integer maxScores;
	
	private Integer fieldCount;
	
	private Integer personCount;
	
	private Integer scoreLevel;
	
	private Integer goldCoins;
	
	private Integer diamonds;
	private Integer lifes;
	private Integer bestScore;
    /**
     * The field name is upper-case but the accessors are lower-case. setPersonId assigns without
     * this. because its parameter personId differs in case, and the same applies to the LastPerson
     * fields, Sex, HeadImgUrl and NickName.
     */
    private Integer PersonId;
    private Integer LastPersonLevels;
    private Integer LastPersonLifeValue;
    /**
     * A Double, matching UserPerson.getLenValue, so that value can be copied across without
     * conversion.
     */
    private Double LastPersonLenValue;
    private Integer Sex;// 0女1男
	 
	private Integer powers;
	
	public Integer getUserId() {
		return userId;
	}
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	
	public Integer getThe1Nums() {
		return the1Nums;
	}
	public void setThe1Nums(Integer the1Nums) {
		this.the1Nums = the1Nums;
	}
	public Integer getThe2Nums() {
		return the2Nums;
	}
	public void setThe2Nums(Integer the2Nums) {
		this.the2Nums = the2Nums;
	}
	public Integer getThe3Nums() {
		return the3Nums;
	}
	public void setThe3Nums(Integer the3Nums) {
		this.the3Nums = the3Nums;
	}
	public Integer getTotalLengths() {
		return totalLengths;
	}
	public void setTotalLengths(Integer totalLengths) {
		this.totalLengths = totalLengths;
	}
	public Integer getTotalSeconds() {
		return totalSeconds;
	}
	public void setTotalSeconds(Integer totalSeconds) {
		this.totalSeconds = totalSeconds;
	}
	public Integer getTotalScores() {
		return totalScores;
	}
	public void setTotalScores(Integer totalScores) {
		this.totalScores = totalScores;
	}
	public Integer getMaxLengths() {
		return maxLengths;
	}
	public void setMaxLengths(Integer maxLengths) {
		this.maxLengths = maxLengths;
	}
	public Integer getMaxSeconds() {
		return maxSeconds;
	}
	public void setMaxSeconds(Integer maxSeconds) {
		this.maxSeconds = maxSeconds;
	}
	public Integer getMaxScores() {
		return maxScores;
	}
	public void setMaxScores(Integer maxScores) {
		this.maxScores = maxScores;
	}
	public Integer getFieldCount() {
		return fieldCount;
	}
	public void setFieldCount(Integer fieldCount) {
		this.fieldCount = fieldCount;
	}
	public Integer getPersonCount() {
		return personCount;
	}
	public void setPersonCount(Integer personCount) {
		this.personCount = personCount;
	}
	public Integer getScoreLevel() {
		return scoreLevel;
	}
	public void setScoreLevel(Integer scoreLevel) {
		this.scoreLevel = scoreLevel;
	}
	public Integer getGoldCoins() {
		return goldCoins;
	}
	public void setGoldCoins(Integer goldCoins) {
		this.goldCoins = goldCoins;
	}
	public Integer getDiamonds() {
		return diamonds;
	}
	public void setDiamonds(Integer diamonds) {
		this.diamonds = diamonds;
	}
	public Integer getLifes() {
		return lifes;
	}
	public void setLifes(Integer lifes) {
		this.lifes = lifes;
	}
	public Integer getBestScore() {
		return bestScore;
	}
	public void setBestScore(Integer bestScore) {
		this.bestScore = bestScore;
	}
	
	
	
	
	public Integer getPersonId() {
		return PersonId;
	}
	public void setPersonId(Integer personId) {
		PersonId = personId;
	}
	public Integer getLastPersonLevels() {
		return LastPersonLevels;
	}
	public void setLastPersonLevels(Integer lastPersonLevels) {
		LastPersonLevels = lastPersonLevels;
	}
	public Integer getLastPersonLifeValue() {
		return LastPersonLifeValue;
	}
	public void setLastPersonLifeValue(Integer lastPersonLifeValue) {
		LastPersonLifeValue = lastPersonLifeValue;
	}
	public Double getLastPersonLenValue() {
		return LastPersonLenValue;
	}
	public void setLastPersonLenValue(Double lastPersonLenValue) {
		LastPersonLenValue = lastPersonLenValue;
	}
 
	
	

	/**
	 * An Integer code, unlike the String Sex in SchoolRun, so moving a value between the two
	 * classes needs an explicit conversion.
	 */
	public Integer getSex() {
		return Sex;
	}
	public void setSex(Integer sex) {
		Sex = sex;
	}
	
	
	
	

	public Integer getPowers() {
		return powers;
	}
	public void setPowers(Integer powers) {
		this.powers = powers;
	}
	public String getHeadImgUrl() {
		return HeadImgUrl;
	}
	public void setHeadImgUrl(String headImgUrl) {
		HeadImgUrl = headImgUrl;
	}
	public String getNickName() {
		return NickName;
	}
	public void setNickName(String nickName) {
		NickName = nickName;
	}

	/**
	 * HeadImgUrl and NickName are declared after their accessors, which Java permits. Like the
	 * other fields, both start null.
	 */
	private String HeadImgUrl;
	private String NickName;
	
}
