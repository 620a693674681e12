/*
 * Offers two static string checks: rejecting text that contains any listed space or punctuation
 * character, and accepting only strings made of digits.
 */
package com.callaren.ipk;

/**
 * 关于字符串的处理  如判断字符串中是否包含非法字符
 *
 */
public class LegalString {

	/**
	 * 非法字符
	 */
	private static char[] illegalChars =  new char[]{
		' ','，','。','！','？','：','；',';',':','!','@','#','$','%','^','&','*',
		'(',')','{','}','[',']','|','.','/','?','`','~',','};
	
	
	/**
	 * 判断字符串中是否包含非法字符
	 */
	public static boolean islegalChar(String str){
		for(int i=0;i<illegalChars.length;i++){
			if(str.contains(new StringBuilder().append(illegalChars[i]).toString()))
				return false;
		}
		return true;
	}
	
	/**
	 * 是否是数字
	 */
	public static boolean isDigit(String str){		
		// matches() must cover the whole string, so empty or mixed input returns false.
		if(!str.matches("[0-9]+")){
			return false;
		}
		return true;
	}
}
