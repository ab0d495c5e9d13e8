/*
 * Maps three integer charset codes to Charset objects and converts strings to bytes and back with
 * them. The code is used directly as an index into chsets, so a value outside 0 to 2 throws
 * ArrayIndexOutOfBoundsException. The CP1251 and UTF helpers fix the code. The ASCII helpers skip
 * Charset and map chars to bytes by bit operations.
 */
package com.evvitro.advertising.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class FastEncoder {

	protected static Logger logger = Logger.getLogger(FastEncoder.class);

	public static final int CHARSET_UTF16 = 0;
	public static final int CHARSET_cp1251 = 1;
	public static final int CHARSET_ASCII = 2;

	private static Charset[] chsets = new Charset[3];
	static {
		chsets[CHARSET_UTF16] = Charset.forName("UTF-16BE");
		chsets[CHARSET_cp1251] = Charset.forName("cp1251");
		chsets[CHARSET_ASCII] = Charset.forName("ASCII");
	}

	public static byte[] getBytes(String str, int charset) {
		Charset chset = chsets[charset];
		byte[] res = null;
		// A null string gives a null result rather than an empty array.
		if (str != null) {
			ByteBuffer buffer = chset.encode(str);
			res = buffer.array();
		}
		return res;
	}

	public static String getString(byte[] buf, int charset) {
		Charset chset = chsets[charset];
		ByteBuffer buffer = ByteBuffer.wrap(buf);
		CharBuffer cbuf = chset.decode(buffer);
		return cbuf.toString();
	}

	// ==================================================================================================

	public static byte[] getCP1251Bytes(String str) {
		return getBytes(str, CHARSET_cp1251);
	}

	public static String getCP1251String(byte[] buf) {
		return getString(buf, CHARSET_cp1251);
	}

	// ==================================================================================================

	public static byte[] getUTFBytes(String str) {
		return getBytes(str, CHARSET_UTF16);
	}

	public static String getUTFString(byte[] buf) {
		return getString(buf, CHARSET_UTF16);
	}

	// ==================================================================================================

	public static byte[] getASCIIBytes(String str) {
		byte[] res = null;
		if (str != null) {
			res = new byte[str.length()];
			for (int i = 0; i < res.length; i++) {
				// Keeps the low 8 bits of each char, so chars above 255 are truncated.
				res[i] = ((byte) str.charAt(i));
			}
		}
		return res;
	}

	public static String getASCIIString(byte[] buf) {
		if (buf == null)
			return null;
		int len = buf.length;
		char[] m = new char[len];
		while (--len >= 0)
			m[len] = (char) (buf[len] & 0xff);
		return new String(m, 0, m.length);
	}

}
