/*
 * Converts text to and from SMS byte forms. GSM 7-bit text uses GSMCharset plus hand-written
 * septet packing and unpacking; the other forms are UTF-16BE and a plain char-to-byte cast for
 * ASCII. toTranslit maps Cyrillic letters to Latin strings. encodeGSM encodes and then packs;
 * decodeGSM unpacks and then decodes.
 */
package com.evvitro.advertising.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import net.freeutils.charset.GSMCharset;

import org.apache.log4j.Logger;

public class Encode {
	protected static Logger logger = Logger.getLogger(Encode.class);

	// ==================================================================================================
	// ========== Packing / Unpacking ===================================================================
	// ==================================================================================================

	public static byte[] smsUnpacking(byte[] bs, boolean pack) {

		if (bs.length == 0)
			return new byte[0];
		// Output length is floor(bits / 7). Example: 7 input bytes are 56 bits, giving 8 septets.
		int len = bs.length * 8;
		len = len / 7;
		byte[] bRab = new byte[len];

		int i = 0, j = 1, k = 1;
		// The first septet is the low 7 bits of the first byte.
		bRab[0] = bs[0];
		bRab[0] = (byte) (0x7f & bRab[0]);
		while (i < bs.length - 1) {
			bRab[k] = bs[i];
			// After the shifts, septet k is the top j bits of bs[i], and the OR below adds the low
			// 7-j bits of the next byte above them.
			for (int index = 0; index < 8 - j; index++) {
				bRab[k] = (byte) ((bRab[k] >> 1) & 0x7f);
			}
			// At j == 7 the current byte's top 7 bits are a whole septet, and the next byte's low
			// 7 bits start a new cycle. So every 7 bytes yield 8 septets.
			if (j == 7) {
				k++;
				i++;
				bRab[k] = bs[i];
				bRab[k] = (byte) ((bRab[k]) & (0x7f));
				k++;
				j = 1;
			} else {
				i++;
				byte rabByte = bs[i];
				rabByte = (byte) (rabByte << j);
				bRab[k] |= rabByte;
				bRab[k] = (byte) (bRab[k] & (0x7f));
				k++;
				j++;
			}
		}
		// When the loop ends at j == 7, the last byte's top 7 bits form a final septet. A trailing
		// 0x0D (pack true) or 0x00 (pack false) there is treated as filler and removed.
		if (j == 7) {
			bRab[k] = bs[i];
			bRab[k] = (byte) ((bRab[k] >> 1) & 0x7f);
			byte[] buf = null;
			if (pack) {
				// drop the trailing padding character
				if (bRab[bRab.length - 1] == 0x0D) {
					buf = new byte[bRab.length - 1];
					for (int index = 0; index < buf.length; index++) {
						buf[index] = bRab[index];
					}
					bRab = buf;
				}
			} else {
				// drop the trailing padding character
				if (bRab[bRab.length - 1] == 0x00) {
					buf = new byte[bRab.length - 1];
					for (int index = 0; index < buf.length; index++) {
						buf[index] = bRab[index];
					}
					bRab = buf;
				}
			}
		}
		return bRab;
	}

	// ==================================================================================================

	public static byte[] smspacking(byte[] bs, boolean Pac) {

		// Output length is ceil(n * 7 / 8). Example: 8 characters make 56 bits and 7 bytes; 3
		// characters make 21 bits and 3 bytes.
		int len = bs.length * 7;
		if (len % 8 > 0) {
			len = (len / 8) + 1;
		} else
			len = len / 8;
		byte[] bRab = new byte[len];

		int i = 1, j = 1, k = -1;
		// bs must be non-empty, or this index throws; encodeGSM checks the length before calling.
		bRab[0] = bs[0];
		while (i < bs.length) {
			// Every eighth character fills the top 7 bits of the current byte, and the following
			// character starts a fresh byte.
			if (j == 7) {
				k++;
				byte rabByte = bs[i];
				rabByte = (byte) (rabByte << 1);
				bRab[k] |= rabByte;
				i++;
				j = 1;
				if (k + 1 < bRab.length) {
					bRab[k + 1] = bs[i];
				}
				i++;
			} else {
				k++;
				byte rabByte = bs[i];
				// The character's low j bits go into the top of the current byte, and its
				// remaining bits start the next byte.
				rabByte = (byte) (rabByte << (8 - j));
				bRab[k] |= rabByte;
				bRab[k + 1] = (byte) (bs[i] >> j);
				j++;
				i++;
			}
		}
		// Only when Pac is set and the last group ended at j == 7 is 0x1a ORed into the final
		// byte.
		if (Pac && j == 7)
			bRab[k + 1] = (byte) (0x1a | bRab[k + 1]);
		return bRab;
	}

