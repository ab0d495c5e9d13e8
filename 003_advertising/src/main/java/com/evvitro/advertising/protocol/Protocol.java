/*
 * A Protocol object reuses one 2048-byte ProtocolBuffer for every message. Encoders fill it for
 * getOutBuffer and getOutBufferLength. For input, a caller loads bytes with setInBuffer, calls
 * decodeCommand and reads the fields through the getters; each decode overwrites the last. The
 * static side builds and parses messages with DataOutBuffer and DataInBuffer, streams them with
 * readProtocolPackage and writeProtocolPackage, and picks the IProtocolCmd class from the header's
 * command type.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;
import com.evvitro.advertising.util.Encode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Advertising protocol: instance members encode and decode the positional protocol of the
 * server, static members the tagged (type-length-value) protocol of the client library.
 */
public class Protocol {

  /**
   * Reused for every message; holds the type and length of the last one encoded or decoded.
   */
  private ProtocolHeader header = null;
  private int transactionID = 0;
  private ByteArray abonent = null;
  private ByteArray serviceName = null;
  private int transportType = 0;
  private int bannerMaxLength = 0;
  private int charSet = 0;
  private ByteArray bannerBody = null;
  private int errorCode = 0;

  private ProtocolBuffer buffer = null;


  public ProtocolBuffer getBuffer() {
    return buffer;
  }

  /**
   * Copies data into the internal buffer, and data longer than 2048 bytes throws. Call
   * decodeCommand next; it rewinds before parsing.
   */
  public void setInBuffer(byte[] data, int dataLen) {
    buffer.reset(data, dataLen);
  }

  public int encodeCMDBannerREQ(int transactionId, byte[] abonent,
                                byte[] serviceName, int transportType,
                                int bannerMaxLength, int charset) {

    int res = ProtocolConsts.OK;
    // reset only rewinds the cursor. Old bytes stay until overwritten, and the data length set at
    // the end bounds what is sent.
    buffer.reset();
    header.setCommandType(ProtocolConsts.CMD_BANNER_REQ);
    // Body length: transactionId as an int param (4 length + 4 value), each array as a 4-byte
    // length plus its bytes, and three more int params of 8 each. That is 8 + (4 + a) + (4 + s) +
    // 24 = 40 + a + s, the same as 32 + a + 4 + s + 4. An 11-byte abonent with a 5-byte service
    // name gives 56.
    header.setCommandLength(32 + abonent.length + 4 + serviceName.length + 4);
    buffer.writeHeader(header);
    buffer.writeIntParam(transactionId);
    buffer.writeArrayParam(abonent, abonent.length);
    buffer.writeArrayParam(serviceName, serviceName.length);
    buffer.writeIntParam(transportType);
    buffer.writeIntParam(bannerMaxLength);
    buffer.writeIntParam(charset);
    // Bytes to send are the header, the two ints writeHeader put first, plus the body.
    buffer.setDataLength(header.getCommandLength() + ProtocolConsts.SIZE_HEADER);
    return res;
  }

  public int encodeCMDBannerRSP(int transactionId, byte[] bannerBody) {
    int res = ProtocolConsts.OK;
    buffer.reset();
    header.setCommandType(ProtocolConsts.CMD_BANNER_RSP);
    int banLen = 0;
    if (bannerBody != null)
    {
      banLen = bannerBody.length;
    }

    // 8 for the transactionId param, plus a 4-byte length and banLen bytes. A null body is sent as
    // length 0 with no content, and a 100-byte banner gives 112.
    header.setCommandLength(4 + 4 + banLen + 4);
    buffer.writeHeader(header);
    buffer.writeIntParam(transactionId);
    buffer.writeArrayParam(bannerBody,banLen);
    buffer.setDataLength(header.getCommandLength() + ProtocolConsts.SIZE_HEADER);
    return res;
  }

  public int encodeCMDErrInfo(int transactionId, int errCode) {
    int res = ProtocolConsts.OK;
    buffer.reset();
    // Uses the literal type 256, the value decodeCommand's last case reads back. The body is two
    // int params of 8 bytes each.
    header.setCommandType(256);
    header.setCommandLength(4 + 4 + 4 + 4);
    buffer.writeHeader(header);
    buffer.writeIntParam(transactionId);
    buffer.writeIntParam(errCode);
    buffer.setDataLength(header.getCommandLength() + ProtocolConsts.SIZE_HEADER);
    return res;
  }

