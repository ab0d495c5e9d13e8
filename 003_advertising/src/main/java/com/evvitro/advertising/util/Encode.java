/*
 * Converts between Java strings and the byte forms used for SMS text. GSM 7-bit text goes through
 * two steps: the CCGSMCharset maps characters to septet bytes, and smspacking or smsUnpacking
 * handles the bit packing. encodeGSM maps characters first and then packs them, and decodeGSM
 * unpacks before it maps bytes back to characters. The UTF-16 pair uses big-endian order, the
 * ASCII pair maps one char to one byte, and toTranslit rewrites Cyrillic letters as Latin ones.
 * The two charset instances are static fields shared by every call.
 */
package com.evvitro.advertising.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import net.freeutils.charset.gsm.CCGSMCharset;

import org.apache.log4j.Logger;

public class Encode {
  
  protected static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(Encode.class);
  /**
   * This charset only maps characters to septet bytes; the 7-bit packing is done separately by
   * smspacking and smsUnpacking.
   */
  static Charset GSMset = new CCGSMCharset();
  static Charset UTF16set = Charset.forName("UTF-16BE");
  
  // unpacks octets into 7-bit GSM septets
  public static byte[] smsUnpacking(byte[] smsInks, boolean crs) {
    // Every 7 octets hold 56 bits, which is 8 septets. Empty input gives an empty result.
    if(smsInks.length == 0) return new byte[0];
    // Multiplication happens before division, so 7 octets give 56/7 = 8 septets and 2 octets give
    // 16/7 = 2; leftover bits that cannot fill a septet are dropped.
    byte outBytes[] = new byte[smsInks.length * 8/7];
    int smsInksCDS = 0;
    int outBytesCDS = 1;
    int shift = 1;
    outBytes[0] = smsInks[0];
    outBytes[0] = (byte)(0x7F & outBytes[0]);
    while(smsInksCDS < smsInks.length - 1) {
      outBytes[outBytesCDS] = smsInks[smsInksCDS];
      // Takes the top shift bits of the current octet, which are the low bits of this septet.
      // Masking after each one-bit shift stops Java's sign extension from filling the top bit, so
      // the loop acts as an unsigned shift by 8 - shift.
      for(int i=0; i<8-shift; i++) {
        outBytes[outBytesCDS] = (byte)((outBytes[outBytesCDS] >> 1) & 0x7F);
      }
      // After six mixed septets, the top 7 bits of the current octet form a whole septet. The next
      // octet then starts a new group of eight, and its low 7 bits are the following septet.
      if(shift == 7) { // i.e. new 8 bytes
        outBytesCDS++;
        smsInksCDS++;
        outBytes[outBytesCDS] = smsInks[smsInksCDS];
        outBytes[outBytesCDS] = (byte)(0x7F & outBytes[outBytesCDS]);
        outBytesCDS++;
        shift = 1;
        continue;
      }
      byte shifted;
      smsInksCDS++;

      // The next octet's low bits, moved up by shift, fill this septet's high bits; the mask drops
      // the bits that belong to the following septet.
      shifted = (byte)((smsInks[smsInksCDS] << shift));
      outBytes[outBytesCDS] |= shifted;
      outBytes[outBytesCDS] = (byte)((outBytes[outBytesCDS]) & 0x7F);
      outBytesCDS++;
      shift++;
    }
    
    // shift ends at 7 only when the input length is a multiple of 7. In that case the last octet's
    // top 7 bits make one extra full septet, e.g. the eighth septet from 7 octets.
    if(shift == 7) {
      outBytes[outBytesCDS] = smsInks[smsInksCDS];
      outBytes[outBytesCDS] = (byte)((outBytes[outBytesCDS] >> 1) & 0x7F);

      byte tmpBytes[] = null;
      
      // With crs, a trailing 0x0D septet is treated as padding and removed; otherwise a trailing
      // 0x00 is removed. For example, 7 octets unpack to 8 septets, and if the eighth is 0x0D the
      // result has 7.
      if(crs) {
        if(outBytes[outBytes.length-1] == 0x0D) {
          tmpBytes = new byte[outBytes.length-1];
          for(int i=0; i<tmpBytes.length; i++) {
            tmpBytes[i] = outBytes[i];
          }
          outBytes = tmpBytes;
        }
      }
      else
      if(outBytes[outBytes.length-1] == 0x00) {
        tmpBytes = new byte[outBytes.length-1];
        for(int i=0; i<tmpBytes.length; i++) {
          tmpBytes[i] = outBytes[i];
        }
        outBytes = tmpBytes;
      }
    }
    
    return outBytes;
  }
  