	// ==================================================================================================
	// ========== Encoding ==============================================================================
	// ==================================================================================================

	static Charset GSMset = new GSMCharset();
	static Charset UTF16set = Charset.forName("UTF-16BE");

	public static byte[] encodeGSM(String str, boolean Pac) {
		if (str == null)
			return new byte[0];

		Charset chset = GSMset;
		ByteBuffer buffer = chset.encode(str);

		byte[] bs = new byte[buffer.limit()];
		// Copies only up to limit, because the encoder's backing array can be longer than the
		// encoded data.
		System.arraycopy(buffer.array(), 0, bs, 0, buffer.limit());

		if (bs.length > 0) {
			bs = smspacking(bs, Pac);
		}
		return bs;
	}

	// ==================================================================================================

	public static String decodeUTF16(byte[] bytesUTF16) {
		if (bytesUTF16 == null)
			return null;

		Charset chset = UTF16set;
		ByteBuffer buffer = ByteBuffer.wrap(bytesUTF16);

		CharBuffer cbuf = chset.decode(buffer);
		return cbuf.toString();
	}

	// ==================================================================================================

	public static String decodeGSM(byte[] bytesGSM, boolean pack) {
		if (bytesGSM == null)
			return null;

		// The pack flag only selects which trailing filler value smsUnpacking strips.
		byte[] m = smsUnpacking(bytesGSM, pack);

		ByteBuffer buffer = ByteBuffer.wrap(m);

		Charset chset = GSMset;
		CharBuffer cbuf = chset.decode(buffer);
		return cbuf.toString();

	}

	// ==================================================================================================

	public static byte[] encodeUTF16(String str) {
		if (str == null)
			return new byte[0];

		Charset chset = UTF16set;
		ByteBuffer buffer = chset.encode(str);

		byte[] bs = new byte[buffer.limit()];
		System.arraycopy(buffer.array(), 0, bs, 0, buffer.limit());
		return bs;
	}

	// ==================================================================================================

	public static byte[] encodeASCII(String str) {
		if (str == null)
			return new byte[0];

		int len = str.length();
		byte[] bs = new byte[len];
		for (int i = 0; i < len; i++)
			bs[i] = (byte) str.charAt(i);
		return bs;
	}

	// ==================================================================================================

	public static String decodeASCII(byte[] bytes) {
		if (bytes == null)
			return null;

		int len = bytes.length;
		char[] m = new char[len];
		for (int i = 0; i < len; i++)
			m[i] = (char) bytes[i];

		return new String(m, 0, len);
	}

	/**
	 * Indexed by code point minus 1040: 32 uppercase entries for 1040 to 1071, then 32 lowercase
	 * entries for 1072 to 1103.
	 */
	private static final String[] Echars = { "A", "B", "V", "G", "D", "E",
			"Zh", "Z", "I", "J", "K", "L", "M", "N", "O", "P", "R", "S", "T",
			"U", "F", "H", "C", "Ch", "Sh", "Csh", "`", "Y", "'", "E", "Ju",
			"Ja", "a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k", "l",
			"m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh",
			"csh", "`", "y", "'", "e", "ju", "ja" };

	public static String toTranslit(String src) {
		// Null or whitespace-only input gives an empty string, so spaces alone are not preserved.
		if ((src == null) || (src.trim().length() == 0))
			return new String();
		StringBuffer srcb = new StringBuffer(src);
		StringBuffer dstb = new StringBuffer(src.length() * 2);
		int lenght = srcb.length();
		for (int i = 0; i < lenght; i++) {
			int cs = (int) srcb.charAt(i);
			switch (cs) {
			// Code points 1025 and 1105 lie outside the table's range and are mapped here. Example
			// in the table: 1046 gives index 6, which is "Zh".
			case 1025:
				dstb.append("E");
				break;
			case 1105:
				dstb.append("e");
				break;
			default:
				if ((cs >= 1040) && (cs <= 1103)) {
					dstb.append(Echars[cs - 1040]);
				} else {
					// Characters outside the table's range are copied unchanged.
					dstb.append((char) cs);
				}
				break;
			}
		}
		return dstb.toString();
	}

}
