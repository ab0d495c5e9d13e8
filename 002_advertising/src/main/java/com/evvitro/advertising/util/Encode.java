/*
 * Converts text to and from SMS body bytes. For GSM text, GSMCharset encodes it and the result is
 * packed so that eight septets fill seven bytes; decoding unpacks first and then decodes with the
 * same charset. Other methods handle UTF-16BE, map chars to single bytes by their low eight bits,
 * and transliterate Cyrillic to Latin through a shared static table.
 */
package com.evvitro.advertising.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import net.freeutils.charset.GSMCharset;

import org.apache.log4j.Logger;

public class Encode {

	protected static Logger logger = Logger.getLogger("com.evvitro.advertising");

	/**
	 * Unpacks 7-bit septets, producing buf.length*8/7 characters; 7 bytes give 8. An empty buf
	 * gives an empty result.
	 */
	public static byte[] smsUnpacking(byte[] buf, boolean flagTrim){
		if (buf.length == 0)
			return new byte[0];
		byte[] _buf = new byte[(buf.length * 8) / 7];

		// m walks the source bytes counting from 1, b walks the output septets, and ret counts how
		// many bits of the current septet come from the next source byte. Seven bytes hold eight
		// septets, and the eighth is the top seven bits of the seventh byte.
		int m = 1, b = 1, ret = 1;
		
		_buf[b-1] = buf[m-1];
		_buf[b-1] = (byte)(_buf[b-1] & 0x7f);

		while (m < buf.length){
			_buf[b] = buf[m - 1];
			for (int n = 0; n < (8-ret); n++){
				_buf[b] = (byte)((_buf[b] >> 1) & 0x7f);
			}
			if (ret == 7){
				b++;
				m++;
				_buf[b] = buf[m - 1];
				_buf[b] = (byte)(_buf[b] & 0x7f);
				b++;
				ret = 1;
			} else {
				m++;
				byte msgpart = (byte)(buf[m - 1] << ret);
				_buf[b] = (byte)(_buf[b] | msgpart);
				_buf[b] = (byte)(_buf[b] & 0x7f);
				b++;
				ret++;
			}
		}
		
		// If the input ended on a full group, the last septet is the top seven bits of the final
		// byte. A trailing 13 is then dropped when flagTrim is set, otherwise a trailing 0.
		if (ret == 7){
			_buf[b] = buf[m - 1];
			_buf[b] = (byte)((_buf[b] >> 1) & 0x7f);
			byte[] packet = null;
			if (flagTrim){
				if (_buf[_buf.length-1] == 13){
					packet = new byte[_buf.length - 1];
					for (int n = 0; n < packet.length; n++)
						packet[n] = _buf[n];
					_buf = packet;
				}
			}else{
				if (_buf[_buf.length-1] == 0x00){
					packet = new byte[_buf.length - 1];
					for (int n = 0; n < packet.length; n++)
						packet[n] = _buf[n];
					_buf = packet;
				}
			}
		}
		return _buf;
	}
	public static byte[] smspacking(byte[] buf, boolean flagTrim){
		int div = buf.length * 7;
		// Bit count divided by 8, rounded up: 8 septets give 56 bits and 7 bytes, while 3 septets
		// give 21 bits and 3 bytes.
		int len = (div % 8 > 0) ? ((div / 8) + 1) : (div / 8);
		byte[] b = new byte[len];

		int m = 1, n = 1, p = -1;

		b[n-1] = buf[m-1]; 
		while (m < buf.length){
			// At n equal to 7 only the lowest bit of the current byte is used. The next septet
			// fills its top seven bits, and the septet after that starts a new byte.
			if (n == 7){
				p++; 
				b[p]|=(byte)((buf[m]) << 1);
				m++;
				n = 1;
				if ((p+1) < b.length) b[p+1]=(byte)(buf[m]);
				m++;
			} else {
				p++; 
				b[p]|=(byte)((buf[m]) << (8 - n));
				b[p+1] = (byte)((buf[m]) >> n); 
				n++; m++;
			}
		}
		if (flagTrim){ if (n == 7) b[p+1] = (byte)(b[p+1] | (byte)(0x1a));}
		
		return b;
	}
	public static byte[] encodeGSM(String message, boolean flagTrim){
		byte[] data = null;
		ByteBuffer rv = GSMset.encode(message); //7-bit charset
		// Only limit() bytes are copied, since the backing array can be longer than the encoded
		// data. An empty result skips packing, because smspacking reads buf[0] unconditionally.
		data = new byte[rv.limit()];
		System.arraycopy(rv.array(), 0, data, 0, rv.limit());
		
		if ( data.length > 0 ){
			data = smspacking(data, flagTrim);
		}
	   return data;
	}
	public static String decodeUTF16(byte[] aData){
		ByteBuffer _buff = ByteBuffer.wrap(aData);
		return UTF16set.decode(_buff).toString();
	}
	public static String decodeGSM(byte[] aData, boolean flagTrim){
		aData = smsUnpacking(aData, flagTrim);
		ByteBuffer _buff = ByteBuffer.wrap(aData);
		return GSMset.decode(_buff).toString();
	}
	public static byte[] encodeUTF16(String message){
		byte[] data;
		ByteBuffer rv = UTF16set.encode(message); 
		data = new byte[rv.limit()];
		System.arraycopy(rv.array(), 0, data, 0, rv.limit());
		return data;
	}
	public static byte[] encodeASCII(String message){
		byte[] data;
		int len = message.length();
		data = new byte[len];
		for(int n = 0; n < len; n++)
			data[n] = (byte)(message.charAt(n));
		return data;
	}
	public static String decodeASCII(byte[] aData){
		int len = aData.length;
		char[] buff = new char[len];
		for(int n = 0; n < len; n++)
			buff[n] = (char)(aData[n] & 0xff);
		return new String(buff, 0, buff.length);
	}
	public static String toTranslit(String astr) {
		if(astr == null || astr.trim().length() == 0)
			return new String();
		
		StringBuffer sb = new StringBuffer(astr);
		StringBuffer result = new StringBuffer(astr.length()*2);
		int llen = sb.length();
		char currentSymbol;
		for (int i = 0; i < llen; i++) {
			currentSymbol = sb.charAt(i);
			switch(currentSymbol){
			case 0x0401: result.append("E"); break;
			case 0x0451: result.append("e"); break;
				default:
					// Chars U+0410 to U+044F index the 64-entry table from 0; for example, U+0416
					// gives index 6, which is "Zh". All other chars pass through unchanged.
					if(currentSymbol < 0x0410 || currentSymbol > 0x44F)
						result.append((char)(currentSymbol)); 
					else
						result.append(Echars[(currentSymbol - 0x0410)]);
					break;
			}
		}
		return result.toString();
	}

	static Charset GSMset = new GSMCharset();
	static Charset UTF16set = Charset.forName("UTF-16BE");

	private static final String[] Echars = {
	"A","B","V","G","D","E","Zh","Z","I","J","K","L","M","N","O","P","R","S","T","U","F","H","C","Ch","Sh",
	"Csh","`","Y","'","E","Ju","Ja",
	"a","b","v","g","d","e","zh","z","i","j","k","l","m","n","o","p","r","s","t","u","f","h","c","ch","sh",
	"csh","`","y","'","e","ju","ja"};
}
