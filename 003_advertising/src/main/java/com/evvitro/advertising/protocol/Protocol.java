package com.evvitro.advertising.protocol;

public class Protocol {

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

  public void setInBuffer(byte[] data, int dataLen) {
    buffer.reset(data, dataLen);
  }

  public int encodeCMDBannerREQ(int transactionId, byte[] abonent,
                                byte[] serviceName, int transportType,
                                int bannerMaxLength, int charset) {

    int res = ProtocolConsts.OK;
    buffer.reset();
    header.setCommandType(1);
    header.setCommandLength(32 + abonent.length + 4 + serviceName.length + 4);
    buffer.writeHeader(header);
    buffer.writeIntParam(transactionId);
    buffer.writeArrayParam(abonent, abonent.length);
    buffer.writeArrayParam(serviceName, serviceName.length);
    buffer.writeIntParam(transportType);
    buffer.writeIntParam(bannerMaxLength);
    buffer.writeIntParam(charset);
    buffer.setDataLength(header.getCommandLength() + 8);
    return res;
  }

  public int encodeCMDBannerRSP(int transactionId, byte[] bannerBody) {
    int res = ProtocolConsts.OK;
    buffer.reset();
    header.setCommandType(2);
    int banLen = 0;
    if (bannerBody != null)
    {
      banLen = bannerBody.length;
    }

    header.setCommandLength(4 + 4 + banLen + 4);
    buffer.writeHeader(header);
    buffer.writeIntParam(transactionId);
    buffer.writeArrayParam(bannerBody,banLen);
    buffer.setDataLength(header.getCommandLength() + 8);
    return res;
  }

  public int encodeCMDErrInfo(int transactionId, int errCode) {
    int res = ProtocolConsts.OK;
    buffer.reset();
    header.setCommandType(256);
    header.setCommandLength(4 + 4 + 4 + 4);
    buffer.writeHeader(header);
    buffer.writeIntParam(transactionId);
    buffer.writeIntParam(errCode);
    buffer.setDataLength(header.getCommandLength() + 8);
    return res;
  }

  public void decodeCommand() {
    buffer.reset();
    buffer.readHeader(header);
    switch (header.getCommandType()) {
      case 1: {
          transactionID = buffer.readIntParam();
          buffer.readArrayParam(abonent);
          buffer.readArrayParam(serviceName);
          transportType = buffer.readIntParam();
          bannerMaxLength = buffer.readIntParam();
          charSet = buffer.readIntParam();
          break;
        }
      case 2: {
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
    abonent.read(res,0);
    return res;
  }

  public ByteArray getByteArrayBannerBody()
  {
    return bannerBody;
  }

  public byte[] getBannerBody()
  {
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
      return buffer.getBuffer();
    }

    public int getOutBufferLength()
    {
      return buffer.getDataLength();
    }
}
