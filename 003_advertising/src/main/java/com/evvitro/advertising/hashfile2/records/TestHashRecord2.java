/*
 * Keeps a text key and a long value in a fixed 42-byte slot made of a 4-byte key length, a 30-byte
 * Cp1251 key area and an 8-byte value. Hashing, the slot key check and read and write work as in
 * TestHashRecord. It also carries an expiry time, endTime, which is not part of the slot.
 */
package com.evvitro.advertising.hashfile2.records;

import com.evvitro.advertising.hashfile.HashRecord;
import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.charset.Charset;

public class TestHashRecord2 extends HashRecord implements Cloneable {

  String key;
  long data = 0;
  long endTime = 0;
  /**
   * 4 + 30 + 8 = 42 bytes.
   */
  public static int size = 42;

  private boolean fullMode = false;

  public boolean isFullMode() {
    return fullMode;
  }

  public void setFullMode(boolean fullMode) {
    this.fullMode = fullMode;
  }

  public TestHashRecord2(String key, long data) {
    this.key = key;
    this.data = data;
    // Expiry defaults to 60000 ms after construction; setEndPeriod replaces it.
    endTime = System.currentTimeMillis() + 60000;
  }

  protected boolean isKeyEquals(HashRecord hashRecord) {
    return false;
  }

  public Object getDataObject() {
    return null;
  }

  public long getEndPeriod() {
    return endTime;
  }

  public int getHashCode(int salt) {
    // Same mixing as TestHashRecord, with + applied before ^. For salt 1 and key "a": (1 + ((1 <<
    // 5) ^ 0)) ^ 97 = 33 ^ 97 = 64.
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

  public void setEndPeriod(long end) {
    endTime = end;
  }

  protected int writeWithoutReadOnlyFields(RandomAccessFile randomaccessfile) {
    return 0;
  }

  protected int writeWithoutReadOnlyFields(MappedByteBuffer mappedbytebuffer) {
    return 0;
  }

  public boolean checkFromBuffer(byte[] buffer) {
    DataInBuffer inBuffer = new DataInBuffer(buffer);
    // Cp1251 is Java's alias for windows-1251, a single-byte charset, so the key's character count
    // equals the number of bytes compared from offset 4.
    return (key.length() == inBuffer.readInt() && key.equals(new String(buffer,4,key.length(),Charset.forName("Cp1251"))));
  }

  public byte[] getEmptyBuffer() {
    return new byte[size];
  }

  public int readFromBuffer(byte[] buffer) {
    DataInBuffer inBuffer = new DataInBuffer(buffer);
    int keyLen = inBuffer.readInt();
    // The full 30-byte key area is read, so the long value comes from offset 34. endTime is not in
    // the slot and keeps whatever this instance already held.
    key = new String(inBuffer.readBytes(30),0,keyLen,Charset.forName("Cp1251"));
    data = inBuffer.readLong();
    return 1;
  }

  public byte[] writeToBuffer() {
    DataOutBuffer outBuffer = new DataOutBuffer(size);
    byte[] keyBytes = getCP1251BytesToWrite(key, 30);
    outBuffer.writeInt(key.length());
    outBuffer.write(keyBytes);
    outBuffer.writeLong(data);
    return outBuffer.getBuffer();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("key=");
    sb.append(key);
    sb.append(" data=");
    sb.append(data);
    return new String(sb);
  }

  public int updateFieldsFromBuffer(byte[] buffer) {
    return 0;
  }
}