  public void decodeCommand() {
    // Rewinds to the start of the bytes loaded by setInBuffer. An unknown command type updates
    // only the header, and every other field keeps its value from the previous decode.
    buffer.reset();
    buffer.readHeader(header);
    switch (header.getCommandType()) {
      case ProtocolConsts.CMD_BANNER_REQ: {
          transactionID = buffer.readIntParam();
          // Arrays are copied into fixed ByteArrays of 20, 255 and 1024 bytes (abonent,
          // serviceName, bannerBody). A longer array throws IndexOutOfBoundsException.
          buffer.readArrayParam(abonent);
          buffer.readArrayParam(serviceName);
          transportType = buffer.readIntParam();
          bannerMaxLength = buffer.readIntParam();
          charSet = buffer.readIntParam();
          break;
        }
      case ProtocolConsts.CMD_BANNER_RSP: {
          transactionID = buffer.readIntParam();
          buffer.readArrayParam(bannerBody);
          break;
        }
      case 256: {
          transactionID = buffer.readIntParam();
          errorCode = buffer.readIntParam();
          break;
        }
      default:
        break;
    }
  }

  public int getAbonentLength()
  {
    return abonent.getDataLength();
  }

  public ByteArray getByteArrayAbonent()
  {
    return abonent;
  }

  public byte[] getAbonent()
  {
    byte[] res = new byte[abonent.getDataLength()];
    // Returns a copy holding only the decoded bytes.
    abonent.read(res,0);
    return res;
  }

  public ByteArray getByteArrayBannerBody()
  {
    return bannerBody;
  }

  public byte[] getBannerBody()
  {
    // Returns the whole 1024-byte backing array, not a copy; only the first getBannerLength bytes
    // belong to the last decoded banner.
    return bannerBody.getBuffer();
  }

  public int getBannerMaxLength()
  {
    return bannerMaxLength;
  }

  public int getBannerLength()
  {
    return bannerBody.getDataLength();
  }

