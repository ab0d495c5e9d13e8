/*
 * Keeps a text key and text value in a fixed 308-byte slot. The slot holds a 4-byte key length, a
 * 100-byte key area, a 4-byte data length and a 200-byte data area, with both texts in
 * windows-1251. writeToBuffer and readFromBuffer use that layout, checkFromBuffer compares a
 * stored slot's key with this record's key, and getHashCode mixes the key's characters with a
 * caller-given salt.
 */
package com.evvitro.advertising.hashfile2.records;

import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.charset.Charset;

public class TestHashRecord extends HashRecord implements Cloneable {

  String key;
  String data = null;
  /**
   * 4 + 100 + 4 + 200 = 308, the layout written and read below.
   */
  public static int size = 308;
  private boolean fullMode = false;

  public boolean isFullMode() {
    return fullMode;
  }

  public void setFullMode(boolean fullMode) {
    this.fullMode = fullMode;
  }

  public TestHashRecord(String key, String data) {
    this.key = key;
    this.data = data;
  }

  protected boolean isKeyEquals(HashRecord hashRecord) {
    return false;
  }

  public Object getDataObject() {
    return null;
  }

  public long getEndPeriod() {
    return 81051648L;
  }

  public int getHashCode(int salt) {
    // Because + binds tighter than ^, the sum is taken before the xor with the character, and
    // overflow wraps. An empty key returns the salt unchanged. With salt 0 and key "AB", 'A' gives
    // (0 + 0) ^ 65 = 65, then 'B' gives (65 + (2080 ^ 0)) ^ 66 = 2145 ^ 66 = 2083.
    int h = salt;
    String k = this.key;
    int l = k.length();
    for (int i = 0; i < l; i++) {
      h = h + (h << 5 ^ h >>> 27) ^ k.charAt(i);
    }
    return h;
  }

  public int getSize() {
    return size;
  }

  protected void recordFromBytes(byte[] bytes) {

  }

  protected byte[] recordToBytes() {
    return null;
  }

  public void setEndPeriod(long l) {

  }

  protected int writeWithoutReadOnlyFields(RandomAccessFile randomaccessfile) {
    return 0;
  }

  protected int writeWithoutReadOnlyFields(MappedByteBuffer mappedbytebuffer) {
    return 0;
  }

  public boolean checkFromBuffer(byte[] buffer) {
    DataInBuffer inBuffer = new DataInBuffer(buffer);
    // The length prefix is compared first, so the string is built only when the lengths agree.
    // windows-1251 uses one byte per character, so key.length() is also the byte count read from
    // offset 4.
    return (key.length() == inBuffer.readInt() && key.equals(new String(buffer,4,key.length(),Charset.forName("windows-1251"))));
  }

  public byte[] getEmptyBuffer() {
    return new byte[size];
  }

  public int readFromBuffer(byte[] buffer) {
    DataInBuffer inBuffer = new DataInBuffer(buffer);
    int keyLen = inBuffer.readInt();
    // The whole 100- and 200-byte areas are consumed to keep the cursor on the layout, but only
    // keyLen or dataLen bytes are decoded. A length above the area size makes the String
    // constructor throw.
    key = new String(inBuffer.readBytes(100), 0, keyLen, Charset.forName("windows-1251"));
    int dataLen = inBuffer.readInt();
    data = new String(inBuffer.readBytes(200), 0, dataLen, Charset.forName("windows-1251"));
    return 1;
  }

  public byte[] writeToBuffer() {
    DataOutBuffer outBuffer = new DataOutBuffer(size);
    byte[] keyBytes = getCP1251BytesToWrite(key, 100);
    // The character count is stored as the length, and readFromBuffer uses it as a byte count;
    // this holds because windows-1251 encodes each character in one byte.
    outBuffer.writeInt(key.length());
    outBuffer.write(keyBytes);
    byte[] dataBytes = getCP1251BytesToWrite(data, 200);
    outBuffer.writeInt(data.length());
    outBuffer.write(dataBytes);
    return outBuffer.getBuffer();
  }

  public int updateFieldsFromBuffer(byte[] buffer) {
    return 0;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("key=");
    sb.append(key);
    sb.append(" data=");
    sb.append(data);
	return new String(sb);
  }
}
