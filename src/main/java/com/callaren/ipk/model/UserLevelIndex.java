/*
 * Mutable pair of Integer levels and scores, both null until set and passed through unchanged.
 */
package com.callaren.ipk.model;

public class UserLevelIndex {
	
	
	private Integer levels;
	
	private Integer scores;

	public Integer getLevels() {
		return levels;
	}

	public void setLevels(Integer levels) {
		this.levels = levels;
	}

	public Integer getScores() {
		return scores;
	}

	public void setScores(Integer scores) {
		this.scores = scores;
	}

}
