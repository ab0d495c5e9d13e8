/*
 * Static helpers for escaping the five XML special characters, getting the current time cut to
 * whole seconds, and rendering a byte array as a sixteen-per-line hex and character dump.
 */
package com.evvitro.advertising.util;

import java.util.Date;

public final class Util 
{
	public static String encodeXmlTag(String tag)
	{
		if(tag == null)
			return null;
		int length = tag.length();
		StringBuffer encodedTag = new StringBuffer(length * 2);
		for(int i = 0; i < length; ++i)
		{
			char c = tag.charAt(i);
			if(c == '<')
				encodedTag.append("&lt;");
			else
			if(c == '>')
				encodedTag.append("&gt;");
			else
			if(c == '"')
				encodedTag.append("&quot;");
			else
			if(c == '\'')
				encodedTag.append("&apos;");
			else
			if(c == '&')
				encodedTag.append("&amp;");
			else
				encodedTag.append(c);
			
		}
		return encodedTag.toString();
	}
    
    public static Date getCurrentDate()
    {
        // Integer division drops the milliseconds: 1234567 becomes 1234000.
        long time = (System.currentTimeMillis()/1000)*1000;
        return new Date(time);
    }
    
    public static String getByteArrayDump(byte [] data)
    {
        final int linelen = 16;
        byte[] linebuf = new byte[linelen];
        for (int n = 0; n < linebuf.length; n++)
            linebuf[n] = '_';
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i < data.length; i++)
    	{
    		// toHexString of a negative byte yields eight digits such as "ffffff80", and only the
    		// last two are kept.
    		String hexnum = "00" + Integer.toHexString((int)data[i]);
    		buf.append(hexnum.subSequence(hexnum.length() - 2, hexnum.length()) + " ");
    		
    		// Only bytes below 0x20 become '_' in the text column; sign extension makes bytes from
    		// 0x80 up pass this test.
    		if((data[i] & 0xf0) >= 32)
    		    linebuf[i % linelen] = data[i];
    		else
    		    linebuf[i % linelen] = '_';
		    if ((i + 1) % linelen == 0)
		    {
		        buf.append("  " + new String(linebuf) + "\r\n");
	            for (int n = 0; n < linebuf.length; n++)
	                linebuf[n] = '_';
		    }
    	}
    	if(data.length % linelen != 0)
    	{
		    // Three spaces per missing byte keep the text column aligned; with 20 bytes, 12 are
		    // missing and 36 spaces are added.
		    for (int i = 0, cnt = (linelen - data.length % linelen) * 3; i++ < cnt ;) 
		    {
				buf.append(' ');
			}
	        buf.append("  " + new String(linebuf) + "\r\n");
    	}
    	return buf.toString();
    }
}
