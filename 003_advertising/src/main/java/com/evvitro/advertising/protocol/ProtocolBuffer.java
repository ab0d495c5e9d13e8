/*
 * Adds a read/write cursor to ByteArray for the positional protocol. Every int is 4 bytes through
 * Bits, an int param is a length word 4 followed by the value, and an array is a length word
 * followed by its bytes. Reads and writes share the cursor, so reset must come before each new
 * encode or decode.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.Bits;

public class ProtocolBuffer extends ByteArray {

  private int bufferOffset = 0;

  public int readInt() {
    int res = Bits.getInt(buffer, bufferOffset);
    bufferOffset += 4;
    return res;
  }

  public void writeInt(int data) {
    Bits.putInt(buffer, bufferOffset, data);
    bufferOffset += 4;
  }

  public void read(byte[] data, int beginIndex, int len) {
    super.read(data, beginIndex, len);
    // beginIndex is the source offset in this buffer; readArrayParam passes the cursor, which then
    // moves past the copied bytes.
    bufferOffset += len;
  }

  public void read(byte[] data, int beginIndex) {
    super.read(data, beginIndex);
    bufferOffset += dataLength;
  }

  public void write(byte[] data, int dataLen) {
    // super.write replaces dataLength with dataLen on every call, so encoders set the total with
    // setDataLength at the end.
    super.write(data, bufferOffset, dataLen);
    bufferOffset += dataLen;
  }

  public void writeIntParam(int param) {
    writeInt(4);
    writeInt(param);
  }

  public void writeArrayParam(byte[] param, int len) {
    if (param == null )
    {
      writeInt(0);
    }
    else
    {
      writeInt(len);
      write(param, len);
    }
  }

  public void writeHeader(ProtocolHeader header) {
    writeInt(header.getCommandType());
    writeInt(header.getCommandLength());
  }

  public int readIntParam() {
    // Skips the 4-byte length word and returns the value.
    readInt();
    return readInt();
  }

  public int readArrayParam(ByteArray param) {
    int len = readInt();
    // A length of 0 or less copies nothing but is still stored as the data length.
    if (len > 0)
      read(param.getBuffer(), bufferOffset, len);
    param.setDataLength(len);
    return len;
  }

  public int readHeader(ProtocolHeader header) {
    header.setCommandType(readInt());
    header.setCommandLength(readInt());
    return 0;
  }

  public void reset() {
    bufferOffset = 0;
  }

  public void reset(byte[] data, int dataLen) {
    bufferOffset = 0;
    // Copies data to the start of the buffer, leaving the cursor at dataLen until the next reset.
    write(data, dataLen);
    setDataLength(dataLen);
  }

  public ProtocolBuffer(int maxlength) {
    super(maxlength);
  }

}
