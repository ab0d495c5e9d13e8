/*
 * Carries a generic server reply: the type of request it answers and an error code. Both are
 * written as int fields after the superclass header and read back in any order.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

public class ServerResp extends AProtocolCmd {

  private int errCode;
  /**
   * Both fields stay 0 until set or read.
   */
  private int requestType;

  public ServerResp() {
    super();
  }
  
  public ServerResp(AProtocolCmd request) {
    super(request);
  }

  public int getCmdType() {
    return ProtocolConsts.CMD_SERVER_RSP;
  }

  public int getMaxBufferSize() {
    // A fixed 3*4*4 + 6*4 = 72 bytes.
    return 3 * 4 * ProtocolConsts.INTEGER_LENGHT + 6 * ProtocolConsts.INTEGER_LENGHT;
  }

  public void write(DataOutBuffer out) {
    super.write(out);
    // The request type is written before the error code.
    Protocol.writeIntParam(ProtocolConsts.FLD_REQUEST_TYPE, requestType, out);
    Protocol.writeIntParam(ProtocolConsts.FLD_ERRORCODE, errCode, out);
  }

  protected boolean readProtocolParam(DataInBuffer in, int paramType, int paramLength) {
    boolean res = true;
    switch (paramType) {
      case ProtocolConsts.FLD_ERRORCODE:
        errCode = in.readInt();
        break;
      case ProtocolConsts.FLD_REQUEST_TYPE:
        requestType = in.readInt();
        break;
      // Any other field type returns false and changes nothing.
      default:
        res = false;
    }
    return res;
  }

  public int getErrCode() {
    return errCode;
  }

  public void setErrCode(int errCode) {
    this.errCode = errCode;
  }

  public int getRequestType() {
    return requestType;
  }

  public void setRequestType(int requestType) {
    this.requestType = requestType;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(256);
    buf.append("ServerResp transactionID=" + getTransactionID());
    buf.append(" requestType=" + requestType);
    buf.append(" errorCode=" + errCode);
    return buf.toString();
  }
  
  public String toShortString() {
    StringBuffer buf = new StringBuffer(256);
    buf.append("SRsp|" + getTransactionID());
    buf.append("|" + requestType);
    buf.append("|" + errCode);
    return buf.toString();
  }

  public boolean isRequest() {
    return false;
  }
}