  // packs 7-bit GSM septets into octets
  public static byte[] smspacking(byte[] inputBytes, boolean addSMScommand) {
    int outBytesLength;
    int addLength = 0;
    int inputBytesCDS = 1;
    int outBytesCDS = -1;
    int shift = 1;

    // The output holds ceil(7n/8) octets: 8 septets are 56 bits and give 7 octets, while 3 septets
    // are 21 bits and give 3 octets. addLength stays 0.
    outBytesLength = inputBytes.length * 7;

    if(outBytesLength % 8 > 0)
      outBytesLength = outBytesLength / 8 + 1 + addLength;
    else
      outBytesLength = outBytesLength / 8 + addLength;
    byte[] outBytes = new byte[outBytesLength];
    byte shifted;
    // The input needs at least one septet, since index 0 is read unguarded; encodeGSM only calls
    // this for non-empty input.
    outBytes[0] = inputBytes[0];
    while(inputBytesCDS < inputBytes.length) {
      // Every eighth septet fills only the top 7 bits of the current octet, so the septet after it
      // starts a fresh octet unshifted. The bounds check skips that step when no septet remains,
      // e.g. exactly 8 septets end here in 7 octets.
      if(shift == 7) {
        outBytesCDS++;
        shifted = (byte)(inputBytes[inputBytesCDS] << 1);
        outBytes[outBytesCDS] |= shifted;
        inputBytesCDS++;
        shift=1;
        if(outBytesCDS+1 < outBytes.length)
          outBytes[outBytesCDS + 1] = inputBytes[inputBytesCDS];
        inputBytesCDS++;
        continue;
      }
      outBytesCDS++;
      // The low shift bits of the septet go into the top of the current octet, and the rest start
      // the next octet.
      shifted = (byte)(inputBytes[inputBytesCDS] << (8 - shift));
      outBytes[outBytesCDS] |= shifted;
      outBytes[outBytesCDS + 1] = (byte)(inputBytes[inputBytesCDS] >> shift);
      shift++;
      inputBytesCDS++;
    }

    // shift ends at 7 when the last octet has 7 free top bits, e.g. 7 septets packed into 7
    // octets. 0x1A is 0x0D shifted left by one, so this stores a 0x0D septet there, the same value
    // smsUnpacking drops when crs is set.
    if(addSMScommand)
      if(shift == 7)
        outBytes[outBytesCDS + 1] = (byte)(0x1A | outBytes[outBytesCDS + 1]);
    
    return outBytes;
  }

  
  public static byte[] encodeGSM(String pdu, boolean addSMScommand) {
    ByteBuffer tmpBuffer = GSMset.encode(pdu);
    // The buffer's backing array can be longer than the encoded data, so only limit() bytes are
    // copied.
    byte [] oldOutputBytes = new byte[tmpBuffer.limit()];
    System.arraycopy(tmpBuffer.array(), 0, oldOutputBytes, 0, tmpBuffer.limit());

    // Empty text skips packing, because smspacking reads the first byte unconditionally.
    if(oldOutputBytes.length > 0)
      oldOutputBytes = smspacking(oldOutputBytes, addSMScommand);
    
    return oldOutputBytes;
  }

  public static String decodeUTF16(byte[] pdu) {
    CharBuffer tmpCharBuffer = UTF16set.decode(ByteBuffer.wrap(pdu));
    return tmpCharBuffer.toString();
  }

  public static String decodeGSM(byte[] data, boolean smsCommand) {
    byte[] unpackBytes; 
    unpackBytes = smsUnpacking(data, smsCommand);
    CharBuffer tmpCharBuffer = GSMset.decode(ByteBuffer.wrap(unpackBytes));
    return tmpCharBuffer.toString();
  }

  public static byte[] encodeUTF16(String pdu) {
    ByteBuffer tmpBuffer = UTF16set.encode(pdu);
    byte [] oldOutputBytes = new byte[tmpBuffer.limit()];
    System.arraycopy(tmpBuffer.array(), 0, oldOutputBytes, 0, tmpBuffer.limit());
    return oldOutputBytes;
  }

  public static byte[] encodeASCII(String pdu) {
    int pduLength = pdu.length();
    byte [] outBytes = new byte[pduLength];
    for(int i=0; i<pduLength; i++)
      outBytes[i] = (byte)pdu.charAt(i);
    return outBytes;
  }
  
  public static String decodeASCII(byte[] pdu) {
    int pduLength = pdu.length;
    char[] outChars = new char[pduLength];
    for(int i=0; i<pduLength; i++)
      outChars[i] = (char)(pdu[i] & 0xff);
    return new String(outChars, 0, pduLength);
  }

  private
  static final String[] Echars = {
    "A", "B", "V", "G", "D", "E", "Zh", "Z", "I", "J",
      "K", "L", "M", "N", "O", "P", "R", "S", "T", "U",
      "F", "H", "C", "Ch", "Sh", "Csh", "`", "Y", "'", "E",
      "Ju", "Ja", "a", "b", "v", "g", "d", "e", "zh", "z",
      "i", "j", "k", "l", "m", "n", "o", "p", "r", "s",
      "t", "u", "f", "h", "c", "ch", "sh", "csh", "`", "y",
      "'", "e", "ju", "ja"
  };
  /**
   * Null or whitespace-only text gives an empty string. Letters U+0410 to U+044F become Echars[c -
   * 0x0410], e.g. U+0416 is index 6 and gives "Zh". U+0401 and U+0451 lie outside that range and
   * get their own cases, and all other characters are copied unchanged.
   */
  public static String toTranslit(String text) {
    if(text == null || text.trim().length() == 0)
      return new String();

    StringBuffer src = new StringBuffer(text);
    // The capacity is only a starting size; letters that map to two or three characters can grow
    // the buffer past it.
    StringBuffer result = new StringBuffer(text.length() * 2);

    for (int i=0, len=src.length(); i<len; i++) {
      char c = src.charAt(i);
      switch (c) {
      case '\u0401':
        result.append("E");
        break;
      case '\u0451':
        result.append("e");
        break;
      default:
        // Echars covers the whole range from upper-case A to lower-case ya
        if(c >= '\u0410' && c <= '\u044f') {
          result.append(Echars[c-'\u0410']);
        }
        else
          result.append(c);
      }
    }
    return result.toString();
  }
}
