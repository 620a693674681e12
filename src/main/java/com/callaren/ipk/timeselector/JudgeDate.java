package com.callaren.ipk.timeselector;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 判断字符串是否为指定格式的日期
 */
public class JudgeDate {

	public static boolean isDate(String str, String pattern) {
		try {
			new SimpleDateFormat(pattern).parse(str);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
