/*
 * Mutable record of one run. It holds who ran (userId and fUserId), the route strings, distance,
 * time, score, coins, diamonds and a finished flag, plus mode, start and end time, race name and
 * level fields. Every accessor stores or returns its field unchanged, with no checks and no
 * derived values. Each field starts null except YuePaoMode, a primitive int that starts at 1.
 */
package com.callaren.ipk.model;

import java.util.Date;

public class Run
{
    private String runId;
    public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	private Integer userId;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	private Integer fUserId;

    public Integer getfUserId() {
		return fUserId;
	}

	public void setfUserId(Integer fUserId) {
		this.fUserId = fUserId;
	}

	public String getRunType() {
		return RunType;
	}

	public void setRunType(String runType) {
		RunType = runType;
	}
    /**
     * Declared after its accessors, which Java permits. setRunType assigns RunType without this.
     * because its parameter runType differs in case. Renaming either one so the two names match
     * would turn the line into a self-assignment. The same holds for RunMode, Routes, YPID,
     * StartTime, EndTime and Level_Length.
     */
    private String RunType;
    
	private String cid; //企业id
	private String routes_1;//起点经纬度
	private String routes_2;//终点经纬度
	private Integer lengths;// 跑步距离
	private Integer times;
	private Integer scores;
	private Integer goldCoins;
	private Integer diamonds;
	/**
	 * Boxed Boolean that is null until set, so using getIsFinished() directly in an if condition
	 * throws NullPointerException on a run whose flag was never set.
	 */
	private Boolean isFinished;
	/**
	 * The setter stores the caller's own Date object, so later changes to that Date also show
	 * through getRunDate.
	 */
	private Date runDate;
	private String RunMode;
	private String Routes;
	private String YPID;
	/// <summary>
	/// Level_Length 完成路线关卡编号
	/// </summary>
	private Integer Level_Length;
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getRoutes_1() {
		return routes_1;
	}

	public void setRoutes_1(String routes_1) {
		this.routes_1 = routes_1;
	}

	public String getRoutes_2() {
		return routes_2;
	}

	public void setRoutes_2(String routes_2) {
		this.routes_2 = routes_2;
	}

	public Integer getLengths() {
		return lengths;
	}

	public void setLengths(Integer lengths) {
		this.lengths = lengths;
	}

	public Integer getTimes() {
		return times;
	}

	public void setTimes(Integer times) {
		this.times = times;
	}

	public Integer getScores() {
		return scores;
	}

	public void setScores(Integer scores) {
		this.scores = scores;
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

	public Boolean getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(Boolean isFinished) {
		this.isFinished = isFinished;
	}

	public Date getRunDate() {
		return runDate;
	}

	public void setRunDate(Date runDate) {
		this.runDate = runDate;
	}


    
    
    public String getRunMode() {
		return RunMode;
	}

	public void setRunMode(String runMode) {
		RunMode = runMode;
	}

	public String getRoutes() {
		return Routes;
	}

	public void setRoutes(String routes) {
		Routes = routes;
	}
    
	/**
	 * Returns a primitive int, so unlike the other getters it can never yield null.
	 */
	public int getYuePaoMode() {
		return YuePaoMode;
	}

	public void setYuePaoMode(int yuePaoMode) {
		YuePaoMode = yuePaoMode;
	}
	
	
	/**
	 * Start and end times are plain Strings kept apart from runDate. No parsing and no ordering
	 * check between them happens here.
	 */
	private String StartTime;
	private String EndTime;
	private String gameRaceName;
	/**
	 * This is the only field with an initializer. A freshly built Run reports YuePaoMode 1 until
	 * setYuePaoMode changes it.
	 */
	private int YuePaoMode=1;
	 
	public String getStartTime() {
		return StartTime;
	}

	public void setStartTime(String startTime) {
		StartTime = startTime;
	}

	public String getEndTime() {
		return EndTime;
	}

	public void setEndTime(String endTime) {
		EndTime = endTime;
	}
	
	public String getGameRaceName() {
		return gameRaceName;
	}

	public void setGameRaceName(String gameRaceName) {
		this.gameRaceName = gameRaceName;
	}
    
	public String getYPID() {
		return YPID;
	}

	public void setYPID(String yPID) {
		YPID = yPID;
	}
	
	/// <summary>
	/// 路径关卡    宝箱奖励捡到
	/// </summary>
	private Integer diamondTreasures;
	
	/**
	 * Both accessors pass the boxed value through, so an unset count reads as null, not zero.
	 */
	public Integer getDiamondTreasures() {
		return diamondTreasures;
	}

	public void setDiamondTreasures(Integer diamondTreasures) {
		this.diamondTreasures = diamondTreasures;
	}

	public Integer getLevel_Length() {
		return Level_Length;
	}

	public void setLevel_Length(Integer level_Length) {
		Level_Length = level_Length;
	}


}
