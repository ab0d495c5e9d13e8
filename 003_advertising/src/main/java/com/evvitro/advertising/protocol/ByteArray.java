/*
 * Holds a fixed-capacity byte array plus dataLength, the count of meaningful bytes. Copies go
 * through System.arraycopy, which throws IndexOutOfBoundsException for ranges beyond the capacity.
 */
package com.evvitro.advertising.protocol;

public class ByteArray {
  protected byte[] buffer = null;
  protected int dataLength = 0;

  public void setDataLength(int dataLength) {
    this.dataLength = dataLength;
  }

  public byte[] getBuffer() {
    return buffer;
  }

  public void setBuffer(byte[] buffer) {
    this.buffer = buffer;
  }

  public int getDataLength() {
    return dataLength;
  }


  public void read(byte[] data,int beginIndex,int len)
  {
    System.arraycopy(buffer,beginIndex,data,0,len);
  }

  public void read(byte[] data,int beginIndex)
  {
    // Copies dataLength bytes starting at beginIndex into data from index 0, so data must hold at
    // least dataLength bytes.
    System.arraycopy(buffer,beginIndex,data,0,dataLength);
  }

  public void write(byte[] data,int beginIndex,int dataLen)
  {
    if ( data != null )
    {
      // A null array changes nothing. Otherwise dataLength becomes this copy's length, replacing
      // any earlier value.
      dataLength = dataLen;
      System.arraycopy(data,0,buffer,beginIndex,dataLen);
    }
  }

  public ByteArray(int buffSize)
  {
    buffer = new byte[buffSize];
  }

}
