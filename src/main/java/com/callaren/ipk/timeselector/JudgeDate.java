/*
 * Strictly parses the string with the pattern and formats it back, and accepts it only if the
 * round trip reproduces it exactly, so "9:05" fails "HH:mm" because it comes back as "09:05".
 */
package com.callaren.ipk.timeselector;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 判断字符串是否为指定格式的日期
 */
public class JudgeDate {

	public static boolean isDate(String str, String pattern) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			return str.equals(format.format(format.parse(str)));
		} catch (ParseException e) {
			return false;
		}
	}
}
