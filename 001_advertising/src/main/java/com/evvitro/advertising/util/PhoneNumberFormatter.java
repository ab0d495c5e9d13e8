/*
 * Normalises a subscriber number to its run of digits, skipping a leading '+' or a dotted header,
 * and in FORMAT_MODE_CHANGE8 turns a leading 8 into 7; the String overload converts to bytes and
 * delegates to the byte overload, while FORMAT_MODE_OFF returns the input untouched in both.
 */
package com.evvitro.advertising.util;

public class PhoneNumberFormatter 
{
	public static final int FORMAT_MODE_OFF = 0;
	public static final int FORMAT_MODE_CHANGE8 = 1;
	public static final int FORMAT_MODE_DEFAULT = 2;

	/**
	 * Counts consecutive ASCII digits from startpos, stopping at the first other byte or at the
	 * end of the array.
	 */
	private static int getDigitCount(byte[] number, int startpos)
	{
		int len = number.length;
		int count = 0;
		while(startpos < len && number[startpos] >= '0' && number[startpos] <= '9')
		{
			count++;
			startpos++;
		}
		return count;
	}

	public static String formatAbonentNumber(String innumber, int mode) throws Exception
	{
		String res = innumber;
		if(mode != FORMAT_MODE_OFF)
		{
			byte[] bytes = formatAbonentNumber(innumber.getBytes(), mode);
			res = new String(bytes); 
		}
		return res;
	} 
	
	/**
	 * In FORMAT_MODE_CHANGE8 the 8-to-7 swap is written into innumber itself, so the caller's
	 * array is modified; the digit copy then stops at the first non-digit, e.g. "+89171234567"
	 * gives "79171234567".
	 */
	public static byte [] formatAbonentNumber(byte[] innumber, int mode) throws Exception
    {
		if(mode == FORMAT_MODE_OFF)
			return innumber;
		
		if(innumber == null || innumber.length < 2)
			throw new Exception("Unformatted abonent number:"+new String(innumber));

		byte[] result = null;
		int len = innumber.length;
		int count = 0;
		
		switch (innumber[0])
		{
		    case '+':
		    	if(innumber[1] == '8' && mode == PhoneNumberFormatter.FORMAT_MODE_CHANGE8)
		    		innumber[1] = '7';
		    	count = getDigitCount(innumber, 1);
		    	result = new byte[count];
		    	System.arraycopy(innumber, 1, result, 0, count);
		    	break;
		    case '.':
		    	// Inputs of six bytes or fewer are returned as is; otherwise digits start at index
		    	// 5, or at 6 when index 5 holds another dot, so ".1.1.79172123456" yields
		    	// "79172123456".
		    	if(len > 6) 
		    	{
		    		int startpos = 5;
		    		if(innumber[5] == '.')
		    			startpos = 6; 
		    		if(innumber[startpos] == '8' && mode == PhoneNumberFormatter.FORMAT_MODE_CHANGE8)
		    			innumber[startpos] = '7';
		    		count = getDigitCount(innumber, startpos);
		    		result = new byte[count];
		    		System.arraycopy(innumber, startpos, result, 0, count);
		    	}
		    	else result = innumber;
		    	break;
		    case '0':
		    case '1':
		    case '2':
		    case '3':
		    case '4':
		    case '5':
		    case '6':
		    case '7':
		    case '8':
		    case '9':
		    	if(innumber[0] == '8' && mode == PhoneNumberFormatter.FORMAT_MODE_CHANGE8)
		    		innumber[0] = '7';
		    	count = getDigitCount(innumber, 0);
		    	result = new byte[count];
		    	System.arraycopy(innumber, 0, result, 0, count);
		    	break;
	    	default:  
    			throw new Exception("Unformatted abonent number:"+new String(innumber));  	    		
		}
		return result;
    }
}