  public int getCharSet()
  {
    return charSet;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public ProtocolHeader getHeader()
  {
    return header;
  }

  public ByteArray getByteArrayServiceName()
  {
    return serviceName;
  }

  public byte[] getServiceName()
  {
    byte[] res = new byte[serviceName.getDataLength()];
    serviceName.read(res,0);
    return res;
  }
   public Protocol()
   {
     buffer = new ProtocolBuffer(2048);
     header = new ProtocolHeader();
     abonent = new ByteArray(20);
     serviceName = new ByteArray(255);
     bannerBody = new ByteArray(1024);
   }

   public int getTransactionID()
   {
     return transactionID;
   }

   public int getTransportType()
   {
     return transportType;
   }

    public int getCmdCode()
    {
      return header.getCommandType();
    }

    public byte[] getOutBuffer()
    {
      // Backing array of the 2048-byte buffer; only the first getOutBufferLength bytes form the
      // encoded message.
      return buffer.getBuffer();
    }

    public int getOutBufferLength()
    {
      return buffer.getDataLength();
    }


  /**
   * Write float parameter to buffer.
   *
   * @param paramType parameter type (FLD_*)
   * @param param     param value
   * @param out       output buffer
   */
  public static void writeFloatParam(int paramType, float param, DataOutBuffer out) {
    // Tagged layout for every writer below: type, then the value's byte length, then the value.
    out.writeInt(paramType);
    out.writeInt(ProtocolConsts.FLOAT_LENGTH);
    out.writeFloat(param);
  }

  /**
   * Write int parameter to buffer.
   *
   * @param paramType parameter type (FLD_*)
   * @param param     param value
   * @param out       output buffer
   */
  public static void writeIntParam(int paramType, int param, DataOutBuffer out) {
    out.writeInt(paramType);
    out.writeInt(ProtocolConsts.INTEGER_LENGHT);
    out.writeInt(param);
  }

  /**
   * Write long parameter to buffer.
   *
   * @param paramType parameter type (FLD_*)
   * @param param     param value
   * @param out       output buffer
   */
  public static void writeLongParam(int paramType, long param, DataOutBuffer out) {
    out.writeInt(paramType);
    out.writeInt(ProtocolConsts.LONG_LENGTH);
    out.writeLong(param);
  }

  /**
   * Write array parameter to buffer.
   *
   * @param paramType parameter type (FLD_*)
   * @param param     param value
   * @param length    param value actual length
   * @param out       output buffer
   */
  public static void writeArrayParam(int paramType, byte[] param, int length, DataOutBuffer out) {
    out.writeInt(paramType);
    // A null array or zero length is written as the type and length 0 with no content, which
    // readArrayParam turns into an empty array.
    if (param == null || length == 0) {
      out.writeInt(0);
    } else {
      out.writeInt(length);
      out.write(param, 0, length);
    }
  }

  public static void writeArrayParam(int paramType, byte[] param, DataOutBuffer out) {
    // Reads param.length, so this overload needs a non-null array even though the other one
    // accepts null.
    writeArrayParam(paramType, param, param.length, out);
  }

  /**
   * Reads int parameter from buffer.
   *
   * @param in input buffer
   * @return int parameter value
   */
  public static int readIntParam(DataInBuffer in) {
    // Reads only the value; the caller must already have consumed the type and length written
    // before it.
    return in.readInt();
  }

  /**
   * Reads float parameter from buffer.
   *
   * @param in input buffer
   * @return float parameter value
   */
  public static float readFloatParam(DataInBuffer in) {
    return in.readFloat();
  }

  /**
   * Reads long parameter from buffer.
   *
   * @param in input buffer
   * @return long parameter value
   */
  public static long readLongParam(DataInBuffer in) {
    return in.readLong();
  }

  /**
   * Reads array parameter from buffer.
   *
   * @param in     input buffer
   * @param length array parameter length
   * @return array parameter value
   */
  public static byte[] readArrayParam(DataInBuffer in, int length) {
    byte[] param;
    // A length of zero or less yields an empty array without reading.
    if (length > 0) {
      param = new byte[length];
      in.readFully(param);
    } else {
      param = new byte[0];
    }
    return param;
  }

  public static byte[] encodeCommand(IProtocolCmd cmd) {
    Header h = new Header();
    h.setCmdType(cmd.getCmdType());
    // The body is written first, after hlen skipped bytes, because the header must carry the body
    // length that is known only afterward. For a 20-byte body the offset ends at hlen + 20 and the
    // header gets commandLength 20.
    int hlen = h.getMaxBufferSize();
    DataOutBuffer buf = new DataOutBuffer(cmd.getMaxBufferSize() + hlen);
    buf.skipBytes(hlen);
    cmd.write(buf);
    int cmdlen = buf.getOffset();
    h.setCommandLength(cmdlen - hlen);
    buf.setBuffer(buf.getBuffer());
    h.write(buf);
    // Copies out exactly header plus body, dropping the spare capacity sized from
    // getMaxBufferSize.
    byte[] res = new byte[cmdlen];
    System.arraycopy(buf.getBuffer(), 0, res, 0, cmdlen);
    return res;
  }

  public static IProtocolCmd decodeCommand(byte[] data) {
    DataInBuffer datain = new DataInBuffer(data);
    Header h = readHeader(datain);
    return decodeCommand(datain, h);
  }

  public static Header readHeader(byte[] in) {
    DataInBuffer datain = new DataInBuffer(in);
    return readHeader(datain);
  }

  private static Header readHeader(DataInBuffer datain) {
    Header h = new Header();
    h.read(datain);
    return h;
  }

  public static IProtocolCmd decodeCommand(DataInBuffer datain, Header h) {
    IProtocolCmd cmd;
    // Unlike the instance decodeCommand, an unknown type here throws IllegalArgumentException
    // rather than being ignored.
    switch (h.getCmdType()) {
      case ProtocolConsts.CMD_BANNER_REQ:
        cmd = new BannerReq();
        break;
      case ProtocolConsts.CMD_BANNER_RSP:
        cmd = new BannerResp();
        break;
      case ProtocolConsts.CMD_BANNER_EXT_INFO_RSP:
        cmd = new FullTextResp();
        break;
      case ProtocolConsts.CMD_BANNER_EXT_INFO_REQ:
        cmd = new FullTextReq();
        break;
      case ProtocolConsts.CMD_HISTORY_REQ:
        cmd = new HistoryReq();
        break;
      case ProtocolConsts.CMD_HISTORY_RSP:
        cmd = new HistoryResp();
        break;
      case ProtocolConsts.CMD_HISTORY_UPD:
        cmd = new HistoryUpd();
        break;
      case ProtocolConsts.CMD_ROLL_BACK_BANNER:
        cmd = new RollBackReq();
        break;
      case ProtocolConsts.CMD_SERVER_RSP:
        cmd = new ServerResp();
        break;
      default:
        throw new IllegalArgumentException("Decode command: Unknown command type.");
    }
    cmd.read(datain);
    return cmd;
  }

  public static IProtocolCmd readProtocolPackage(InputStream in) throws IOException {
    int cmdlen = -1;
    byte[] headerBuff = new byte[ProtocolConsts.SIZE_HEADER];
    // InputStream.read may return fewer bytes than asked, so the loop keeps reading until the
    // header is full. End of stream stops it, and a short header ends in the IOException below.
    cmdlen = in.read(headerBuff, 0, ProtocolConsts.SIZE_HEADER);
    while (cmdlen > 0 && cmdlen < ProtocolConsts.SIZE_HEADER) {
      int n = in.read(headerBuff, cmdlen, ProtocolConsts.SIZE_HEADER - cmdlen);
      if (n < 0) {
        break;
      }
      cmdlen += n;
    }
    if (cmdlen == ProtocolConsts.SIZE_HEADER) {
      Header h = new Header(headerBuff);
      if (h.isValid()) {
        cmdlen = h.getCommandLength();
        // A negative declared length, an invalid header or a short header all fall through to the
        // same IOException.
        if (cmdlen >= 0) {
          byte[] cmdBodyBuff = readCommandBody(in, cmdlen);
          return decodeCommand(new DataInBuffer(cmdBodyBuff), h);
        }
      }
    }
    throw new IOException("Broken protocol command.");
  }

  private static byte[] readCommandBody(InputStream in, int length) throws IOException {
    // Reads at most 8192 bytes per call, so a large declared length is not allocated before the
    // data arrives. For example, 20000 bytes come in reads of up to 8192, 8192 and 3616. Length 0
    // gives an empty body, and end of stream before length bytes throws.
    byte[] chunk = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0) {
        throw new IOException("Broken protocol command.");
      }
      body.write(chunk, 0, n);
      remaining -= n;
    }
    return body.toByteArray();
  }

  public static void writeProtocolPackage(OutputStream out, IProtocolCmd cmd) throws IOException {
    // The packet is encoded outside the lock. Synchronizing on out keeps whole packets from
    // callers of this method from interleaving on one stream.
    byte[] dataPacket = encodeCommand(cmd);
    synchronized (out) {
      out.write(dataPacket);
    }
  }

  public static String decodeString(byte[] str, int charset) {
    // Codes outside the UTF16BE to ASCII_TRANSLIT range fall back to UTF16BE. An in-range code
    // matching none of the cases returns null.
    if (charset < ProtocolConsts.UTF16BE || charset > ProtocolConsts.ASCII_TRANSLIT) {
      charset = ProtocolConsts.UTF16BE;
    }
    String res = null;
    switch (charset) {
      case ProtocolConsts.UTF16BE:
        res = Encode.decodeUTF16(str);
        break;
      case ProtocolConsts.GSMSMS:
        // GSMSMS and GSMUSSD share decodeGSM and differ only in the boolean flag.
        res = Encode.decodeGSM(str, false);
        break;
      case ProtocolConsts.GSMUSSD:
        res = Encode.decodeGSM(str, true);
        break;
      case ProtocolConsts.ASCII_TRANSLIT:
        res = Encode.decodeASCII(str);
        break;
    }
    return res;
  }

  /**
   * Identifies an object by object, owner and rotator IDs; OBJECT_IDEX_FIELDS_COUNT matches these
   * three fields.
   */
  public static class ObjectIndex {

    public static final int OBJECT_IDEX_FIELDS_COUNT = 3;
    private int objectId;
    private int ownerId;
    private int rotatorId;

    public ObjectIndex() {
      // Defaults to objectId -1 with owner and rotator 0.
      this(-1, 0, 0);
    }

    public ObjectIndex(int objectId, int ownerId, int rotatorId) {
      this.objectId = objectId;
      this.ownerId = ownerId;
      this.rotatorId = rotatorId;
    }

    /**
     * @return the objectId
     */
    public int getObjectId() {
      return objectId;
    }

    /**
     * @param objectID the objectId to set
     */
    public void setObjectId(int objectID) {
      this.objectId = objectID;
    }

    /**
     * @return the ownerId
     */
    public int getOwnerId() {
      return ownerId;
    }

    public void setOwnerId(int ownerId) {
      this.ownerId = ownerId;
    }

    public int getRotatorId() {
      return rotatorId;
    }

    public void setRotatorId(int rotatorId) {
      this.rotatorId = rotatorId;
    }

    public String toString() {
      return "Bid: " + objectId + " Oid: " + ownerId + " Rid: " + rotatorId;
    }

  }
}
