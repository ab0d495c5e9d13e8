/*
 * Turns values into fixed-width text and escapes markup characters. Strings are cut or
 * right-padded. Numbers are left-padded with spaces or cut from the right, and the double and
 * BigDecimal overloads first round half-even to a set number of decimals. The boxed overloads
 * unbox and delegate, so a null argument throws NullPointerException.
 */
package com.evvitro.advertising.util;

import java.math.BigDecimal;

public class DataFormat{

	public DataFormat(){
	}
	
	/**
	 * Null input returns null. Example: "a<b" gives "a&lt;b".
	 */
	public static String encodeTag(String astr) {
		/* анализируем строку и убираем запрещенные символы, заменяя их на HTML тэги */

		StringBuffer result = new StringBuffer();
		
		if ( astr == null )
			return null;
		
		int llen = astr.length();
		result.ensureCapacity(llen*2);
		char currentSymbol;
		for (int i = 0; i < llen ; i ++) {
			currentSymbol = astr.charAt(i);
			if (currentSymbol == '<')
				result.append("&lt;");
			else if (currentSymbol == '>')
				result.append("&gt;");
			else if (currentSymbol == '"')
				result.append("&quot;");
			else if (currentSymbol == '/')
				result.append("&#47;");
			else
				result.append(currentSymbol);
		}
		return result.toString();
	}

	public static String format(String str, final int cnt) throws Exception{
		String result;
		final int strLength = str.length();
		// The result is exactly cnt characters: ("ab", 4) gives "ab  " and ("abcdef", 3) gives
		// "abc".
		if(cnt <= strLength){
			result = str.substring(0, cnt);
		} else {
			result = str;
			for (int i = strLength; i < cnt; i++){
				result += " ";
			}
		}
		return result;
	}	
	public static String format(int aVal, final int cnt) throws Exception {
		String str = String.valueOf(aVal);
		String result;
		// Truncation keeps the leading digits, so (12345, 3) gives "123", while (7, 3) gives "
		// 7".
		if(cnt <= str.length()){
			result = str.substring(0, cnt);
		}else{
			result = "";
			for (int i = 0; i < cnt-str.length(); i++){
				result += " ";
			}
			result += str;
		}
		return result;
	}
	public static String format(Integer aVal, final int cnt) throws Exception {
		return format(aVal.intValue(), cnt);
	}
	public static String format(double aVal, final int cnt, final int fractionNOs) throws Exception {
		// new BigDecimal(double) takes the exact binary value, which for 1.005 lies slightly below
		// it, so (1.005, 4, 2) rounds to "1.00" and pads to cnt + 1 = 5 characters, " 1.00".
		BigDecimal bdVal = new BigDecimal(aVal);
		bdVal = bdVal.setScale(fractionNOs, BigDecimal.ROUND_HALF_EVEN);
		String str = bdVal.toString();
		int len = cnt + 1;
		String result;
		if(len <= str.length()) {
			result = str.substring(0, len);
		}else{
			result = "";
			for (int i = 0; i < len-str.length(); i++){
				result += " ";
			}
			result += str;
		}
		return result;
	}

	public static String format(BigDecimal bdVal, final int cnt, final int fractionNOs) throws Exception {
		bdVal = bdVal.setScale(fractionNOs, BigDecimal.ROUND_HALF_EVEN);
		String str = bdVal.toString();
		int len = cnt + 1;
		String result;
		if(len <= str.length()) {
			result = str.substring(0, len);
		}else{
			result = "";
			for (int i = 0; i < len-str.length(); i++){
				result += " ";
			}
			result += str;
		}
		return result;
	}

	public static String format(Double aVal, final int cnt, final int fractionNOs) throws Exception {
		return format(aVal.doubleValue(), cnt, fractionNOs);
	}

}
